/*
 * Checks an entered four-digit passcode against the one AmData returns and, on a match, opens
 * lockInsertActivity. It reuses the lock screen's keypad, dot images and hidden EditText. onClick
 * appends or removes digits, and the TextWatcher redraws the dots from the text length and calls
 * passwordCheck at the fourth digit. A mismatch clears the entry, vibrates and swaps the subtitle
 * to a miss message, while an empty stored passcode just closes the screen. onStart parses an
 * optional "jid" extra, which onBackendConnected resolves to an account once the connection
 * service is bound.
 */
package kr.peldalio.conversations.ui;

import android.content.Context;
import android.content.Intent;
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

public class lockChangeActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate,
		View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Parsed from the "jid" extra in onStart; null when the extra is absent or fails to parse.
	 */
	private Jid jidToEdit;
	/**
	 * Set in onBackendConnected only when an account matches jidToEdit; every caller of
	 * updateAccountInformation checks it for null first.
	 */
	private Account mAccount;
	Resources res;
	Context mContext;
	String password;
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
	/**
	 * Holds the digits entered so far and drives the TextWatcher on each change.
	 */
	EditText et_password0;
	Handler handler;
	/**
	 * Gives passwordCheck the stored passcode; obtained in onCreate.
	 */
	private AmData mAmData;

	// Fills one passcode dot per entered digit; the fourth digit triggers the check.
	TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable edit) {
			String s = edit.toString();

			// Every dot is redrawn from the current length, so one branch per count from zero to
			// four covers both entry and deletion.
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
				
				// When passwordCheck clears a wrong entry, setText("") re-enters this watcher with
				// length 0, and that nested pass only resets the dots.
				passwordCheck(et_password0.getText().toString());
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public void onAccountUpdate() {
		// The body runs on the UI thread because it touches the options menu.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
				if (jidToEdit == null && mAccount != null
						&& mAccount.getStatus() == Account.State.ONLINE) {
				}
				if (mAccount != null) {
					updateAccountInformation();
				}
			}
		});
	}

	@Override
	protected String getShareableUri() {
		// Returns an empty string, not null, while no account has been resolved.
		return mAccount != null ? mAccount.getShareableUri() : "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().hide();
		// Uses the same activity_lock layout as the lock screen, so the view IDs looked up below
		// are shared.
		setContentView(R.layout.activity_lock);
		mContext = this;
		mAmData = AmData.getInstance(getApplicationContext());
		res = getResources();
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
		// Starts with the input prompt; after a miss passwordCheck replaces it, and later attempts
		// keep showing the miss message.
		lock_subtitle.setText(res.getString(R.string.lock_input));
		// All eleven keypad buttons route to this activity's onClick, which tells them apart by
		// view ID.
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
		// DigitsKeyListener limits typed input to digits; the watcher added next sees every later
		// text change.
		et_password0.setKeyListener(new DigitsKeyListener());
		et_password0.addTextChangedListener(textWatcher);
	}

	public void passwordCheck(String strPassword) {
		// Read again on each check rather than cached at creation.
		String strLockPWD = mAmData.getLockPassword();
		
		// An empty stored passcode leaves nothing to compare against, so the screen just closes.
		if (strLockPWD.length() > 0) {
			if (strPassword.equals(strLockPWD)) {
				
				// A match starts lockInsertActivity before finish(), so this screen does not stay
				// on the back stack.
				Intent intent = new Intent(this, lockInsertActivity.class);
				startActivity(intent);
				
				finish();
			} else {
				
				password_01.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
				// Clearing the field resets entry to the first digit; for example, 4321 against a
				// stored 1234 lands here with all dots empty.
				et_password0.setText("");
				
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				// A 500 ms vibration marks the wrong entry.
				vibrator.vibrate(500);
				// Set after the field is cleared, so the miss message is what stays on screen
				// while the dots reset.
				lock_subtitle.setText(res.getString(R.string.lock_confirm_miss));
			}
		} else {
			finish();
		}
		
	}
	
	 /**
	  * Requests the soft keyboard for the passcode field; the on-screen keypad works without it.
	  */
	 public void OpenKeyBoard()
	    {
	       InputMethodManager imm = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
	       imm.showSoftInput(et_password0, 0);
	    }

	   
	    /**
	     * Hides the soft keyboard twice over: a toggle with HIDE_IMPLICIT_ONLY, then a hide by the
	     * field's window token.
	     */
	    public void CloseKeyBoard()
	    {
	       InputMethodManager imm = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
	       imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	       imm.hideSoftInputFromWindow(et_password0.getWindowToken(), 0);
	    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A parse failure of either kind leaves jidToEdit null, and onBackendConnected then skips
		// the account lookup.
		if (getIntent() != null) {
			try {
				this.jidToEdit = Jid.fromString(getIntent()
						.getStringExtra("jid"));
			} catch (final InvalidJidException | NullPointerException e) {
				this.jidToEdit = null;
			}
		}
	}

	@Override
	protected void onBackendConnected() {
		if (xmppConnectionService.getAccounts().size() != 0) {
		}
		// Runs once the connection service is bound; without a JID and with no accounts at all, it
		// switches off the action bar's home and up display.
		if (jidToEdit != null) {
			this.mAccount = xmppConnectionService.findAccountByJid(jidToEdit);
			// A JID that names no account (one removed earlier) leaves nothing to show.
			if (this.mAccount != null) {
				updateAccountInformation();
			}
		} else if (xmppConnectionService.getAccounts().size() == 0
				&& getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(false);
		}
	}

	/**
	 * Calls isOnlineAndConnected on mAccount with no check of its own, so callers must ensure it
	 * is non-null.
	 */
	private void updateAccountInformation() {
		Log.d(TAG, "updateAccountInformation");
		if (this.mAccount.isOnlineAndConnected()) {
		}
	}

	@Override
	public void onClick(View v) {

		// The text is snapshotted once; each digit key appends to it only while fewer than four
		// digits are present, so extra presses are ignored. Example: 9 then 0 gives 90 and lights
		// two dots.
		String passwordtext = et_password0.getText().toString();
	    switch (v.getId())
	    {	
        	case 	R.id.keypad_01 :
	    		if(et_password0.getText().length() < 4){
	    			et_password0.setText(passwordtext + "1"); 
	    		}
	    		break;
	        
        	case 	R.id.keypad_02 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "2"); 
        		}
	    		break;
        	
        	case 	R.id.keypad_03 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "3"); 
        		}
	    		break;
	        
        	case 	R.id.keypad_04 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "4"); 
        		}
	    		break;
        	
        	case 	R.id.keypad_05 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "5"); 
        		}
	    		break;
	        
        	case 	R.id.keypad_06 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "6"); 
        		}
	    		break;
        	
        	case 	R.id.keypad_07 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "7"); 
        		}
	    		break;
	        
        	case 	R.id.keypad_08 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "8"); 
        		}
	    		break;
        	
        	case 	R.id.keypad_09 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "9"); 
        		}
	    		break;
	    		
        	case 	R.id.keypad_00 :
        		if(et_password0.getText().length() < 4){
        			et_password0.setText(passwordtext + "0"); 
        		}
	    		break;
        		
        		
        	case 	R.id.keypad_back :
        		// Deletes the last digit only for one to three digits; at four the check has
        		// already run. Example: 905 becomes 90.
        		if(passwordtext.length() < 4 && passwordtext.length()>0){
        			et_password0.setText(passwordtext.substring(0, passwordtext.length()-1));
        		}
        		
	    		break;
        		
        
	        default: 
	            break;
	    }

	}

}
