/*
 * Shows an entry screen with two buttons, join and login; each opens its activity and then
 * finishes this one. The account handling matches the lock screen. onStart parses a "jid" extra,
 * onBackendConnected resolves it through xmppConnectionService, and onAccountUpdate reposts
 * refreshes to the UI thread.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class logjoinActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate, View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private Jid jidToEdit;
    private Account mAccount;

    ImageButton intro_btn_join;
    ImageButton intro_btn_login;

    Handler handler;

    @Override
    public void onAccountUpdate() {
        // Account callbacks may come from a background thread, so menu and account refreshes are
        // posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();

                if (mAccount != null) {
                    updateAccountInformation();
                }
            }
        });
    }

    @Override
    protected String getShareableUri() {
        if (mAccount != null) {
            return mAccount.getShareableUri();
        } else {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();
        setContentView(R.layout.activity_logjoin);

        intro_btn_join= (ImageButton) findViewById(R.id.intro_btn_join);
        intro_btn_login= (ImageButton) findViewById(R.id.intro_btn_login);

        intro_btn_login.setOnClickListener(this);
        intro_btn_join.setOnClickListener(this);

        // Logs the pc_name string resource at startup.
        Log.d(TAG, getResources().getString(R.string.pc_name) + "<---///////");


    }

    // 뒤로가기
    @Override
    public void onBackPressed() {
        // Uses default Back handling, which finishes this screen, unlike the lock screen that only
        // moves its task back.
        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null) {
            try {
                // A missing "jid" extra or an invalid JID is caught and leaves jidToEdit null.
                this.jidToEdit = Jid.fromString(getIntent().getStringExtra("jid"));
            } catch (final InvalidJidException | NullPointerException ignored) {
                this.jidToEdit = null;
            }
        }
    }

    @Override
    protected void onBackendConnected() {
        if (jidToEdit != null) {
            this.mAccount = xmppConnectionService.findAccountByJid(jidToEdit);
            // A JID that names no account (one removed earlier) leaves nothing to show.
            if (this.mAccount != null) {
                updateAccountInformation();
            }
        } else {
            // With no JID and no accounts, the home and up affordances are removed from the action
            // bar.
            if (xmppConnectionService.getAccounts().size() == 0 && getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setDisplayShowHomeEnabled(false);
            }
        }
    }

    private void updateAccountInformation() {

        Log.d(TAG, "updateAccountInformation");

        if (this.mAccount.isOnlineAndConnected()) {
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.intro_btn_join:
                startActivity(new Intent(this, joinActivity.class ));
                // Finishing right after startActivity takes this chooser off the back stack, so
                // Back from the join screen does not return here.
                finish();
                break;
            case R.id.intro_btn_login:
                startActivity(new Intent(this, loginActivity.class ));
                // The login path finishes in the same way, so only one of the two targets stays on
                // the stack.
                finish();
                break;

        }
    }


}
