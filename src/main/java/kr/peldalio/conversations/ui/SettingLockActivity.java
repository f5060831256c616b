/*
 * Turns the app lock on and off and offers a route to change it. The lock state lives in AmData as
 * Y or N, and onStart reads it to set the toggle, the visibility of the change row and the status
 * text. Turning the toggle off writes N directly, while turning it on hands off to
 * lockInsertActivity. The activity also parses an optional jid extra in onStart and resolves it to
 * an account once the backend connects; account updates are forwarded to updateAccountInformation
 * on the UI thread.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class SettingLockActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate, View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private AmData mAmData;
	
	LinearLayout setting_lock_switch, setting_lock_change;
	ToggleButton setting_lock_switch_toogle;
	TextView lock_status;
	Resources res;
	private Jid jidToEdit;
	private Account mAccount;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAmData = AmData.getInstance(getApplicationContext());
		res = getResources();
		setContentView(R.layout.activity_setting_lock);
        getActionBar().setTitle(getResources().getString(R.string.setting_lock));
        
		setting_lock_switch_toogle = (ToggleButton) findViewById(R.id.setting_lock_switch_toogle);
		setting_lock_change = (LinearLayout) findViewById(R.id.setting_lock_change);
		lock_status = (TextView) findViewById(R.id.lock_status);
		
		setting_lock_switch_toogle.setOnClickListener(this);
		setting_lock_change.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onAccountUpdate() {
		// Posted to the UI thread because invalidateOptionsMenu and the account refresh touch
		// views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SettingLockActivity.this.invalidateOptionsMenu();

				if (jidToEdit != null || mAccount == null
						|| mAccount.getStatus() != Account.State.ONLINE) {
				}

				if (mAccount != null) {
					updateAccountInformation();
				}
			}
		});
	}

	@Override
	protected String getShareableUri() {
		// Returns an empty string while no account is resolved.
		return mAccount != null ? mAccount.getShareableUri() : "";
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getIntent() != null) {
			try {
				// An unparsable value, or a NullPointerException along the way, leaves jidToEdit
				// null, which onBackendConnected treats as no account to edit.
				this.jidToEdit = Jid.fromString(getIntent().getStringExtra("jid"));
			} catch (final InvalidJidException | NullPointerException e) {
				this.jidToEdit = null;
			}
		}
		
		// Running in onStart re-reads the flag every time the screen returns; if it is still not Y
		// after lockInsertActivity, the toggle is set back to unchecked.
		if (mAmData.getLockPass().equals("Y")) {
			Log.d(TAG, "lockYYYY");
			setting_lock_switch_toogle.setChecked(true);
			setting_lock_change.setVisibility(LinearLayout.VISIBLE);
			lock_status.setText(res.getString(R.string.setting_lock_switch_off));
		} else {
			Log.d(TAG, "lockNNNN");
			setting_lock_switch_toogle.setChecked(false);
			setting_lock_change.setVisibility(LinearLayout.GONE);
			lock_status.setText(res.getString(R.string.setting_lock_switch));
		}
	}

	@Override
	protected void onBackendConnected() {
		if (xmppConnectionService.getAccounts().size() == 0) {

		}
		if (this.jidToEdit != null) {
			this.mAccount = xmppConnectionService.findAccountByJid(jidToEdit);
			// A JID that names no account (one removed earlier) leaves nothing to show.
			if (this.mAccount != null) {
				updateAccountInformation();
			}
		} else {
			// With no JID and no accounts at all, the home and up affordances are hidden.
			if (xmppConnectionService.getAccounts().size() == 0
					&& getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
				getActionBar().setDisplayShowHomeEnabled(false);
			}
		}
	}

	private void updateAccountInformation() {
		Log.d(TAG, "updateAccountInformation");
		if (mAccount.isOnlineAndConnected()) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_lock_switch_toogle:
			// A ToggleButton flips its checked state before the click listener runs, so true here
			// means the user just turned the lock on.
			if (setting_lock_switch_toogle.isChecked()) {
				startActivity(new Intent(SettingLockActivity.this, lockInsertActivity.class));
				Log.d(TAG, "golock");
			} else {
				mAmData.setLockPass("N");
				Log.d(TAG, "nolock");
				setting_lock_change.setVisibility(LinearLayout.GONE);
				lock_status.setText(res.getString(R.string.setting_lock_switch));
			}
			Log.d(TAG, "lock?????");
			
			break;
		case R.id.setting_lock_change:
			startActivity(new Intent(SettingLockActivity.this, lockChangeActivity.class));
			// Finishing here means leaving lockChangeActivity does not return to this screen.
			finish();
			break;
		default:
			break;
		}
	}
}
