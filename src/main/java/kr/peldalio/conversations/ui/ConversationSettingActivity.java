/*
 * Shows the settings screen for one conversation, found by the "uuid" extra: it picks a title and
 * avatar layout, then offers renaming, mailing the message history and clearing messages. onCreate
 * binds the views and resolves the conversation before conversationImage runs, since that method
 * writes titleName, which onStart shows when no custom name is stored. For group chats,
 * conversationImage splits the stored member list, builds a comma-joined title from known contacts
 * via setInviteContact, and fills the three-, four- or five-slot layout from setGroupAvatar,
 * falling back to a blank profile image. The mail action writes the messages to a text file and
 * hands it to a send intent.
 */
package kr.peldalio.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

public class ConversationSettingActivity extends MessageActivity implements View.OnClickListener {

	/**
	 * Log tag, taken from the runtime simple class name.
	 */
	private final String TAG = getClass().getSimpleName();

	ImageView conversation_setting_cancel, talk_list_picture;
	LinearLayout conversation_name, conversation_to_mail, message_delete;

	/**
	 * Conversation id from the launching intent; stays null when the extra is absent.
	 */
	String uuid;
	TextView conversation_name_text, body;
	/**
	 * Loaded once in onCreate; setInviteContact and setGroupAvatar match member JIDs against this
	 * list.
	 */
	List<Contact> contacts;
	AlertDialog alert;
	List<Message> mailMessage;

	DatabaseBackend databaseBackend;

	/**
	 * Base64 avatar from the launching intent, decoded only for single-user conversations.
	 */
	String avarta;
	int listcounter = 0;

