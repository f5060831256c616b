/*
 * Checks the two fields, builds an Account and calls the connection service's login. The result
 * comes back through a UiCallback, which is moved to the UI thread. Only success stores the
 * account and sets the login flag, so a failed attempt leaves the database and AmData unchanged.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

/**
 * Login with ID and password. The ID is the local part only: the server's domain (Common.pc_name)
 * is appended here. On success the account is stored, AmData Login becomes "Y" and the main
 * screen opens, so the launcher goes straight there next time.
 */
public class loginActivity extends XmppActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();

	EditText login_id, login_pw;
	TextView login_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();
		setContentView(R.layout.activity_login);

		login_id = (EditText) findViewById(R.id.login_id);
		login_pw = (EditText) findViewById(R.id.login_pw);
		login_btn = (TextView) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);

		// joinActivity hands over the ID it has just registered.
		if (getIntent() != null && getIntent().getStringExtra("id") != null) {
			login_id.setText(getIntent().getStringExtra("id"));
		}
	}

	/**
	 * Nothing is loaded when the service connects; onClick only checks xmppConnectionServiceBound.
	 */
	@Override
	void onBackendConnected() {
	}

	@Override
	public void onClick(View v) {
		final String id = login_id.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are sent as typed.
		final String pw = login_pw.getText().toString();

		// 아이디 부분만 입력해야 한다
		if (id.contains("@")) {
			Toast.makeText(this, Common.wrongEmailId, Toast.LENGTH_LONG).show();
			return;
		}
		// An empty field and an unbound service both end in the same wrong ID or password toast,
		// and nothing is sent.
		if (id.equals("") || pw.equals("") || !xmppConnectionServiceBound) {
			Toast.makeText(this, Common.wrongIdPassword, Toast.LENGTH_LONG).show();
			return;
		}
		final Account account;
		try {
			// A string that Jid.fromString rejects is reported as a wrong ID or password instead
			// of being sent.
			account = new Account(Jid.fromString(id + Common.pc_name), pw);
		} catch (final InvalidJidException e) {
			Toast.makeText(this, Common.wrongIdPassword, Toast.LENGTH_LONG).show();
			return;
		}
		// Disabled until the callback answers; only the error path enables it again, since success
		// finishes the screen.
		login_btn.setEnabled(false);
		xmppConnectionService.login(account, new UiCallback<Account>() {
			@Override
			public void success(final Account object) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The account row is written and the flag set before the main screen
						// starts, so both are in place when it opens.
						DatabaseBackend.getInstance(getApplicationContext()).createAccount(object);
						mAmData.setLoginStatus("Y");
						startActivity(new Intent(loginActivity.this, MessangerMainActivity.class));
						finish();
					}
				});
			}

			@Override
			public void error(final int errorCode, final Account object) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						login_btn.setEnabled(true);
						// errorCode 0 means a wrong ID or password; any other code shows the
						// server-not-found text.
						Toast.makeText(loginActivity.this, errorCode == 0 ? Common.wrongIdPassword
								: getString(R.string.server_not_found), Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void userInputRequried(final android.app.PendingIntent pi, final Account object) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back always opens logjoinActivity and finishes this screen, with the backward transition
		// applied to that switch.
		startActivity(new Intent(this, logjoinActivity.class));
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}
}
