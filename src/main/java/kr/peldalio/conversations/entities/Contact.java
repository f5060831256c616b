package kr.peldalio.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

// Row of table "contacts": one roster entry of an account with its company profile. The table
// replaces a whole row on insert (UNIQUE(accountUuid, jid) ON CONFLICT REPLACE), so
// getContentValues carries every column.
public class Contact implements ListItem {

	public static final String ACCOUNT = "accountUuid";
	public static final String SERVERNAME = "servername";
	public static final String SYSTEMNAME = "systemname";
	public static final String JID = "jid";
	public static final String KEYS = "pgpkey";
	public static final String PHOTOURI = "photouri";
	public static final String OPTIONS = "options";
	public static final String SYSTEMACCOUNT = "systemaccount";
	public static final String AVATAR = "avatar";
	public static final String LAST_PRESENCE = "last_presence";
	public static final String LAST_TIME = "last_time";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String GROUPNAME = "groupname";
	public static final String TEAM = "team";
	public static final String POSITION = "position";
	public static final String PHONE = "phone";
	public static final String TEL = "tel";
	public static final String EMAIL = "email";
	public static final String DESCRIPTION = "description";
	public static final String USERSTATUS = "userstatus";
	public static final String BGCOLOR = "bgcolor";
	public static final String GROUPS = "groups";

	// Option bit: the contact is in the account's roster.
	public static final int OPTION_IN_ROSTER = 4;

	protected String accountUuid;
	protected String serverName;
	protected String systemName;
	protected Jid jid;
	protected String pgpKey;
	protected String photoUri;
	// Bit flags read with getOption(i). Bit 4: the contact is in the roster (writeRoster keeps
	// only those rows). Bit 3: presence is granted before it is asked for. Bit 5: the contact
	// has asked for our presence.
	protected int options = 0;
	protected String systemAccount;
	protected String avatar;
	protected String lastPresence;
	protected long lastTime = 0;
	protected String name;
	protected String type;
	protected String groupname;
	protected String team;
	protected String position;
	protected String phone;
	protected String tel;
	protected String email;
	protected String description;
	protected String userstatus;
	protected String bgcolor;
	protected String groups;

	protected Account account;

	public Contact(final Jid jid) {
		this.jid = jid;
	}

