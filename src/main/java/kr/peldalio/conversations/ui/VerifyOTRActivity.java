/*
 * Shows a contact verification screen that shows the "contact" extra and a fixed status saying no
 * OTR session has started. The mode constants and the action name are public for callers that
 * build its intent. The up button simply finishes the screen.
 */
package kr.peldalio.conversations.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import kr.peldalio.conversations.R;

/**
 * OTR verification of a contact (action "verify_contact", extras "contact", "account" and "mode").
 * No OTR session is ever started in this app, so the screen only says so.
 */
public class VerifyOTRActivity extends Activity {

	public static final String ACTION_VERIFY_CONTACT = "verify_contact";
	public static final int MODE_SCAN_FINGERPRINT = 1;
	public static final int MODE_ASK_QUESTION = 2;
	public static final int MODE_MANUAL_VERIFICATION = 3;

	TextView verify_otr_contact;
	TextView verify_otr_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_otr);
		if (getActionBar() != null) {
			getActionBar().setTitle("대화상대 확인");
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		verify_otr_contact = (TextView) findViewById(R.id.verify_otr_contact);
		verify_otr_status = (TextView) findViewById(R.id.verify_otr_status);

		String contact = getIntent().getStringExtra("contact");
		// A missing "contact" extra shows an empty line rather than null.
		verify_otr_contact.setText(contact != null ? contact : "");
		// The status is the same resource string every time, whatever "mode" or "account" the
		// intent carries.
		verify_otr_status.setText(R.string.otr_session_not_started);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Unlike the settings screens, this one closes without overriding the transition
			// animation.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
