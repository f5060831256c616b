/*
 * Shows a four-digit numeric lock screen that closes itself only when the typed code matches the
 * lock password kept in AmData, or when no lock password is stored. Keypad buttons append digits
 * to et_password0. Its TextWatcher redraws four indicator buttons from the text length, and at
 * four digits it hands the text to passwordCheck. passwordCheck either finishes the activity or
 * clears the field and vibrates. The account parts work as a chain: onStart parses a "jid" extra,
 * onBackendConnected resolves it through xmppConnectionService, and onAccountUpdate reposts
 * refreshes to the UI thread.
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

public class lockScreenActivity extends XmppActivity implements XmppConnectionService.OnAccountUpdate, View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Parsed from the intent in onStart and read later by onBackendConnected; a missing extra or
     * an unparsable JID leaves it null.
     */
    private Jid jidToEdit;
    /**
     * Stays null until onBackendConnected finds an account for jidToEdit, which is why
     * onAccountUpdate and getShareableUri check it before use.
     */
    private Account mAccount;
    /**
     * Holds the digits entered so far; its length alone decides which indicators are lit and when
     * the code is checked.
     */
    EditText et_password0;

    /**
     * Four indicator buttons, lit left to right, one for each digit entered.
     */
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

    /**
     * Source of the stored lock password that passwordCheck compares against.
     */
    private AmData mAmData;

    TextView lock_subtitle;

    Context mContext;
    Handler handler;

    Resources res;

    @Override
    public void onAccountUpdate() {
        // Account updates may arrive off the main thread, and menu invalidation and view work must
        // run on the UI thread, so they are posted there.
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
            // An empty string is returned when no account has been resolved yet.
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();
        setContentView(R.layout.activity_lock);

        mContext = this;
        mAmData = AmData.getInstance(getApplicationContext());
        res = getResources();

        password_01 = (ImageButton)findViewById(R.id.password_01);
        password_02 = (ImageButton)findViewById(R.id.password_02);
        password_03 = (ImageButton)findViewById(R.id.password_03);
        password_04 = (ImageButton)findViewById(R.id.password_04);

        keypad_01 = (ImageButton)findViewById(R.id.keypad_01);
        keypad_02 = (ImageButton)findViewById(R.id.keypad_02);
        keypad_03 = (ImageButton)findViewById(R.id.keypad_03);
        keypad_04 = (ImageButton)findViewById(R.id.keypad_04);
        keypad_05 = (ImageButton)findViewById(R.id.keypad_05);
        keypad_06 = (ImageButton)findViewById(R.id.keypad_06);
        keypad_07 = (ImageButton)findViewById(R.id.keypad_07);
        keypad_08 = (ImageButton)findViewById(R.id.keypad_08);
        keypad_09 = (ImageButton)findViewById(R.id.keypad_09);
        keypad_00 = (ImageButton)findViewById(R.id.keypad_00);
        keypad_back = (ImageButton)findViewById(R.id.keypad_back);

        lock_subtitle = (TextView)findViewById(R.id.lock_subtitle);

        lock_subtitle.setText(res.getString(R.string.lock_input));

        // All eleven keypad buttons share this activity's onClick, which tells them apart by view
        // id.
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

        et_password0 = (EditText)findViewById(R.id.et_password0);
        // DigitsKeyListener limits typed input to digits, the same characters the on-screen keypad
        // can produce.
        et_password0.setKeyListener(new DigitsKeyListener());
        // textWatcher is a field initializer, so it already exists when onCreate runs and can be
        // attached here.
        et_password0.addTextChangedListener(textWatcher);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable edit) {
            // For example, text "12" lights password_01 and password_02 with
            // lockscreen_passcode_02 and leaves the other two on lockscreen_passcode_01; a length
            // above four matches no branch and leaves the indicators as they were.
            String s = edit.toString();
            if (s.length() == 0) {
                password_01.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
            }else if( s.length() == 1){
                password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
            }else if( s.length() == 2){
                password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_02.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
            }else if( s.length() == 3){
                password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_02.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_03.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
            }else if( s.length() == 4){
                password_01.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_02.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_03.setBackgroundResource(R.drawable.lockscreen_passcode_02);
                password_04.setBackgroundResource(R.drawable.lockscreen_passcode_02);

                // The check runs only on exactly four digits, so a partial code is never compared.
                passwordCheck(et_password0.getText().toString());
            }
        }
    };

    /**
     * Compares a four-digit entry with the stored lock password; a stored password of length zero
     * means no lock is set, and the screen finishes without comparing.
     */
    public void passwordCheck(String strPassword) {

        String strLockPWD = mAmData.getLockPassword().toString();

        if(strLockPWD.length() > 0){
            // For example, with "1234" stored, typing "1234" finishes the screen, and typing
            // "1235" takes the reset branch.
            if (strPassword.equals(strLockPWD)) {
                finish();
            } else {

                password_01.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_02.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_03.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                password_04.setBackgroundResource(R.drawable.lockscreen_passcode_01);
                // Clearing the text re-enters afterTextChanged with length 0, which resets the
                // indicators again and lets a new attempt start from zero digits.
                et_password0.setText("");

                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A 500 ms vibration is the only failure feedback besides the cleared dots.
                vib.vibrate(500);
            }
        }else{
            finish();
        }

    }

    public void OpenKeyBoard(){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_password0, 0);

    }

    public void CloseKeyBoard(){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        // The soft keyboard is toggled with HIDE_IMPLICIT_ONLY and then hidden explicitly for
        // et_password0's window.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        imm.hideSoftInputFromWindow(et_password0.getWindowToken(), 0);
    }

    // 뒤로가기
    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back cannot dismiss the
        // lock screen without the code.
        moveTaskToBack(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null) {
            try {
                // A missing extra and an invalid JID are both caught and end with a null
                // jidToEdit.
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
            // With no JID and no accounts at all, the home and up affordances are removed from the
            // action bar.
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
        // Snapshot of the current text taken before any digit is appended or removed.
        String passwordtext = et_password0.getText().toString();

        switch (v.getId()) {
            case R.id.keypad_01:
                // Input is capped at four digits; once four are present, further key presses
                // change nothing.
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "1");
                }
                break;
            case R.id.keypad_02:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "2");
                }
                break;
            case R.id.keypad_03:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "3");
                }
                break;
            case R.id.keypad_04:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "4");
                }
                break;
            case R.id.keypad_05:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "5");
                }
                break;
            case R.id.keypad_06:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext+ "6");
                }
                break;
            case R.id.keypad_07:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "7");
                }
                break;
            case R.id.keypad_08:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "8");
                }
                break;
            case R.id.keypad_09:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "9");
                }
                break;
            case R.id.keypad_00:
                if(et_password0.getText().length() < 4){
                    et_password0.setText(passwordtext + "0");
                }
                break;
            case R.id.keypad_back:
                // Deletion applies only to one to three digits: with none there is nothing to
                // remove, and a full code has already been checked by the watcher.
                if(passwordtext.length() < 4 && passwordtext.length() > 0){
                    et_password0.setText(passwordtext.substring(0,passwordtext.length()-1));
                }
                break;
        }
    }


}
