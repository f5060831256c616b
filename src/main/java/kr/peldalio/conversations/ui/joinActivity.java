/*
 * Reads the sign-up form, checks it on the device, then passes the account and a profile map to
 * the connection service's register call. The checks run in this order: no '@' in the ID; ID,
 * password and name not empty; password equal to its confirmation; service bound. The first check
 * that fails ends the click. The button stays disabled while the request runs and is enabled again
 * only on error. Success closes this screen and opens login with the ID.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

/**
 * Registers a new account on the server with the profile fields the other screens show. On
 * success the login screen opens with the new ID filled in.
 */
public class joinActivity extends XmppActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();

	EditText join_id, join_pw, join_pw_confirm, join_name, join_group, join_team,
			join_position, join_phone, join_tel, join_email;
	TextView join_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();
		setContentView(R.layout.activity_join);

		join_id = (EditText) findViewById(R.id.join_id);
		join_pw = (EditText) findViewById(R.id.join_pw);
		join_pw_confirm = (EditText) findViewById(R.id.join_pw_confirm);
		join_name = (EditText) findViewById(R.id.join_name);
		join_group = (EditText) findViewById(R.id.join_group);
		join_team = (EditText) findViewById(R.id.join_team);
		join_position = (EditText) findViewById(R.id.join_position);
		join_phone = (EditText) findViewById(R.id.join_phone);
		join_tel = (EditText) findViewById(R.id.join_tel);
		join_email = (EditText) findViewById(R.id.join_email);
		join_btn = (TextView) findViewById(R.id.join_btn);
		// This activity is the click listener only for join_btn, so onClick does not check which
		// view was tapped.
		join_btn.setOnClickListener(this);
	}

	/**
	 * Nothing is loaded when the service connects; onClick only checks xmppConnectionServiceBound
	 * before using it.
	 */
	@Override
	void onBackendConnected() {
	}

	@Override
	public void onClick(View v) {
		// The ID is trimmed, but the password is kept exactly as typed, so spaces count in it and
		// in the comparison with the confirmation.
		final String id = join_id.getText().toString().trim();
		final String pw = join_pw.getText().toString();

		// The ID must be the local part only, because Common.pc_name is appended to it below.
		if (id.contains("@")) {
			Toast.makeText(this, Common.wrongEmailId, Toast.LENGTH_LONG).show();
			return;
		}
		if (id.equals("") || pw.equals("") || join_name.getText().toString().trim().equals("")) {
			Toast.makeText(this, R.string.join_empty, Toast.LENGTH_LONG).show();
			return;
		}
		if (!pw.equals(join_pw_confirm.getText().toString())) {
			Toast.makeText(this, R.string.join_pw_not, Toast.LENGTH_LONG).show();
			return;
		}
		// An unbound service makes the click do nothing, with no message, and the form stays
		// filled in.
		if (!xmppConnectionServiceBound) {
			return;
		}
		final Account account;
		try {
			// If Jid.fromString rejects the joined string, the generic failure toast shows and
			// nothing is sent to the server.
			account = new Account(Jid.fromString(id + Common.pc_name), pw);
		} catch (final InvalidJidException e) {
			Toast.makeText(this, R.string.join_fail, Toast.LENGTH_LONG).show();
			return;
		}
		// Optional fields left blank are sent as empty strings under their keys instead of being
		// left out.
		final HashMap<String, String> profile = new HashMap<>();
		profile.put("name", join_name.getText().toString().trim());
		profile.put("group", join_group.getText().toString().trim());
		profile.put("team", join_team.getText().toString().trim());
		profile.put("position", join_position.getText().toString().trim());
		profile.put("phone", join_phone.getText().toString().trim());
		profile.put("tel", join_tel.getText().toString().trim());
		profile.put("email", join_email.getText().toString().trim());

		// A disabled button fires no clicks, so a second tap cannot start another register while
		// the first is pending.
		join_btn.setEnabled(false);
		xmppConnectionService.register(account, profile, new UiCallback<Account>() {
			@Override
			public void success(final Account object) {
				// Both callbacks switch to the UI thread before they touch toasts or views,
				// whatever thread register reports on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(joinActivity.this, R.string.join_success, Toast.LENGTH_LONG).show();
						// Passes the trimmed local ID, without Common.pc_name; loginActivity puts
						// it into its ID field.
						startActivity(new Intent(joinActivity.this, loginActivity.class).putExtra("id", id));
						finish();
					}
				});
			}

			@Override
			public void error(final int errorCode, final Account object) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						join_btn.setEnabled(true);
						// errorCode 0 shows as ID taken; any other code shows the general join
						// failure.
						Toast.makeText(joinActivity.this, errorCode == 0 ? R.string.join_id_taken
								: R.string.join_fail, Toast.LENGTH_LONG).show();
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
		// Back always opens logjoinActivity and finishes this screen. The transition is set right
		// after finish, so it animates this switch.
		startActivity(new Intent(this, logjoinActivity.class));
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}
}
