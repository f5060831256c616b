/*
 * Changes the password of the first stored account. sendChangeMessage checks the fields in a fixed
 * order and shows the first failure in an alert that refocuses the field at fault. When every
 * check passes, it sends the change through the XMPP service, shows a progress dialog and polls
 * the service's static success flag once a second through irun and changePw. Once the flag is set,
 * a success alert appears whose OK button logs out, deletes all accounts and ends the process.
 */
package kr.peldalio.conversations.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;

public class SettingPwChagneActivity extends XmppActivity {

	private final String TAG = this.getClass().getSimpleName();

	EditText setting_pwchange_curr_edit, setting_pwchange_new_edit,
			setting_pwchange_reconfirm_edit;
	TextView setting_pwchange_curr_text, setting_pwchange_new_text,
			setting_pwchange_reconfirm_text;
	Resources res;
	DatabaseBackend databaseBackend;
	AmData mAmData;
	Account account;
	private Dialog pd;
	public Boolean changeCheck = false;
	TextView confirm_btn;
	Handler handler;
	AlertDialog alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		mAmData = AmData.getInstance(getApplicationContext());

		// The first entry of the database account list is taken when the screen opens, so at least
		// one account must be stored by then.
		account = databaseBackend.getAccounts().get(0);

		setContentView(R.layout.activity_setting_pwchange);

		getActionBar().setTitle(
				getResources().getString(R.string.setting_pwchange));

		setting_pwchange_curr_edit = (EditText) findViewById(R.id.setting_pwchange_curr_edit);
		setting_pwchange_new_edit = (EditText) findViewById(R.id.setting_pwchange_new_edit);
		setting_pwchange_reconfirm_edit = (EditText) findViewById(R.id.setting_pwchange_reconfirm_edit);
		setting_pwchange_curr_text = (TextView) findViewById(R.id.setting_pwchange_curr_text);
		setting_pwchange_new_text = (TextView) findViewById(R.id.setting_pwchange_new_text);
		setting_pwchange_reconfirm_text = (TextView) findViewById(R.id.setting_pwchange_reconfirm_text);
		confirm_btn = (TextView) findViewById(R.id.confirm_btn);

		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendChangeMessage();
			}
		});

	}

	public void sendChangeMessage() {

		String currPw = setting_pwchange_curr_edit.getText().toString();
		String newPw = setting_pwchange_new_edit.getText().toString();
		String rePw = setting_pwchange_reconfirm_edit.getText().toString();
		// The current password is checked against the copy held on the local account object, not
		// against the server.
		String dbPw = account.getPassword();

		Log.d(TAG, "111 password change requested");

		if (currPw == null || currPw.equals("") || currPw.equals(null)) {
			showAlert(getResources()
					.getString(R.string.setting_pwchange_current_empty),
					setting_pwchange_curr_edit, false);
		} else {
			// Plain case-sensitive string equality. Only a non-empty current entry reaches this
			// test.
			if (!currPw.equals(dbPw)) {
				showAlert(
						getResources().getString(
								R.string.setting_pwchange_current_wrong),
						setting_pwchange_curr_edit, false);
			} else {
				if (newPw == null || newPw.equals("") || newPw.equals(null)) {
					showAlert(
							getResources().getString(
									R.string.setting_pwchange_new_empty),
							setting_pwchange_new_edit, false);
				} else {
					if (rePw == null || rePw.equals("") || rePw.equals(null)) {
						showAlert(
								getResources().getString(
										R.string.setting_pwchange_reconfirm_empty),
								setting_pwchange_reconfirm_edit, false);
					} else {
						if (!newPw.equals(rePw)) {
							showAlert(
									getResources().getString(
											R.string.setting_pwchange_not),
									setting_pwchange_reconfirm_edit, false);
						} else {
							// By this point newPw already equals rePw, so this test reduces to
							// current equals new. For example, "abc" in all three fields gives the
							// equal-password alert.
							if (currPw.equals(newPw) && newPw.equals(rePw)) {
								showAlert(
										getResources().getString(
												R.string.setting_pwchange_equal),
										setting_pwchange_reconfirm_edit, false);
							} else {

								// The localpart of the account's JID is passed as the user name,
								// together with the new password.
								xmppConnectionService.sendPasswordChange(
										account,
										account.getJid().getLocalpart()
												.toString(), newPw);

								pd = new Dialog(SettingPwChagneActivity.this,
										R.style.NewDialog);
								pd.addContentView(
										new ProgressBar(
												SettingPwChagneActivity.this),
										new ViewGroup.LayoutParams(
												ViewGroup.LayoutParams.WRAP_CONTENT,
												ViewGroup.LayoutParams.WRAP_CONTENT));
								// Only a spinner is shown, and the dialog can be cancelled with
								// the back key.
								pd.setCancelable(true);
								// Cancelling the wait stops the check.
								pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										handler.removeCallbacks(irun);
									}
								});
								pd.show();

								// A new Handler is made on each submit, on the UI thread that runs
								// onClick. The cancel listener and onDestroy reach only the most
								// recent one.
								handler = new Handler();

								// check the result of the change request after a second
								handler.postDelayed(irun, 1000);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Posted through handler, so changePw runs on the UI thread and may touch the dialogs
	 * directly.
	 */
	Runnable irun = new Runnable() {

		@Override
		public void run() {
			changePw();
			handler.removeMessages(0);
		}
	};

	public void showAlert(String content, final EditText editText,
			Boolean success) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(content)
				.setCancelable(false)
				.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Because the builder sets the alert as not cancelable, this
								// cancel() call is the only way to fire the OnCancelListener. That
								// is how the success path below runs after OK is pressed.
								dialog.cancel();
								if (editText != null) {
									editText.requestFocus();
								}
							}
						});
		alert = alt_bld.create();
		// The success flag picks the title and decides whether pressing OK ends the session.
		if (success) {
			alert.setTitle(getResources().getString(
					R.string.setting_pwchange_yes));
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					alert.dismiss();
					// Marks the login status "N", disables the account and deletes all stored
					// accounts. It then sends the task to the back, finishes and kills the
					// process.
					mAmData.setLoginStatus("N");
					account.setStatus(Account.State.DISABLED);
					databaseBackend.deleteAccountAll();
					moveTaskToBack(true);
					finish();
					android.os.Process
							.killProcess(android.os.Process.myPid());
				}
			});
		} else {
			alert.setTitle(getResources().getString(
					R.string.setting_pwchange_no));
		}
		alert.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}

	public void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onBackendConnected() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A check still pending goes with the screen.
		if (handler != null) {
			handler.removeCallbacks(irun);
		}
	}

	public void changePw() {
		// The flag is static on the service and is read but not reset here. Until it is set, the
		// same request is checked again each second, under the same progress dialog.
		if (XmppConnectionService.success) {
			// Closes the progress dialog before the success alert is shown over the screen.
			pd.dismiss();
			changeCheck = false;
			showAlert(getResources()
					.getString(R.string.setting_pwchange_success), null, true);
		} else {
			// Schedules the next check a second later through the same runnable.
			handler.postDelayed(irun, 1000);
		}
	}
}
