/*
 * Handles the second step of setting a four-digit lock code: the user re-enters, on an on-screen
 * keypad, the code passed in the "password" intent extra. Each keypad click rewrites the text of
 * et_password0. The TextWatcher then redraws the four indicator buttons and, on the fourth digit,
 * calls passwordCheck. A match stores the code in AmData with the lock flag "Y" and closes the
 * screen. A mismatch clears the entry, vibrates, stores "N" and shows a retry subtitle.
 * Separately, onStart reads an optional "jid" extra, and onBackendConnected resolves it to an
 * account once the service is bound.
 */
package kr.peldalio.conversations.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class lockConfirmActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate, View.OnClickListener {
	/**
	 * Log tag taken from the runtime class's simple name.
	 */
	private final String TAG = getClass().getSimpleName();

	Context mContext;
	EditText et_password0;

	ImageButton password_01;
	ImageButton password_02;
	ImageButton password_03;
	ImageButton password_04;
	ImageButton keypad_01;
	ImageButton keypad_02;
	ImageButton keypad_03;
	ImageButton keypad_04;
	ImageButton keypad_05;
	ImageButton keypad_06;
	ImageButton keypad_07;
	ImageButton keypad_08;
	ImageButton keypad_09;
	ImageButton keypad_00;
	ImageButton keypad_back;


	TextView lock_subtitle;

	Handler handler;

	private AmData mAmData;

	private Jid jidToEdit;
	private Account mAccount;
	/**
	 * The code the typed digits must equal; lockInsertActivity sends it in the "password" extra
	 * after the first entry.
	 */
	String password;

	Resources res;

	@Override
	public void onAccountUpdate() {
		// The listener work is posted to the UI thread because it rebuilds the options menu and
		// reads state that the UI uses.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();

				if ((jidToEdit == null) && (mAccount != null) && (mAccount.getStatus() == Account.State.ONLINE)) {

				}
				if (mAccount != null) {
					updateAccountInformation();
				}
			}
		});
	}

	@Override
	protected String getShareableUri() {
		// An empty string stands in for the URI until an account has been resolved.
		return (mAccount != null) ? mAccount.getShareableUri() : "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_lock);
		mContext = this;
		mAmData = AmData.getInstance(getApplicationContext());
		res = getResources();
		password = getIntent().getStringExtra("password");


		password_01 = (ImageButton) findViewById(R.id.password_01);
		password_02 = (ImageButton) findViewById(R.id.password_02);
		password_03 = (ImageButton) findViewById(R.id.password_03);
		password_04 = (ImageButton) findViewById(R.id.password_04);
		keypad_01 = (ImageButton) findViewById(R.id.keypad_01);
		keypad_02 = (ImageButton) findViewById(R.id.keypad_02);
		keypad_03 = (ImageButton) findViewById(R.id.keypad_03);
		keypad_04 = (ImageButton) findViewById(R.id.keypad_04);
		keypad_05 = (ImageButton) findViewById(R.id.keypad_05);
		keypad_06 = (ImageButton) findViewById(R.id.keypad_06);
		keypad_07 = (ImageButton) findViewById(R.id.keypad_07);
		keypad_08 = (ImageButton) findViewById(R.id.keypad_08);
		keypad_09 = (ImageButton) findViewById(R.id.keypad_09);
		keypad_00 = (ImageButton) findViewById(R.id.keypad_00);
		keypad_back = (ImageButton) findViewById(R.id.keypad_back);
		lock_subtitle = (TextView) findViewById(R.id.lock_subtitle);
		// The subtitle starts as the confirm prompt and changes to the mismatch text after a wrong
		// try.
		lock_subtitle.setText(res.getString(R.string.lock_confirm));

		keypad_01.setOnClickListener(this);
		keypad_02.setOnClickListener(this);
		keypad_03.setOnClickListener(this);
		keypad_04.setOnClickListener(this);
		keypad_05.setOnClickListener(this);
		keypad_06.setOnClickListener(this);
		keypad_07.setOnClickListener(this);
		keypad_08.setOnClickListener(this);
		keypad_09.setOnClickListener(this);
		keypad_00.setOnClickListener(this);
		keypad_back.setOnClickListener(this);

		et_password0 = (EditText) findViewById(R.id.et_password0);
		// The default DigitsKeyListener accepts only the characters 0–9, with no sign or decimal
		// point, from any hardware keyboard.
		et_password0.setKeyListener(new DigitsKeyListener());
		// The watcher must be attached here because onClick changes the field only through
		// setText, and each such call reaches afterTextChanged.
		et_password0.addTextChangedListener(textWatcher);
	}

	// Fills the passcode dots as digits are entered; checks the code once all four are in
	TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		public void afterTextChanged(Editable edit) {
			String s = edit.toString();


			// A length of n fills the first n dots with lockscreen_passcode_02 and leaves the rest
			// as lockscreen_passcode_01. For example, "37" fills dots one and two.
			if (s.length() == 0) {
				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
			} else if (s.length() == 1) {
				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
			} else if (s.length() == 2) {
				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
			} else if (s.length() == 3) {
				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
			} else if (s.length() == 4) {
				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_02);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_02);

				// Only the fourth digit triggers the check; onClick never lets the length pass
				// four.
				passwordCheck(et_password0.getText().toString());
			}
		}

	};

	/**
	 * Compares the typed code with password. When password is empty, it finishes without writing
	 * to AmData.
	 */
	public void passwordCheck(String strPassword) {
		if (password.length() > 0) {
			if (strPassword.equals(password)) {

				// The confirmed code is saved before the "Y" flag and before finish(), so both are
				// stored when the screen closes.
				mAmData.setLockPassword(strPassword);
				mAmData.setLockPass("Y");
				finish();
			} else {

				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				// Clearing the field runs afterTextChanged again with length 0, which resets all
				// dots, so the next try starts from an empty entry.
				et_password0.setText("");
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

				// Vibrates for 500 ms to signal the mismatch.
				v.vibrate(500);
				// A failed confirmation stores "N", and the subtitle switches to the mismatch
				// message.
				mAmData.setLockPass("N");
				lock_subtitle.setText(res.getString(R.string.lock_confirm_miss));
			}

		} else {

			finish();
		}

	}

	public void OpenKeyBoard(){
		// Asks the input method to show the soft keyboard for et_password0, with no flags.
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et_password0, 0);
	}
	public void CloseKeyBoard(){
		// Toggles the soft input with SHOW_IMPLICIT and then hides it for et_password0's window,
		// so the field must be attached to a window.
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
		imm.hideSoftInputFromWindow(et_password0.getWindowToken(), 0);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A "jid" extra that fails to parse, or a null in its path, ends in the catch and leaves
		// jidToEdit null.
		if (getIntent() != null) {
			try {
				this.jidToEdit = Jid.fromString(getIntent().getStringExtra("jid"));
			} catch (final InvalidJidException | NullPointerException ignored) {
				this.jidToEdit = null;
			}
		}
	}

	@Override
	protected void onBackendConnected() {
		if (xmppConnectionService.getAccounts().size() != 0) {
		}
		if (this.jidToEdit != null) {
			// Looks the account up by the JID parsed in onStart, which runs before the backend
			// connects.
			this.mAccount = xmppConnectionService.findAccountByJid(this.jidToEdit);

			// A JID that names no account (one removed earlier) leaves nothing to show.
			if (this.mAccount != null) {
				updateAccountInformation();
			}
		} else if ((xmppConnectionService.getAccounts().size() == 0)
				&& (getActionBar() != null)) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
		}
	}

	/**
	 * Dereferences mAccount, so callers must check it for null first; both callers do.
	 */
	private void updateAccountInformation() {
		Log.d(TAG, "updateAccountInformation");

		if (this.mAccount.isOnlineAndConnected()) {

		} else {
		}
	}

	@Override
	public void onClick(View v) {
		// The current text is read once, and each digit case appends its digit. For example, "12"
		// plus key 5 becomes "125".
		String passwordtext = et_password0.getText().toString();
		switch (v.getId()) {
			case R.id.keypad_01:
				// The cap of four keeps the code at exactly four digits, the length
				// afterTextChanged checks for.
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "1");
				break;
			case R.id.keypad_02:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "2");
				break;
			case R.id.keypad_03:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "3");
				break;
			case R.id.keypad_04:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "4");
				break;
			case R.id.keypad_05:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "5");
				break;
			case R.id.keypad_06:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "6");
				break;
			case R.id.keypad_07:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "7");
				break;
			case R.id.keypad_08:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "8");
				break;
			case R.id.keypad_09:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "9");
				break;
			case R.id.keypad_00:
				if (et_password0.getText().length() < 4)
					et_password0.setText(passwordtext + "0");
				break;
			case R.id.keypad_back:
				// Backspace drops the last digit only for one to three digits. For example, "123"
				// becomes "12". At four digits the check has already run.
				if ((passwordtext.length() < 4) && (passwordtext.length() > 0))
					et_password0.setText(passwordtext.substring(0, passwordtext.length() - 1));
				break;
		}
	}

	

}
