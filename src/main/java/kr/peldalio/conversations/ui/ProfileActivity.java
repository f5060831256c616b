/*
 * Shows a contact's profile from the local database and, on the user's own profile, lets them
 * change status, header colour, avatar and description, then save and send them. The "myaccount"
 * extra chooses the mode: "my" is the own profile in view mode, "mysetting" is the own profile in
 * edit mode, and any other value is someone else's profile with chat and favourite buttons. Most
 * lookups go through contactsJid(), which finds the contact's row in the shared contacts list by
 * JID local part, so that list is reloaded before many lookups. onBackendConnected fills the
 * screen through populateView. Edits collect in the status, color and encoded fields until
 * Complete or the colour confirm button calls sendUserInfo, which writes them to the database and
 * sends them through the first account.
 */
package kr.peldalio.conversations.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService.OnAccountUpdate;
import kr.peldalio.conversations.services.XmppConnectionService.OnRosterUpdate;
import kr.peldalio.conversations.xmpp.OnUpdateBlocklist;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

/**
 * Gets roster, account and blocklist callbacks from the connection service, and handles most of
 * the screen's button clicks in onClick(View).
 */
public class ProfileActivity extends XmppActivity implements
		OnAccountUpdate, OnRosterUpdate, OnUpdateBlocklist, OnClickListener {
	/**
	 * Intent action that must be set for the account and contact JIDs to be read from the extras
	 * in onCreate.
	 */
	public static final String ACTION_VIEW_CONTACT = "view_contact";
	private final String TAG = this.getClass().getSimpleName();

	private Contact contact;
	private List<Account> accounts;
	private XmppActivity activity;

	/**
	 * Both JIDs are parsed from intent extras in onCreate; a parse failure leaves the field null.
	 * contactJid's local part picks the row that every lookup uses.
	 */
	private Jid accountJid;
	private Jid contactJid;
	/**
	 * Mode string from the "myaccount" extra: "my", "mysetting" or anything else. The Edit button
	 * also switches it to "mysetting".
	 */
	private String my;

	private LinearLayout exit_btn;
	private ImageView favorite_btn;
	private LinearLayout pallete;
	private LinearLayout keys;
	private LinearLayout tags;
	private boolean showDynamicTags;

	private TextView name_txt;
	private TextView depart_txt;
	private TextView phone_txt;
	private TextView tel_txt;
	private TextView email_txt;
	private ImageView avatar_img;

	private LinearLayout profile_top_bg;

	private AmData mAmData;
	private ImageButton pallete_close;
	private ImageView color1_check;
	private ImageView color2_check;
	private ImageView color3_check;
	private ImageView color4_check;
	private ImageView color5_check;
	private ImageView color6_check;
	private ImageView color7_check;
	private ImageView color8_check;
	private CircleImageView color1;
	private CircleImageView color2;
	private CircleImageView color3;
	private CircleImageView color4;
	private CircleImageView color5;
	private CircleImageView color6;
	private CircleImageView color7;
	private CircleImageView color8;

	private LinearLayout profile_phone_layer;
	private LinearLayout profile_tel_layer;
	private LinearLayout profile_email_layer;
	private ImageView talk_btn;
	private LinearLayout profile_edit_btn;
	private TextView profile_edit_text;
	private ImageButton profile_top_colorsetting;
	private LinearLayout profile_layer;
	private LinearLayout color_confirm;
	private ImageButton profile_status_01;
	private ImageButton profile_status_02;
	private ImageButton profile_status_03;

	private DatabaseBackend databaseBackend;
	private List<Contact> contacts;
	private List<Contact> favorite;
	String description;
	/**
	 * Two favourite lists read from AmData and written back to it after every toggle; the
	 * favourite button keeps this contact's entry in both in step.
	 */
	ArrayList<String> favorite_check;
	ArrayList<String> favoriteList;
	private List<ListItem> contactsList = new ArrayList<ListItem>();
	private TextView description_edit;
	private ImageView profile_comment_edit;
	private ImageView profile_avatar_preview;
	private ImageView profile_avatar_setting;

	/**
	 * Set to true after a gallery pick so populateView stops overwriting encoded with the stored
	 * avatar; nothing in this class sets it back.
	 */
	private Boolean ImageChangeCheck = false;
	/**
	 * Index of contactJid in favorite_check, or -1 when it is not a favourite; favoriteList_num
	 * tracks the same for favoriteList.
	 */
	private int favorite_num = -1;
	private int favoriteList_num = -1;
	private LinearLayout description_layout;

	/**
	 * Posts the menu refresh to the UI thread, whichever thread delivers the callback.
	 */
	@Override
	public void onRosterUpdate() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onAccountUpdate() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Dialog button handler that asks the service to delete the current contact from the server
	 * roster.
	 */
	private DialogInterface.OnClickListener removeFromRoster = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			xmppConnectionService.deleteContactOnServer(contact);
		}
	};

	/**
	 * Checked: if option 5 is set, presence updates are sent to the contact at once; if not,
	 * option 3 is set. Unchecked: option 3 is cleared and a stop-updates presence is sent.
	 */
	private OnCheckedChangeListener mOnSendCheckedChange = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				if (contact.getOption(5)) {
					xmppConnectionService.sendPresencePacket(
							contact.getAccount(), xmppConnectionService
									.getPresenceGenerator()
									.sendPresenceUpdatesTo(contact));
				} else {
					contact.setOption(3);
				}
			} else {
				contact.resetOption(3);
				xmppConnectionService.sendPresencePacket(contact.getAccount(),
						xmppConnectionService.getPresenceGenerator()
								.stopPresenceUpdatesTo(contact));
			}
		}
	};

	/**
	 * Sends a presence subscription request when checked, and a stop-updates-from presence when
	 * unchecked.
	 */
	private OnCheckedChangeListener mOnReceiveCheckedChange = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				xmppConnectionService.sendPresencePacket(
						contact.getAccount(), xmppConnectionService
								.getPresenceGenerator()
								.requestPresenceUpdatesFrom(contact));
			} else {
				xmppConnectionService.sendPresencePacket(
						contact.getAccount(), xmppConnectionService
								.getPresenceGenerator()
								.stopPresenceUpdatesFrom(contact));
			}
		}
	};
	/**
	 * 1 while the colour palette is open, 0 once it is closed or confirmed.
	 */
	private int palleteNum = 0;
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private final int REQ_CODE_GALLERY = 100;

	/**
	 * Shows a dialog with the contact's JID in the message and only a cancel button.
	 */
	private OnClickListener onBadgeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Builder builder = new AlertDialog.Builder(ProfileActivity.this);
			builder.setTitle(getString(R.string.action_add_phone_book));
			builder.setMessage(getString(R.string.add_phone_book_text,
					contact.getJid()));
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.create().show();
		}
	};
	Bitmap profilBit = null;
	String avatar;
	/**
	 * Status code "0", "1" or "2", set by the status buttons in edit mode; null until one is
	 * tapped. sendUserInfo falls back to the stored value when it is unset.
	 */
	String status;
	/**
	 * Header colour code "1" to "8", set from the database when the palette opens and replaced by
	 * each swatch tap.
	 */
	String color;
	Resources res;
	/**
	 * Base64 JPEG of the avatar to send: the picked image after a gallery pick, or otherwise the
	 * stored avatar copied in by populateView.
	 */
	String encoded;
	String filePath;
	/**
	 * Parts of the department line built in populateView; they start empty so a missing database
	 * field adds no "null" text.
	 */
	String Group = "";
	String Team = "";
	String totalGroup = "";
	
	String Position = "";

	/**
	 * contact is only assigned by the palette buttons, so this returns an empty string until one
	 * of them has been used.
	 */
	@Override
	protected String getShareableUri() {
		if (contact != null) {
			return contact.getShareableUri();
		} else {
			return "";
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is hidden; the layout has its own exit button.
		this.getActionBar().hide();
		mAmData = AmData.getInstance(this.getApplicationContext());
		res = this.getResources();
		databaseBackend = DatabaseBackend
				.getInstance(this.getApplicationContext());
		// The contact rows read here feed contactsJid() until they are reloaded. accounts.get(0)
		// is later used as the account to import contacts through.
		accounts = databaseBackend.getAccounts();
		contacts = databaseBackend.getContacts();
		// The JIDs are read only when the action matches; otherwise both stay null.
		if (getIntent().getAction().equals(ACTION_VIEW_CONTACT)) {
			try {
				this.accountJid = Jid.fromString(getIntent().getExtras()
						.getString("account"));
			} catch (final InvalidJidException ignored) {
			}
			try {
				this.contactJid = Jid.fromString(getIntent().getExtras()
						.getString("contact"));
			} catch (final InvalidJidException ignored) {
			}
		}

		my = getIntent().getStringExtra("myaccount");

		Log.d(TAG, "acount = " + contactJid.toString());
		favorite_check = mAmData.getFavorite();
		favoriteList = mAmData.getFavoriteList();

		Log.d(TAG, "***********favorite_check" + favorite_check);
		// If the JID appears more than once, the last match wins. For example, the list ["a@x",
		// "b@x"] and contact "b@x" give favorite_num 1.
		for (int i = 0; i < favorite_check.size(); i++) {
			if (favorite_check.get(i).equals(contactJid.toString())) {
				Log.d(TAG, "get favorite num : " + i);
				favorite_num = i;
			}
		}

		for (int i = 0; i < favoriteList.size(); i++) {
			if (favoriteList.get(i).equals(contactJid.toString())) {
				Log.d(TAG, "get favorite num : " + i);
				favoriteList_num = i;
			}
		}

		// The layout must be inflated before any findViewById call below, or each lookup returns
		// null.
		this.setContentView(R.layout.activity_profile);
		favorite_btn = (ImageView) findViewById(R.id.profile_favorite_btn);

		exit_btn = (LinearLayout) findViewById(R.id.profile_exit_btn);

		avatar_img = (ImageView) findViewById(R.id.profile_avatar);

		name_txt = (TextView) findViewById(R.id.profile_name);
		depart_txt = (TextView) findViewById(R.id.profile_department);
		phone_txt = (TextView) findViewById(R.id.profile_phone);
		tel_txt = (TextView) findViewById(R.id.profile_tel);
		email_txt = (TextView) findViewById(R.id.profile_email);

		profile_phone_layer = (LinearLayout) findViewById(R.id.profile_phone_layer);
		profile_tel_layer = (LinearLayout) findViewById(R.id.profile_tel_layer);
		profile_email_layer = (LinearLayout) findViewById(R.id.profile_email_layer);
		talk_btn = (ImageView) findViewById(R.id.profile_talk_btn);

		profile_edit_btn = (LinearLayout) findViewById(R.id.profile_edit_btn);
		profile_edit_text = (TextView) findViewById(R.id.profile_edit_text);
		profile_top_colorsetting = (ImageButton) findViewById(R.id.profile_top_colorsetting);

		profile_layer = (LinearLayout) findViewById(R.id.profile_layer);
		pallete = (LinearLayout) findViewById(R.id.pallete);

		profile_top_bg = (LinearLayout) findViewById(R.id.profile_top_bg);

		profile_avatar_preview = (ImageView) findViewById(R.id.profile_avatar_preview);
		profile_avatar_setting = (ImageView) findViewById(R.id.profile_avatar_setting);

		color1 = (CircleImageView) findViewById(R.id.color1);
		color2 = (CircleImageView) findViewById(R.id.color2);
		color3 = (CircleImageView) findViewById(R.id.color3);
		color4 = (CircleImageView) findViewById(R.id.color4);
		color5 = (CircleImageView) findViewById(R.id.color5);
		color6 = (CircleImageView) findViewById(R.id.color6);
		color7 = (CircleImageView) findViewById(R.id.color7);
		color8 = (CircleImageView) findViewById(R.id.color8);

		color1_check = (ImageView) findViewById(R.id.color1_check);
		color2_check = (ImageView) findViewById(R.id.color2_check);
		color3_check = (ImageView) findViewById(R.id.color3_check);
		color4_check = (ImageView) findViewById(R.id.color4_check);
		color5_check = (ImageView) findViewById(R.id.color5_check);
		color6_check = (ImageView) findViewById(R.id.color6_check);
		color7_check = (ImageView) findViewById(R.id.color7_check);
		color8_check = (ImageView) findViewById(R.id.color8_check);

		pallete_close = (ImageButton) findViewById(R.id.pallete_close);
		color_confirm = (LinearLayout) findViewById(R.id.color_confirm);

		profile_status_01 = (ImageButton) findViewById(R.id.profile_status_01);
		profile_status_02 = (ImageButton) findViewById(R.id.profile_status_02);
		profile_status_03 = (ImageButton) findViewById(R.id.profile_status_03);

		profile_comment_edit = (ImageView) findViewById(R.id.profile_comment_edit);
		description_edit = (TextView) findViewById(R.id.description_edit);
		description_layout = (LinearLayout) findViewById(R.id.description_layout);
		// Sets the buttons for the mode; onStart repeats this block, so the mode is applied again
		// each time the activity returns to the front.
		if (my.equals("my")) {
			talk_btn.setVisibility(View.GONE);
			favorite_btn.setVisibility(View.GONE);
			profile_edit_btn.setVisibility(View.VISIBLE);
		} else if (my.equals("mysetting")) {
			talk_btn.setVisibility(View.GONE);
			favorite_btn.setVisibility(View.GONE);
			profile_edit_btn.setVisibility(View.VISIBLE);
			profile_edit_text.setText(getResources().getString(
					R.string.complete));
			profile_edit_text.setTextColor(getResources().getColor(
					R.color.profile_fff200));
			profile_top_colorsetting.setVisibility(View.VISIBLE);
			profile_avatar_setting.setVisibility(View.VISIBLE);
			statusFrofileOn();
		} else {
			talk_btn.setVisibility(View.VISIBLE);
			favorite_btn.setVisibility(View.VISIBLE);
			profile_edit_btn.setVisibility(View.GONE);
		}

		// The star icon starts on or off depending on whether the contact's JID was found in
		// favorite_check.
		if (favorite_num != -1) {
			favorite_btn
					.setImageDrawable(getResources().getDrawable(
							R.drawable.profile_top_favorite_on));
		} else {
			favorite_btn.setImageDrawable(getResources().getDrawable(
					R.drawable.profile_top_favorite_off));
		}
		favorite_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG,
						"onclick add :  "
								+ favorite_btn.getDrawable()
								+ "   "
								+ getResources().getDrawable(
										R.drawable.profile_top_favorite_off)
										.toString());
				// Adding appends the JID to both lists and persists them. The new entry sits at
				// the end, so each index becomes size - 1; for a list of 3, favorite_num becomes
				// 2.
				if (favorite_num == -1) {
					Log.d(TAG, "off->on  : " + contactsJid());
					favorite_check.add(contactJid.toString());
					favoriteList.add(contactJid.toString());
					mAmData.setFavorite(favorite_check);
					mAmData.setFavoriteList(favoriteList);
					favorite_num = favorite_check.size() - 1;
					favoriteList_num = favoriteList.size() - 1;
					favorite_btn
							.setImageDrawable(getResources().getDrawable(
									R.drawable.profile_top_favorite_on));
				} else {
					Log.d(TAG, "on->off num :  " + favorite_num);
					// remove(int) drops the entry at the stored position, not by value, so the
					// index must still point at this contact's entry. Both indexes go back to -1
					// so the next tap adds again.
					favorite_check.remove(favorite_num);
					mAmData.setFavorite(favorite_check);
					favorite_num = -1;

					favoriteList.remove(favoriteList_num);
					mAmData.setFavoriteList(favoriteList);
					favoriteList_num = -1;
					favorite_btn.setImageDrawable(getResources().getDrawable(
							R.drawable.profile_top_favorite_off));
				}

			}
		});
		talk_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The int passed in is not used; openConversationForContact looks the contact up
				// again on its own.
				openConversationForContact(contactsJid());
			}
		});

		// Closes the screen with the reverse slide animation, the same as the back key.
		exit_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileActivity.this.finish();
				overridePendingTransition(R.anim.anim_prev_in,
						R.anim.anim_prev_out);
			}
		});

		// All remaining buttons share onClick(View), which switches on the view id.
		color_confirm.setOnClickListener(this);
		profile_edit_btn.setOnClickListener(this);
		profile_avatar_setting.setOnClickListener(this);
		profile_top_colorsetting.setOnClickListener(this);
		pallete_close.setOnClickListener(this);
		color1.setOnClickListener(this);
		color2.setOnClickListener(this);
		color3.setOnClickListener(this);
		color4.setOnClickListener(this);
		color5.setOnClickListener(this);
		color6.setOnClickListener(this);
		color7.setOnClickListener(this);
		color8.setOnClickListener(this);
		profile_status_01.setOnClickListener(this);
		profile_status_02.setOnClickListener(this);
		profile_status_03.setOnClickListener(this);

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void statusFrofileOn() {
		// Reloads the rows and highlights the stored status. null, "null" and "" are shown like
		// "0", with the middle button active. All three buttons are then made visible so any of
		// them can be chosen.
		contacts = databaseBackend.getContacts();
		Log.d(TAG,
				"my status : "
						+ contacts.get(contactsJid()).getUserStatus());
		if (contacts.get(contactsJid()).getUserStatus() == null
				|| "null"
						.equals(contacts.get(contactsJid())
								.getUserStatus())
				|| "".equals(contacts.get(contactsJid())
						.getUserStatus())) {
			profile_status_01.setBackground(res
					.getDrawable(R.drawable.profile_status_01_def));
			profile_status_02.setBackground(res
					.getDrawable(R.drawable.profile_status_02_act));
			profile_status_03.setBackground(res
					.getDrawable(R.drawable.profile_status_03_def));
		} else if (contacts.get(contactsJid()).getUserStatus()
				.equals("1")) {
			profile_status_01.setBackground(res
					.getDrawable(R.drawable.profile_status_01_act));
			profile_status_02.setBackground(res
					.getDrawable(R.drawable.profile_status_02_def));
			profile_status_03.setBackground(res
					.getDrawable(R.drawable.profile_status_03_def));
		} else if (contacts.get(contactsJid()).getUserStatus()
				.equals("0")) {
			profile_status_01.setBackground(res
					.getDrawable(R.drawable.profile_status_01_def));
			profile_status_02.setBackground(res
					.getDrawable(R.drawable.profile_status_02_act));
			profile_status_03.setBackground(res
					.getDrawable(R.drawable.profile_status_03_def));
		} else if (contacts.get(contactsJid()).getUserStatus()
				.equals("2")) {
			profile_status_01.setBackground(res
					.getDrawable(R.drawable.profile_status_01_def));
			profile_status_02.setBackground(res
					.getDrawable(R.drawable.profile_status_02_def));
			profile_status_03.setBackground(res
					.getDrawable(R.drawable.profile_status_03_act));
		}
		profile_status_01.setVisibility(View.VISIBLE);
		profile_status_02.setVisibility(View.VISIBLE);
		profile_status_03.setVisibility(View.VISIBLE);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void statusFrofileOff() {
		// Leaves only the button for the stored status visible, with its inactive drawable. For
		// "1" the middle button stays visible but takes the status_01 drawable. Any other value
		// leaves visibility unchanged.
		contacts = databaseBackend.getContacts();

		Log.d(TAG,
				contacts.get(contactsJid())
						.getUserStatus()
						+ "*************************");
		if (contacts.get(contactsJid()).getUserStatus()
				.equals("0")) {
			profile_status_01.setVisibility(View.GONE);
			profile_status_02.setVisibility(View.VISIBLE);
			profile_status_02.setBackground(res
					.getDrawable(R.drawable.profile_status_02_def));
			profile_status_03.setVisibility(View.GONE);
		} else if (contacts.get(contactsJid()).getUserStatus()
				.equals("1")) {
			profile_status_01.setVisibility(View.GONE);
			profile_status_02.setBackground(res
					.getDrawable(R.drawable.profile_status_01_def));
			profile_status_02.setVisibility(View.VISIBLE);
			profile_status_03.setVisibility(View.GONE);
		} else if (contacts.get(contactsJid()).getUserStatus()
				.equals("2")) {
			profile_status_01.setVisibility(View.GONE);
			profile_status_02.setVisibility(View.GONE);
			profile_status_03.setVisibility(View.VISIBLE);
			profile_status_03.setBackground(res
					.getDrawable(R.drawable.profile_status_03_def));
		}
	}

	/**
	 * Linear scan that compares only local parts, so the first row with the same local part
	 * matches whatever its domain. It returns 0 when nothing matches, the same as a match on the
	 * first row. Example: rows [kim, lee], contact lee@host gives 1.
	 */
	public int contactsJid() {
		int i, j = 0;

		for (i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getJid().getLocalpart().toString()
					.equals(contactJid.getLocalpart().toString())) {
				j = i;
				break;
			}
		}
		return j;
	}

	/**
	 * Same search as contactsJid(), but over contactsList, which filterContacts fills from the
	 * live rosters; the two indexes can differ for the same contact.
	 */
	public int contactsListJid() {
		int i, j = 0;

		for (i = 0; i < contactsList.size(); i++) {
			if (contactsList.get(i).getJid().getLocalpart().toString()
					.equals(contactJid.getLocalpart().toString())) {
				j = i;
				break;
			}
		}
		return j;
	}

	/**
	 * Fills every field of the screen from the contact's database row and, because it runs again
	 * after updates, resets each field before setting it.
	 */
	private void populateView() {
		// The returned index is thrown away; each access below calls contactsJid() again.
		contactsJid();

		// Cleared first so fields missing from the row do not keep text from an earlier call.
		name_txt.setText("");
		phone_txt.setText("");
		tel_txt.setText("");
		email_txt.setText("");

		if (contacts.get(contactsJid()).getName() != null) {
			name_txt.setText(contacts.get(contactsJid()).getName());
		}

		totalGroup = "";
		Group = "";
		Team = "";
		Position = "";
		if (contacts.get(contactsJid()).getGroup() != null) {
			Group = contacts.get(contactsJid()).getGroup();
		}
		if (contacts.get(contactsJid()).getTeam() != null) {
			Team = contacts.get(contactsJid()).getTeam();
		}
		if (contacts.get(contactsJid()).getPosition() != null) {
			Position = contacts.get(contactsJid()).getPosition();
		}
	
		
		
		// If Team equals Group, it is not repeated. Group "Sales", Team "Sales", Position "Lead"
		// gives "Sales | Lead"; Team "East" gives "Sales | East | Lead". All empty gives " | ".
		if(Team.equals(Group)){
			totalGroup = Group + " | "+Position;
		}else{
			totalGroup = Group + " | "+Team + " | "+Position;	
		}

		depart_txt.setText(totalGroup);

		// Digits split as 3, middle, last 4. "01012345678" (11) gives "010-1234-5678",
		// "0212345678" (10) gives "021-234-5678", and length 7 "1234567" gives "123--4567".
		// Shorter numbers are not shown.
		if (contacts.get(contactsJid()).getPhone() != null && contacts.get(contactsJid()).getPhone().length() >= 7) {
			String phoneTemp = contacts.get(contactsJid()).getPhone();
			int last = phoneTemp.length();
			String phone = phoneTemp.substring(0, 3) + "-"
					+ phoneTemp.substring(3, last - 4) + "-"
					+ phoneTemp.substring(last - 4, last);
			phone_txt.setText(phone);
		}

		if (contacts.get(contactsJid()).getTel() != null) {
			tel_txt.setText(contacts.get(contactsJid()).getTel());
		}

		if (contacts.get(contactsJid()).getEmail() != null) {
			email_txt.setText(contacts.get(contactsJid()).getEmail());
		}

		// Another contact's avatar is only displayed. On the own profile, the stored avatar is
		// also copied into encoded so sendUserInfo can resend it.
		if (!my.equals("my") && !my.equals("mysetting")) {

			if (!"".equals(contacts.get(contactsJid())
					.getAvatar())
					&& !"null".equals(contacts.get(contactsJid())
							.getAvatar())
					&& contacts.get(contactsJid()).getAvatar() != null) {
				// The stored avatar is a Base64 string; it is decoded to bytes and then to a
				// bitmap.
				byte[] imageAsBytes = Base64.decode(contacts.get(
						contactsJid()).getAvatar(), Base64.DEFAULT);
				avatar_img.setImageBitmap(BitmapFactory.decodeByteArray(
						imageAsBytes, 0, imageAsBytes.length));
			} else {
				avatar_img.setImageDrawable(getResources().getDrawable(
						R.drawable.blank_profile));
			}
		} else {
			if (!"".equals(contacts.get(contactsJid())
					.getAvatar())
					&& !"null".equals(contacts.get(contactsJid())
							.getAvatar())
					&& contacts.get(contactsJid()).getAvatar() != null) {

				byte[] imageAsBytes = Base64.decode(contacts.get(
						contactsJid()).getAvatar(), Base64.DEFAULT);
				avatar_img.setImageBitmap(BitmapFactory.decodeByteArray(
						imageAsBytes, 0, imageAsBytes.length));

				// Once a picture has been picked, encoded keeps the picked image, although
				// avatar_img above is reset to the stored one.
				if (!ImageChangeCheck) {
					encoded = contacts
							.get(contactsJid())
							.getAvatar();
				}
			} else {
				avatar_img.setImageDrawable(getResources().getDrawable(
						R.drawable.blank_profile));
			}
		}

		// Colour codes "1" to "8" map to the eight header colours, the same mapping used by the
		// palette. null gives colour 1, and any other value leaves the background unchanged.
		if (contacts.get(contactsJid()).getBgcolor() != null) {
			if (contacts.get(contactsJid()).getBgcolor().equals("1")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_3eacd5));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("2")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_6784ac));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("3")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_51a5a0));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("4")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_9bb156));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("5")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_e57b4a));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("6")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_f26d7d));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("7")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_934294));
			} else if (contacts.get(contactsJid()).getBgcolor()
					.equals("8")) {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_3d4045));
			}

		} else {
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_3eacd5));
		}

		Log.d(TAG,
				"statusNuM=="
						+ contacts.get(contactsJid()).getUserStatus());
		// In edit mode the buttons are handled by statusFrofileOn. Otherwise only the button
		// matching the stored status is shown, and a null status leaves all three as they are.
		if (!my.equals("mysetting")) {
			if (contacts.get(contactsJid()).getUserStatus() != null) {
				if (contacts.get(contactsJid()).getUserStatus()
						.equals("1")) {
					profile_status_01.setVisibility(View.VISIBLE);
					profile_status_02.setVisibility(View.GONE);
					profile_status_03.setVisibility(View.GONE);
				} else if (contacts.get(contactsJid())
						.getUserStatus().equals("0")) {
					profile_status_01.setVisibility(View.GONE);
					profile_status_02.setVisibility(View.VISIBLE);
					profile_status_03.setVisibility(View.GONE);
				} else if (contacts.get(contactsJid())
						.getUserStatus().equals("2")) {
					profile_status_01.setVisibility(View.GONE);
					profile_status_02.setVisibility(View.GONE);
					profile_status_03.setVisibility(View.VISIBLE);
				}
			}
		}
		if (contacts.get(contactsJid()).getDescription() != null) {
			description_layout.setVisibility(View.VISIBLE);
			Log.d(TAG,
					"DESCRIPTION"
							+ contacts.get(contactsJid())
									.getDescription());

			// On the own profile, an empty or "null" description is replaced by the edit prompt
			// text, and the pencil icon shows only in edit mode.
			if (my.equals("my")) {
				profile_comment_edit.setVisibility(View.GONE);
				if (contacts.get(contactsJid()).getDescription()
						.equals("")
						|| contacts.get(contactsJid()).getDescription()
								.equals("null")) {
					description_edit.setText(res
							.getString(R.string.profile_edit));
				} else {
					description_edit.setText(contacts.get(
							contactsJid()).getDescription());
				}
			} else if (my.equals("mysetting")) {
				profile_comment_edit.setVisibility(View.VISIBLE);
				if (contacts.get(contactsJid()).getDescription()
						.equals("")
						|| contacts.get(contactsJid()).getDescription()
								.equals("null")) {
					description_edit.setText(res
							.getString(R.string.profile_edit));
				} else {
					description_edit.setText(contacts.get(
							contactsJid()).getDescription());
				}
			} else {
				// For other contacts an empty description hides the whole section.
				if (!contacts.get(contactsJid()).getDescription()
						.equals("")) {
					description_edit.setText(contacts.get(contactsJid())
							.getDescription());
				} else {
					description_layout.setVisibility(View.GONE);
				}
			}
		} else {
			if (my.equals("my")) {
				description_edit.setText(res
						.getString(R.string.profile_edit));
			} else if (my.equals("mysetting")) {
				description_edit.setText(res
						.getString(R.string.profile_edit));
			} else {
				description_layout.setVisibility(View.GONE);
			}
		}

		// ACTION_DIAL only fills the dialer with the displayed number, dashes included; it places
		// no call.
		profile_phone_layer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + phone_txt.getText()));
				startActivity(i);
				overridePendingTransition(R.anim.anim_next_in,
						R.anim.anim_next_out);
			}
		});

		profile_tel_layer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + tel_txt.getText()));
				startActivity(i);
				overridePendingTransition(R.anim.anim_next_in,
						R.anim.anim_next_out);
			}
		});

		profile_email_layer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a send chooser with the shown address as the recipient.
				Intent it = new Intent(Intent.ACTION_SEND);
				String[] mailaddr = { (String) email_txt.getText() };
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_EMAIL, mailaddr);
				startActivity(it);
				overridePendingTransition(R.anim.anim_next_in,
						R.anim.anim_next_out);
			}
		});

		description_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pencil icon's visibility acts as the edit-mode flag. The editor gets the
				// current text and the contact's row index.
				if (profile_comment_edit.getVisibility() == View.VISIBLE) {
					Intent intent = new Intent(ProfileActivity.this,
							ProfileEditActivity.class);
					intent.putExtra("description", description_edit.getText()
							.toString());
					intent.putExtra("contactsJid", contactsJid());
					startActivity(intent);
					overridePendingTransition(R.anim.anim_next_in,
							R.anim.anim_next_out);
				}

			}
		});

	}

	/**
	 * Fills the screen once the service is bound. It returns early, leaving the view empty, if a
	 * given account JID matches no account.
	 */
	@Override
	public void onBackendConnected() {
		if (accountJid != null && contactJid != null) {
			final Account account = xmppConnectionService
					.findAccountByJid(accountJid);
			if (account == null) {
				return;
			}

		}
		Log.d(TAG,
				"*****compare : " + contacts.get(contactsJid())
						.getJid().getLocalpart() + "   "
						+ accounts.get(0).getJid().getLocalpart());

		// When the matched row's local part differs from the first account's local part, a new
		// connection is set on that account before contactImport runs on it. The rows are then
		// reloaded so populateView sees the imported contacts.
		if (!contacts.get(contactsJid()).getJid().getLocalpart()
				.equals(accounts.get(0).getJid().getLocalpart())) {
			accounts.get(0).setXmppConnection(
					this.xmppConnectionService.createConnection(accounts
							.get(0)));
			Log.d(TAG,
					"error1*** : "
							+ String.valueOf(xmppConnectionService
									.getAccounts().get(0)));
			Log.d(TAG,
					"error3*** : " + String.valueOf(accounts.get(0)));

			accounts.get(0).getXmppConnection()
					.contactImport(accounts.get(0));
			contacts = databaseBackend.getContacts();

		}
		populateView();
	}

	@Override
	public void onStart() {
		// Reloads the rows so changes saved elsewhere, such as by the description editor, are seen
		// by later lookups.
		super.onStart();
		contacts = databaseBackend.getContacts();
		Log.d(TAG, "onstart******* ");
		if (my.equals("my")) {
			talk_btn.setVisibility(View.GONE);
			favorite_btn.setVisibility(View.GONE);
			profile_edit_btn.setVisibility(View.VISIBLE);
		} else if (my.equals("mysetting")) {
			talk_btn.setVisibility(View.GONE);
			favorite_btn.setVisibility(View.GONE);
			profile_edit_btn.setVisibility(View.VISIBLE);
			profile_edit_text.setText(getResources().getString(
					R.string.complete));
			profile_edit_text.setTextColor(getResources().getColor(
					R.color.profile_fff200));
			profile_top_colorsetting.setVisibility(View.VISIBLE);
			profile_avatar_setting.setVisibility(View.VISIBLE);
			statusFrofileOn();
		} else {
			talk_btn.setVisibility(View.VISIBLE);
			favorite_btn.setVisibility(View.VISIBLE);
			profile_edit_btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, the reverse slide animation is applied to the closing
		// transition.
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.anim_prev_in, R.anim.anim_prev_out);
	}

	/**
	 * Blocklist changes refresh the menu and all profile fields on the UI thread.
	 */
	@Override
	public void OnUpdateBlocklist(final Status status) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				invalidateOptionsMenu();
				populateView();
			}
		});

	}

	protected void openConversationForContact(int position) {
		// Rebuilds contactsList from the live rosters so contactsListJid() searches current data.
		filterContacts("");
		Contact profileContact = contacts.get(contactsJid());
		Log.d(TAG, "mAmData.getFriendSort() " + mAmData.getFriendSort());
		// The cast holds because filterContacts adds only Contact objects.
		Contact rosterContact = (Contact) contactsList.get(contactsListJid());

		Log.d(TAG, profileContact.toString() + "//"
				+ profileContact.getAccount() + "//"
				+ profileContact.getJid());
		Log.d(TAG, "position-======" + contactsListJid());

		// The account comes from the roster entry and the JID from the database row; false is
		// passed as the third argument.
		Conversation conversation = xmppConnectionService
				.findOrCreateConversation(rosterContact.getAccount(),
						profileContact.getJid(), false);

		switchToConversation(conversation);
	}

	/**
	 * Clears contactsList and adds every roster contact of each account whose state is not
	 * DISABLED; the needle argument is not read.
	 */
	protected void filterContacts(String needle) {
		contactsList.clear();
		for (Account account : xmppConnectionService.getAccounts()) {
			Log.d(TAG, "filterContacts1");
			if (account.getStatus() != Account.State.DISABLED) {
				Log.d(TAG, "filterContacts2");

				for (Contact contact : account.getRoster().getContacts()) {
					contactsList.add(contact);
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result before the request code is checked.
		mAmData.setActivityName("lockScreenActivity");

		// A cancelled pick leaves the current avatar and encoded untouched.
		if (requestCode == REQ_CODE_GALLERY) {
			// A cancelled pick leaves the current avatar and encoded untouched.
			if (resultCode == RESULT_OK) {
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// Decodes at a quarter of the width and height, so a 4000x3000 photo becomes
					// 1000x750, about 1/16 of the pixels.
					opt.inSampleSize = 4;

					String path = getImagePath(data.getData());
					Bitmap bitmap = BitmapFactory.decodeFile(path, opt);

					avatar_img.setImageBitmap(bitmap);

					profile_avatar_preview.setVisibility(View.VISIBLE);
					profile_avatar_preview.setImageBitmap(bitmap);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Re-encoded as JPEG at quality 80, then stored as Base64 text in the same
					// form populateView decodes.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
							byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					encoded = Base64
							.encodeToString(byteArray, Base64.DEFAULT);
					// Marks the pick so a later populateView keeps encoded instead of resetting it
					// to the stored avatar.
					ImageChangeCheck = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Combines pending edits with stored values and sends one vCard through the first account.
	 * status and color fall back to the database row and then to "0", with the default also
	 * written to the database; the avatar falls back to the stored one.
	 */
	private void sendUserInfo() {
		Contact contact = databaseBackend.getContacts()
				.get(contactsJid());
		description = contact.getDescription();
		// equals(null) is false for any non-null string, so these checks treat only null and "" as
		// unset.
		if (encoded != null && !encoded.equals("") && !encoded.equals(null)) {
			avatar = encoded;
		} else {
			avatar = contact.getAvatar();
		}
		if (status != null && !status.equals("") && !status.equals(null)) {
			databaseBackend.updateUserStatus(
					contacts.get(contactsJid()).getJid()
							.toString(), status);
		} else {
			status = contact.getUserStatus();
			if (status == null || status.equals("") || status.equals(null)) {
				databaseBackend.updateUserStatus(contacts
						.get(contactsJid()).getJid()
						.toString(), "0");
				status = "0";
			}
		}
		// A missing description is sent as an empty string; this method does not change it, so it
		// goes out as stored.
		if (description == null || description.equals("")
				|| description.equals(null)) {
			description = "";
		}

		if (color == null || color.equals("") || color.equals(null)) {
			color = contact.getBgcolor();
			if (color == null || color.equals("") || color.equals(null)) {
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "0");
				color = "0";
			}
		}
		// The colour is written here even when it came from the row, so the database always ends
		// up holding what was sent.
		databaseBackend
				.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), color);
		Log.d(TAG,"profile send info : "+status+"  "+color+"   "+avatar+"   "+description);
		// The photo row is keyed by the contact's local part joined with Common.pc_name, and
		// stored as "jpeg".
		databaseBackend.updateProfilePhoto(contactJid.getLocalpart()
				+ Common.pc_name, avatar, "jpeg");
		xmppConnectionService.sendVcard(xmppConnectionService.getAccounts()
				.get(0), status, color, "jpeg", avatar, description);
	}

	// Resolves a picked gallery URI to its file path through MediaStore.
	public String getImagePath(Uri uri) {
		Cursor cursor = getContentResolver()
				.query(uri, null, null, null, null);
		cursor.moveToFirst();

		// The first column is taken as a document id, keeping only what follows the last colon;
		// "image:42" gives "42", and an id without a colon is kept whole.
		String document_id = cursor.getString(0);
		document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
		cursor.close();

		// Looks up the image by that id in MediaStore and returns its DATA column as the file
		// path.
		cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media._ID + " = ? ",
				new String[] { document_id }, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();

		return path;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_edit_btn:
			// The button label sets the mode. With "edit" shown, a tap enters edit mode; with any
			// other label, the tap saves and leaves edit mode.
			if (profile_edit_text.getText().equals(
					getResources().getString(R.string.edit))) {
				my = "mysetting";
				profile_edit_text.setText(getResources().getString(
						R.string.complete));
				profile_edit_text.setTextColor(getResources().getColor(
						R.color.profile_fff200));
				profile_top_colorsetting.setVisibility(View.VISIBLE);
				profile_avatar_setting.setVisibility(View.VISIBLE);
				profile_comment_edit.setVisibility(View.VISIBLE);
				statusFrofileOn();

			} else {
				profile_edit_text.setText(getResources().getString(
						R.string.edit));
				profile_edit_text.setTextColor(getResources().getColor(
						R.color.profile_ffffff));
				profile_top_colorsetting.setVisibility(View.GONE);
				pallete.setVisibility(View.GONE);
				profile_layer.setVisibility(View.VISIBLE);
				profile_avatar_setting.setVisibility(View.GONE);
				profile_comment_edit.setVisibility(View.GONE);
				// Saves first; statusFrofileOff then reloads the rows, so it shows the status that
				// was just written.
				sendUserInfo();
				statusFrofileOff();
			}
			break;
		case R.id.profile_status_01:
			// Status buttons act only in edit mode. They record the code for sendUserInfo and
			// light the chosen button, but nothing is saved until Complete.
			if (!profile_edit_text.getText().equals(
					getResources().getString(R.string.edit))) {
				status = "1";
				profile_status_01.setBackground(res
						.getDrawable(R.drawable.profile_status_01_act));
				profile_status_02.setBackground(res
						.getDrawable(R.drawable.profile_status_02_def));
				profile_status_03.setBackground(res
						.getDrawable(R.drawable.profile_status_03_def));
			}
			break;
		case R.id.profile_status_02:
			if (!profile_edit_text.getText().equals(
					getResources().getString(R.string.edit))) {
				status = "0";
				profile_status_01.setBackground(res
						.getDrawable(R.drawable.profile_status_01_def));
				profile_status_02.setBackground(res
						.getDrawable(R.drawable.profile_status_02_act));
				profile_status_03.setBackground(res
						.getDrawable(R.drawable.profile_status_03_def));
			}
			break;
		case R.id.profile_status_03:
			if (!profile_edit_text.getText().equals(
					getResources().getString(R.string.edit))) {
				status = "2";
				profile_status_01.setBackground(res
						.getDrawable(R.drawable.profile_status_01_def));
				profile_status_02.setBackground(res
						.getDrawable(R.drawable.profile_status_02_def));
				profile_status_03.setBackground(res
						.getDrawable(R.drawable.profile_status_03_act));
			}
			break;
		case R.id.profile_avatar_setting:
			// Opens the system content picker for images; the result arrives in onActivityResult
			// under REQ_CODE_GALLERY.
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQ_CODE_GALLERY);
			overridePendingTransition(R.anim.anim_next_in,
					R.anim.anim_next_out);
			break;
		case R.id.profile_top_colorsetting:
			// Opens the palette, clears all check marks, and then loads the stored colour into
			// color and ticks its swatch, with swatch 1 when none is stored.
			palleteNum = 1;
			pallete.setVisibility(View.VISIBLE);
			profile_layer.setVisibility(View.GONE);
			selectColor();
			contact = databaseBackend.getContacts().get(contactsJid());
			color = contact.getBgcolor();
			if (color != null) {
				if (color.equals("1")) {
					color1_check.setVisibility(View.VISIBLE);
				} else if (color.equals("2")) {
					color2_check.setVisibility(View.VISIBLE);
				} else if (color.equals("3")) {
					color3_check.setVisibility(View.VISIBLE);
				} else if (color.equals("4")) {
					color4_check.setVisibility(View.VISIBLE);
				} else if (color.equals("5")) {
					color5_check.setVisibility(View.VISIBLE);
				} else if (color.equals("6")) {
					color6_check.setVisibility(View.VISIBLE);
				} else if (color.equals("7")) {
					color7_check.setVisibility(View.VISIBLE);
				} else if (color.equals("8")) {
					color8_check.setVisibility(View.VISIBLE);
				}
			} else {
				color1_check.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.pallete_close:
			// Closing without confirming restores the header to the stored colour, undoing any
			// swatch preview. color keeps the stored code.
			palleteNum = 0;
			pallete.setVisibility(View.GONE);
			profile_layer.setVisibility(View.VISIBLE);
			contact = databaseBackend.getContacts().get(contactsJid());
			color = contact.getBgcolor();
			if (color != null) {
				if (color.equals("1")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_3eacd5));
				} else if (color.equals("2")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_6784ac));
				} else if (color.equals("3")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_51a5a0));
				} else if (color.equals("4")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_9bb156));
				} else if (color.equals("5")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_e57b4a));
				} else if (color.equals("6")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_f26d7d));
				} else if (color.equals("7")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_934294));
				} else if (color.equals("8")) {
					profile_top_bg.setBackgroundColor(getResources().getColor(
							R.color.profile_3d4045));
				}
			} else {
				profile_top_bg.setBackgroundColor(getResources().getColor(
						R.color.profile_3eacd5));
			}
			break;
		case R.id.color_confirm:
			// color holds the code loaded when the palette opened, or the last swatch tapped. Only
			// "1" to "8" are saved. Any other value, or none stored, just closes the palette.
			if (color == null) {
				color = "";
			}
			// Each valid code stores the colour value in AmData, writes the code to the database,
			// and then sends everything through sendUserInfo.
			if (color.equals("1")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_3eacd5));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "1");
				sendUserInfo();
			} else if (color.equals("2")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_6784ac));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "2");
				sendUserInfo();
			} else if (color.equals("3")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_51a5a0));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "3");
				sendUserInfo();
			} else if (color.equals("4")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_9bb156));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "4");
				sendUserInfo();
			} else if (color.equals("5")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_e57b4a));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "5");
				sendUserInfo();
			} else if (color.equals("6")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_f26d7d));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "6");
				sendUserInfo();
			} else if (color.equals("7")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_934294));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "7");
				sendUserInfo();
			} else if (color.equals("8")) {
				mAmData.setFrofileColor(getResources().getColor(
						R.color.profile_3d4045));
				databaseBackend.updateBgColor(
						contacts.get(contactsJid()).getJid()
								.toString(), "8");
				sendUserInfo();
			}
			palleteNum = 0;
			pallete.setVisibility(View.GONE);
			profile_layer.setVisibility(View.VISIBLE);
			break;
		// Each swatch previews its colour on the header, records its code in color, and moves the
		// single check mark to itself.
		case R.id.color1:
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_3eacd5));
			color = "1";
			selectColor();
			color1_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color2:
			color = "2";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_6784ac));
			selectColor();
			color2_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color3:
			color = "3";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_51a5a0));
			selectColor();
			color3_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color4:
			color = "4";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_9bb156));
			selectColor();
			color4_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color5:
			color = "5";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_e57b4a));
			selectColor();
			color5_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color6:
			color = "6";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_f26d7d));
			selectColor();
			color6_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color7:
			color = "7";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_934294));
			selectColor();
			color7_check.setVisibility(View.VISIBLE);
			break;
		case R.id.color8:
			color = "8";
			profile_top_bg.setBackgroundColor(getResources().getColor(
					R.color.profile_3d4045));
			selectColor();
			color8_check.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Hides all eight check marks; callers then show the one for the chosen colour, so at most one
	 * is visible.
	 */
	public void selectColor() {
		color1_check.setVisibility(View.GONE);
		color2_check.setVisibility(View.GONE);
		color3_check.setVisibility(View.GONE);
		color4_check.setVisibility(View.GONE);
		color5_check.setVisibility(View.GONE);
		color6_check.setVisibility(View.GONE);
		color7_check.setVisibility(View.GONE);
		color8_check.setVisibility(View.GONE);
	}
}