	public static Contact fromCursor(final Cursor cursor) {
		Jid jid;
		try {
			jid = Jid.fromString(cursor.getString(cursor.getColumnIndex(JID)));
		} catch (final InvalidJidException e) {
			// A row without a valid address keeps a null jid.
			jid = null;
		}
		final Contact contact = new Contact(jid);
		contact.accountUuid = cursor.getString(cursor.getColumnIndex(ACCOUNT));
		contact.serverName = cursor.getString(cursor.getColumnIndex(SERVERNAME));
		contact.systemName = cursor.getString(cursor.getColumnIndex(SYSTEMNAME));
		contact.pgpKey = cursor.getString(cursor.getColumnIndex(KEYS));
		contact.photoUri = cursor.getString(cursor.getColumnIndex(PHOTOURI));
		contact.options = cursor.getInt(cursor.getColumnIndex(OPTIONS));
		contact.systemAccount = cursor.getString(cursor.getColumnIndex(SYSTEMACCOUNT));
		contact.avatar = cursor.getString(cursor.getColumnIndex(AVATAR));
		contact.lastPresence = cursor.getString(cursor.getColumnIndex(LAST_PRESENCE));
		contact.lastTime = cursor.getLong(cursor.getColumnIndex(LAST_TIME));
		contact.name = cursor.getString(cursor.getColumnIndex(NAME));
		contact.type = cursor.getString(cursor.getColumnIndex(TYPE));
		contact.groupname = cursor.getString(cursor.getColumnIndex(GROUPNAME));
		contact.team = cursor.getString(cursor.getColumnIndex(TEAM));
		contact.position = cursor.getString(cursor.getColumnIndex(POSITION));
		contact.phone = cursor.getString(cursor.getColumnIndex(PHONE));
		contact.tel = cursor.getString(cursor.getColumnIndex(TEL));
		contact.email = cursor.getString(cursor.getColumnIndex(EMAIL));
		contact.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
		contact.userstatus = cursor.getString(cursor.getColumnIndex(USERSTATUS));
		contact.bgcolor = cursor.getString(cursor.getColumnIndex(BGCOLOR));
		contact.groups = cursor.getString(cursor.getColumnIndex(GROUPS));
		return contact;
	}

	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put(ACCOUNT, account != null ? account.getUuid() : accountUuid);
		values.put(SERVERNAME, serverName);
		values.put(SYSTEMNAME, systemName);
		values.put(JID, jid == null ? null : jid.toString());
		values.put(KEYS, pgpKey);
		values.put(PHOTOURI, photoUri);
		values.put(OPTIONS, options);
		values.put(SYSTEMACCOUNT, systemAccount);
		values.put(AVATAR, avatar);
		values.put(LAST_PRESENCE, lastPresence);
		values.put(LAST_TIME, lastTime);
		values.put(NAME, name);
		values.put(TYPE, type);
		values.put(GROUPNAME, groupname);
		values.put(TEAM, team);
		values.put(POSITION, position);
		values.put(PHONE, phone);
		values.put(TEL, tel);
		values.put(EMAIL, email);
		values.put(DESCRIPTION, description);
		values.put(USERSTATUS, userstatus);
		values.put(BGCOLOR, bgcolor);
		values.put(GROUPS, groups);
		return values;
	}

	// Set by the roster that holds this contact.
	void setAccount(final Account account) {
		this.account = account;
		this.accountUuid = account.getUuid();
	}

	public Account getAccount() {
		return account;
	}

	// The company profile of a vCard, under the keys of DatabaseBackend.updateContactInfo
	// (NAME, TYPE, BINVAL, GROUP, TEAM, POSITION, PHONE, TEL, EMAIL, USERSTATUS, BGCOLOR,
	// DESCRIPTION), so that a later whole-row write keeps it.
	public void setProfile(final Map<String, String> info) {
		name = info.get("NAME");
		type = info.get("TYPE");
		avatar = info.get("BINVAL");
		groupname = info.get("GROUP");
		team = info.get("TEAM");
		position = info.get("POSITION");
		phone = info.get("PHONE");
		tel = info.get("TEL");
		email = info.get("EMAIL");
		userstatus = info.get("USERSTATUS");
		bgcolor = info.get("BGCOLOR");
		description = info.get("DESCRIPTION");
	}

	@Override
	public Jid getJid() {
		return jid;
	}

	public boolean getOption(final int option) {
		return (options & (1 << option)) != 0;
	}

	public void setOption(final int option) {
		options |= 1 << option;
	}

	public void resetOption(final int option) {
		options &= ~(1 << option);
	}

	public String getShareableUri() {
		return "xmpp:" + jid.toBareJid().toString();
	}

	// The pgpkey column holds the key id as decimal text; no usable id gives 0.
	public long getPgpKeyId() {
		if (pgpKey == null) {
			return 0;
		}
		try {
			return Long.parseLong(pgpKey.trim());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	// The update* helpers of DatabaseBackend store a missing value as the text "null".
	private static boolean isSet(final String value) {
		return value != null && !value.isEmpty() && !"null".equals(value);
	}

	// The company name, else the name from the phone's address book, else the address's local
	// part, else the whole address.
	@Override
	public String getDisplayName() {
		if (isSet(name)) {
			return name;
		}
		if (isSet(systemName)) {
			return systemName;
		}
		if (jid == null) {
			return "";
		}
		return jid.getLocalpart().isEmpty() ? jid.toString() : jid.getLocalpart();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	// Never null: the roster import splits it at '-'.
	@Override
	public String getPhone() {
		return phone == null ? "" : phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getTel() {
		return tel;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// Base64 image; null, "" or "null" mean none.
	@Override
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(final String avatar) {
		this.avatar = avatar;
	}

	@Override
	public String getUserStatus() {
		return userstatus;
	}

	@Override
	public String getPosition() {
		return position;
	}

	@Override
	public String getTeam() {
		return team;
	}

	@Override
	public String getBgcolor() {
		return bgcolor;
	}

	@Override
	public String getGroup() {
		return groupname;
	}

	public void setGroup(final String groupname) {
		this.groupname = groupname;
	}

	@Override
	public List<Tag> getTags() {
		return new ArrayList<>();
	}

	// Case-insensitive substring match on the name (the display name, so a contact without one
	// is found by its address) or the phone number. An empty needle matches every contact.
	@Override
	public boolean match(final String needle) {
		if (needle == null || needle.isEmpty()) {
			return true;
		}
		final String lower = needle.toLowerCase(Locale.getDefault());
		return getDisplayName().toLowerCase(Locale.getDefault()).contains(lower)
				|| getPhone().contains(lower);
	}

	@Override
	public int compareTo(final ListItem another) {
		return getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}
}
