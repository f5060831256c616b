/*
 * Lets the user rename a conversation: the "uuid" extra names it, and the complete button stores
 * the typed text as its custom name, which ConversationSettingActivity shows in onStart. Cancel
 * and complete both leave through onBackPressed with the reverse slide animation.
 */
package kr.peldalio.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.persistance.DatabaseBackend;

public class ConversationSettingEditActivity extends XmppActivity implements
		View.OnClickListener {

	private final String TAG = getClass().getSimpleName();

	DatabaseBackend databaseBackend;

	ImageView conversation_name_cancel;
	LinearLayout conversation_name_complete;
	EditText conversation_name_edit_text;

	/**
	 * Stays null when the intent has no "uuid" extra, and is then passed as-is to
	 * updateCustomName.
	 */
	String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_setting_conversation_edit);

		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());

		Intent i = getIntent();

		if (this.getIntent().getStringExtra("uuid") != null) {
			uuid = i.getStringExtra("uuid");

		}

		conversation_name_cancel = (ImageView) findViewById(R.id.conversation_name_cancel);
		conversation_name_edit_text = (EditText) findViewById(R.id.conversation_name_edit_text);
		conversation_name_complete = (LinearLayout) findViewById(R.id.conversation_name_complete);

		conversation_name_cancel.setOnClickListener(this);
		conversation_name_complete.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}

	/**
	 * Empty: all setup happens in onCreate.
	 */
	@Override
	protected void onBackendConnected() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conversation_name_cancel:
			onBackPressed();
			break;

		case R.id.conversation_name_complete:
			Log.d(TAG, "uuid : " + uuid);

			// Blank or spaces-only input saves nothing, but the screen still closes; a non-blank
			// name is saved untrimmed, so " Team " keeps its spaces.
			if (!conversation_name_edit_text.getText().toString().trim()
					.equals("")) {

				databaseBackend.updateCustomName(conversation_name_edit_text
						.getText().toString(), uuid);
			}

			onBackPressed();
			break;

		}

	}

}
