/*
 * Edits a one-line profile description. The text arrives as an intent extra, and a live counter
 * shows its trimmed length out of 30. The confirm button sends a vCard through
 * xmppConnectionService and stores the text through DatabaseBackend before closing. Confirming
 * with an empty field, cancelling, or pressing back closes the screen without saving, each with
 * the same reverse slide animation. All wiring happens in onCreate, and the backend hook is empty.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.persistance.DatabaseBackend;

public class ProfileEditActivity extends XmppActivity implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	EditText profile_edit_text;
	ImageView description_cancel;
	RelativeLayout profile_edit_background;
	LinearLayout description_complete;
	DatabaseBackend databaseBackend;
	TextView profile_edit_size;
	
	String Description;
	int contactsJid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_profile_edit);
		
		Intent intent = getIntent();
		Description = intent.getStringExtra("description");
		// Used as an index into the contact list when confirming; it is 0 when the extra is
		// missing.
		contactsJid = intent.getIntExtra("contactsJid", 0);
		
		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
		profile_edit_background = (RelativeLayout)findViewById(R.id.profile_edit_background);
		profile_edit_text = (EditText)findViewById(R.id.profile_edit_text);
		description_complete = (LinearLayout)findViewById(R.id.description_complete);
		profile_edit_size = (TextView)findViewById(R.id.profile_edit_size);
		description_cancel = (ImageView)findViewById(R.id.description_cancel);
		
		// A missing description extra gives null here, which TextView shows as an empty field.
		profile_edit_text.setText(Description);
		// Leading and trailing spaces are not counted, so "  hi " shows 2/30.
		profile_edit_size.setText(profile_edit_text.getText().toString().trim().length() + "/30");

		description_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String status;
				String color;
				String avatar;
				// Only an exactly empty field skips saving; text made only of spaces is not "" and
				// is sent and stored as typed.
				if(!(profile_edit_text.getText().toString()).equals("")){
					status = databaseBackend.getContacts().get(contactsJid).getUserStatus();
					color = databaseBackend.getContacts().get(contactsJid).getBgcolor();
					avatar = databaseBackend.getContacts().get(contactsJid).getAvatar();
					
					// Status, background color and avatar are carried over from the stored contact
					// so that only the description changes in the vCard sent for the first
					// account.
					xmppConnectionService.sendVcard(xmppConnectionService.getAccounts().get(0), status, color, "jpeg", avatar, profile_edit_text.getText().toString());
					// The row key is the first account's JID local part followed by
					// Common.pc_name.
					databaseBackend.updateDescription(xmppConnectionService.getAccounts().get(0).getJid().getLocalpart() + Common.pc_name, profile_edit_text.getText().toString());	
				}
				finish();
				overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
			}
		});
		
		description_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
			}
		});
		
		profile_edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "Count = "+count);
				profile_edit_size.setText(profile_edit_text.getText().toString().trim().length() + "/30");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
       
        // Swallow the Enter key so the description stays on one line
        profile_edit_text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes both the down and up events of Enter; every other key returns false and
				// reaches the EditText as usual.
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
        });
               
		profile_edit_background.setBackgroundColor(mAmData.getFrofileColor());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}
	
	@Override
	protected void onBackendConnected() {
	}

	@Override
	public void onClick(View v) {
		// The three listeners set in onCreate are anonymous, so this interface method has no case
		// to handle.
		switch (v.getId()) {
		default:
			break;
		}
	}
}