	LinearLayout three_man, four_man, five_man;
	ImageView three_1, three_2;
	ImageView four_1, four_2, four_3;
	ImageView five_1, five_2, five_3, five_4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_setting_conversation);

		databaseBackend = DatabaseBackend.getInstance(getApplicationContext());

		// Loaded before conversationImage runs, because both helpers it calls iterate this list.
		contacts = databaseBackend.getContacts();

		Intent i = getIntent();

		// Both extras are read only when "uuid" is present; otherwise uuid and avarta stay null.
		if (this.getIntent().getStringExtra("uuid") != null) {
			uuid = i.getStringExtra("uuid");

			avarta = i.getStringExtra("avarta");
		}

		conversation_setting_cancel = (ImageView) findViewById(R.id.conversation_setting_cancel);
		conversation_name = (LinearLayout) findViewById(R.id.conversation_name);
		conversation_to_mail = (LinearLayout) findViewById(R.id.conversation_to_mail);
		message_delete = (LinearLayout) findViewById(R.id.message_delete);

		conversation_name_text = (TextView) findViewById(R.id.conversation_name_text);

		conversation_setting_cancel.setOnClickListener(this);
		conversation_name.setOnClickListener(this);
		conversation_to_mail.setOnClickListener(this);
		message_delete.setOnClickListener(this);

		three_man = (LinearLayout) findViewById(R.id.three_man);
		three_1 = (ImageView) findViewById(R.id.three_1);
		three_2 = (ImageView) findViewById(R.id.three_2);

		four_man = (LinearLayout) findViewById(R.id.four_man);
		four_1 = (ImageView) findViewById(R.id.four_1);
		four_2 = (ImageView) findViewById(R.id.four_2);
		four_3 = (ImageView) findViewById(R.id.four_3);

		five_man = (LinearLayout) findViewById(R.id.five_man);
		five_1 = (ImageView) findViewById(R.id.five_1);
		five_2 = (ImageView) findViewById(R.id.five_2);
		five_3 = (ImageView) findViewById(R.id.five_3);
		five_4 = (ImageView) findViewById(R.id.five_4);

		body = (TextView) findViewById(R.id.body);

		talk_list_picture = (ImageView) findViewById(R.id.talk_list_picture);

		// Looked up here rather than in onBackendConnected, which is empty; conversationImage and
		// onStart both read this field.
		conversation = xmppConnectionService.findConversationByUuid(uuid);
		this.setSelectedConversation(conversation);
		conversationImage();

		Log.d(TAG, databaseBackend.getConversation(uuid).get(0).getName());

	}

	/**
	 * Runs after onCreate, so titleName has already been set by conversationImage; a non-empty
	 * custom name from the database takes priority over it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "getCustomName===" + databaseBackend.getCustomName(conversation.getUuid().toString()));
		if (!databaseBackend.getCustomName(conversation.getUuid().toString()).equals("")) {
			conversation_name_text.setText(databaseBackend.getCustomName(conversation.getUuid().toString()));
		} else {

			conversation_name_text.setText(titleName);

		}
	}

	/**
	 * Sets titleName and the avatar views. A named single conversation gets one decoded avatar and
	 * hides all group layouts. A group conversation reads its member string, e.g. "a@x|b@x|c@x"
	 * gives three JIDs and the three-slot layout; four JIDs pick the four-slot layout, five or
	 * more the five-slot one. Each layout shows one fewer avatar than its size: three JIDs fill
	 * only three_1 and three_2. Fewer than three JIDs leave all layout visibility unchanged.
	 */
	public void conversationImage() {

		if (conversation.getMode() == Conversation.MODE_SINGLE) {
			if (conversation.getName() != null) {
				titleName = conversation.getName();
				three_man.setVisibility(View.GONE);
				four_man.setVisibility(View.GONE);
				five_man.setVisibility(View.GONE);
				byte[] imageAsBytes = Base64.decode(avarta, Base64.DEFAULT);
				talk_list_picture.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

			}
		} else {
			String members = databaseBackend.getRoomMembers(conversation.getJid().toString());

			Log.d(TAG, "members members*/*/*/*/*/*/*/*/*/*" + members + "  position :   " + position);

			if (members != null && !members.equals("") && !members.equals(null)) {

				// room members are stored as JIDs separated by '|'
				String[] memberJids = members.split("[|]");
				// The title is built before the layout is chosen and holds only names of members
				// found among the contacts.
				titleName = setInviteContact(memberJids);

				Log.d(TAG, "setText multi" + titleName);

				if (memberJids.length == 3) {

					three_man.setVisibility(View.VISIBLE);
					four_man.setVisibility(View.GONE);
					five_man.setVisibility(View.GONE);

					// The equals calls are made on the literals, so a null avatar reaches the
					// final null check without throwing; an avatar that is empty, the text "null"
					// or null shows the blank profile drawable instead of being decoded.
					if (!"".equals(setGroupAvatar(memberJids[0])) && !"null".equals(setGroupAvatar(memberJids[0])) && setGroupAvatar(memberJids[0]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[0]), Base64.DEFAULT);
						three_1.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						three_1.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

					if (!"".equals(setGroupAvatar(memberJids[1])) && !"null".equals(setGroupAvatar(memberJids[1])) && setGroupAvatar(memberJids[1]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[1]), Base64.DEFAULT);
						three_2.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						three_2.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

				}
				else if (memberJids.length == 4) {

					three_man.setVisibility(View.GONE);
					four_man.setVisibility(View.VISIBLE);
					five_man.setVisibility(View.GONE);

					if (!"".equals(setGroupAvatar(memberJids[0])) && !"null".equals(setGroupAvatar(memberJids[0])) && setGroupAvatar(memberJids[0]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[0]), Base64.DEFAULT);
						four_1.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						four_1.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

					if (!"".equals(setGroupAvatar(memberJids[1])) && !"null".equals(setGroupAvatar(memberJids[1])) && setGroupAvatar(memberJids[1]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[1]), Base64.DEFAULT);
						four_2.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						four_2.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

					if (!"".equals(setGroupAvatar(memberJids[2])) && !"null".equals(setGroupAvatar(memberJids[2])) && setGroupAvatar(memberJids[2]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[2]), Base64.DEFAULT);
						four_3.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						four_3.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

				}
				else if (memberJids.length > 4) {

					three_man.setVisibility(View.GONE);
					four_man.setVisibility(View.GONE);
					five_man.setVisibility(View.VISIBLE);

					if (!"".equals(setGroupAvatar(memberJids[0])) && !"null".equals(setGroupAvatar(memberJids[0])) && setGroupAvatar(memberJids[0]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[0]), Base64.DEFAULT);
						five_1.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						five_1.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

					if (!"".equals(setGroupAvatar(memberJids[1])) && !"null".equals(setGroupAvatar(memberJids[1])) && setGroupAvatar(memberJids[1]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[1]), Base64.DEFAULT);
						five_2.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						five_2.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

					if (!"".equals(setGroupAvatar(memberJids[2])) && !"null".equals(setGroupAvatar(memberJids[2])) && setGroupAvatar(memberJids[2]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[2]), Base64.DEFAULT);
						five_3.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						five_3.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

					if (!"".equals(setGroupAvatar(memberJids[3])) && !"null".equals(setGroupAvatar(memberJids[3])) && setGroupAvatar(memberJids[3]) != null) {

						byte[] imageAsBytes = Base64.decode(setGroupAvatar(memberJids[3]), Base64.DEFAULT);
						five_4.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

					} else {

						five_4.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));

					}

				}

			}

			// Runs for every group conversation, so the stored group name follows the member list
			// each time the screen opens; when no members are stored, whatever titleName already
			// holds is written.
			databaseBackend.updateGroupName(titleName, conversation.getJid().toString());
			conversation.setName(titleName);

		}

	}

	/**
	 * Returns member display names joined by ", " in contact-list order, not member order:
	 * contacts [Bo, Al] with members Al and Bo give "Bo, Al". Members without a contact are left
	 * out, and a contact matching two JIDs is named twice. If any JID fails to parse, the
	 * exception is swallowed and "" is returned, because names are only joined after every JID has
	 * parsed.
	 */
	public String setInviteContact(String[] memberJids) {

		List<Jid> jidList = new ArrayList<Jid>();
		List<String> names = new ArrayList<String>();

		String titleName = "";

		try {
			for (int i = 0; i < memberJids.length; i++) {

				jidList.add(Jid.fromString(memberJids[i]));

				Log.d(TAG, "get : " + String.valueOf(jidList.get(i)));

			}
			for (int i = 0; i < contacts.size(); i++) {

				for (int j = 0; j < jidList.size(); j++) {

					if (contacts.get(i).getJid().equals(jidList.get(j))) {

						Log.d(TAG, contacts.get(i).getName().toString());
						names.add(contacts.get(i).getName());
					}

				}

			}

			for (int i = 0; i < names.size(); i++) {

				// The last name gets no trailing separator.
				if (names.size() - 1 == i) {

					titleName += names.get(i);
					Log.d(TAG, "setText multi0=" + titleName);

				} else {

					titleName += names.get(i) + ", ";
					Log.d(TAG, "setText multi1=" + titleName);

				}

			}

		} catch (InvalidJidException e) {

		}

		return titleName;
	}

	/**
	 * Returns the avatar of the first contact whose JID text equals memberJid, or "" when none
	 * matches or an exception interrupts the scan; the returned avatar itself may be null, which
	 * callers check.
	 */
	public String setGroupAvatar(String memberJid) {

		String avatar = "";

		try {

			for (int i = 0; i < contacts.size(); i++) {

				if (contacts.get(i).getJid().toString().equals(memberJid)) {

					avatar = contacts.get(i).getAvatar();
					break;
				}

			}
		} catch (Exception e) {

		}

		return avatar;

	}

	/**
	 * Closes the screen with the reverse slide animation; the cancel button routes here too.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}

	/**
	 * Empty: this screen does all its setup in onCreate.
	 */
	@Override
	protected void onBackendConnected() {

	}

	/**
	 * Overwrites email.txt under Common.ex_storage with the given text, then starts a plain-text
	 * send intent with the file attached. On an IOException the stream is closed, a failure toast
	 * is shown and no intent is started.
	 */
	public void txtFileCreate(String conversationText) {

		File savefile = new File(Common.ex_storage + "/email.txt");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(savefile);
			fos.write(conversationText.getBytes());
			fos.close();

			Toast.makeText(this, "Save Success", Toast.LENGTH_SHORT).show();

			Uri fileUri = Uri.fromFile(savefile);

			Intent it = new Intent(Intent.ACTION_SEND);

			it.setType("text/plain");
			// The recipient is built from the first stored account's user name.
			String[] tos = { databaseBackend.getAccounts().get(0).getUsername() + "@mail.example" };
			it.putExtra(Intent.EXTRA_EMAIL, tos);
			it.putExtra(Intent.EXTRA_SUBJECT, "[AM]메신저 대화내용 보내기");
			it.putExtra(Intent.EXTRA_TEXT, "대화내용파일입니다.");
			it.putExtra(Intent.EXTRA_STREAM, fileUri);

			startActivity(it);

		} catch (IOException e) {
			// The file could not be written: the stream is closed and the user is told.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ignored) {
			}
			Toast.makeText(this, getString(R.string.file_save_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.conversation_setting_cancel:
			onBackPressed();
			break;
		// The edit screen stores the new name under this uuid; onStart reads it back when this
		// screen comes to the front again.
		case R.id.conversation_name: {

			Intent intent = new Intent(getApplicationContext(), ConversationSettingEditActivity.class);
			intent.putExtra("uuid", conversation.getUuid().toString());
			startActivity(intent);
			break;
		}
		case R.id.conversation_to_mail:

			// Each exported line reads "Id: <counterpart>,body: <body>", built up in the body
			// TextView whose full text is then passed to txtFileCreate.
			mailMessage = databaseBackend.getMessageMail(uuid);
			// Each export starts from an empty text, so a second tap does not repeat the messages.
			body.setText("");
			for (int i = 0; i < mailMessage.size(); i++) {

				mailMessage.get(i).getBody();
				body.append("Id: " + mailMessage.get(i).getCounterpart());
				body.append(",body: " + mailMessage.get(i).getBody() + "\n");
				Log.d(TAG, "mailMessage==" + mailMessage.get(i).getBody());

			}

			txtFileCreate(body.getText().toString());

			break;

		case R.id.message_delete:

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

			// The positive button only dismisses the dialog; the negative button is the one that
			// clears messages.
			alt_bld.setMessage(getResources().getString(R.string.conversation_setting_message_delete_alert)).setCancelable(false).setPositiveButton("취소", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setNegativeButton("확인", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();

					// The in-memory list is cleared before the stored messages are deleted, so the
					// open conversation and the database both end up empty.
					conversation.clearMessages();
					databaseBackend.deleteMessages(conversation);

				}
			});

			alert = alt_bld.create();
			alert.show();

			break;
		}

	}

}
