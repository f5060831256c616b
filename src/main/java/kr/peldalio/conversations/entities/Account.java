/*
 * Maps a row of the accounts table to an object and back: fromCursor rebuilds the address from the
 * username and server columns, and getContentValues writes every column, splitting the address
 * again. Beside the stored columns it holds runtime state that is never written: the connection
 * and its state, a roster made on first use from the stored roster version, a cached self contact
 * and the bookmark list. getStatus combines the disabled option bit with the state the connection
 * sets, and setProfile fills the profile columns from a vcard map.
 */
package kr.peldalio.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.peldalio.conversations.xmpp.XmppConnection;
import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

// Row of table "accounts": the own login and the own profile (the same profile fields as a
// contact).
public class Account extends AbstractEntity {

	/**
	 * Column names of the table; fromCursor reads and getContentValues writes each of them, so a
	 * renamed constant must still match the schema.
	 */
	public static final String UUID = "uuid";
	public static final String USERNAME = "username";
	public static final String SERVER = "server";
	public static final String PASSWORD = "password";
	public static final String ROSTERVERSION = "rosterversion";
	public static final String OPTIONS = "options";
	public static final String AVATAR = "avatar";
	public static final String KEYS = "keys";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String GROUPNAME = "groupname";
	public static final String TEAM = "team";
	public static final String POSITION = "position";
	public static final String PHONE = "phone";
	public static final String TEL = "tel";
	public static final String EMAIL = "email";
	public static final String USERSTATUS = "userstatus";
	public static final String DESCRIPTION = "description";
	public static final String BGCOLOR = "bgcolor";

	// Bit index in the options column: bit 1 (value 2) set means disabled, as
	// DatabaseBackend.hasEnabledAccounts counts. The version-2 upgrade also sets bit 3 (value 8)
	// on every account; nothing reads that bit.
	public static final int OPTION_DISABLED = 1;

	// The connection reports each change to XmppConnectionService.onAccountStatusChanged.
	public enum State {
		DISABLED,
		OFFLINE,
		CONNECTING,
		ONLINE,
		UNAUTHORIZED,
		SERVER_NOT_FOUND,
		REGISTRATION_SUCCESSFUL,
		REGISTRATION_CONFLICT,
		REGISTRATION_FAILED
	}

	/**
	 * Null for a stored row whose address was invalid; getContentValues then writes null username
	 * and server, but getUsername, getServer, getShareableUri and getSelfContact dereference it
	 * unchecked.
	 */
	protected Jid jid;
	protected String password;
	protected String rosterVersion;
	/**
	 * A bitset indexed by bit position, not by value: setOption(OPTION_DISABLED, true) sets value
	 * 2.
	 */
	protected int options = 0;
	protected String avatar;
	/**
	 * Starts as an empty object, so getContentValues writes "{}" rather than null when no keys
	 * were stored.
	 */
	protected JSONObject keys = new JSONObject();
	protected String name;
	protected String type;
	protected String groupname;
	protected String team;
	protected String position;
	protected String phone;
	protected String tel;
	protected String email;
	protected String userstatus;
	protected String description;
	protected String bgcolor;

	// Not stored: the connection and its state, and the in-memory roster and bookmarks.
	private XmppConnection xmppConnection = null;
	/**
	 * Stays OFFLINE for a new or freshly loaded account until the connection reports a state.
	 */
	private State status = State.OFFLINE;
	private Roster roster = null;
	private Contact selfContact = null;
	/**
	 * getBookmarks hands out this list itself, so callers change the account's bookmarks directly.
	 */
	private final List<Bookmark> bookmarks = new ArrayList<>();

	public Account(final Jid jid, final String password) {
		// A new account gets a random uuid and options 0 (enabled), and the "" keys text is
		// skipped, so keys stay empty.
		this(java.util.UUID.randomUUID().toString(), jid, password, 0, null, "");
	}

	private Account(final String uuid, final Jid jid, final String password, final int options,
			final String rosterVersion, final String keys) {
		this.uuid = uuid;
		this.jid = jid;
		this.password = password;
		this.options = options;
		this.rosterVersion = rosterVersion;
		if (keys != null && !keys.isEmpty()) {
			try {
				this.keys = new JSONObject(keys);
			} catch (final JSONException e) {
				// Unreadable keys are dropped; the field keeps its empty object.
			}
		}
	}

	public static Account fromCursor(final Cursor cursor) {
		final String username = cursor.getString(cursor.getColumnIndex(USERNAME));
		final String server = cursor.getString(cursor.getColumnIndex(SERVER));
		Jid jid;
		try {
			jid = Jid.fromString(username == null || username.isEmpty() ? server : username + "@" + server);
		} catch (final InvalidJidException e) {
			// A row that names no valid address leaves the jid null.
			jid = null;
		}
		// The constructor takes the login columns; the profile columns are assigned afterwards
		// straight into the fields.
		final Account account = new Account(cursor.getString(cursor.getColumnIndex(UUID)),
				jid,
				cursor.getString(cursor.getColumnIndex(PASSWORD)),
				cursor.getInt(cursor.getColumnIndex(OPTIONS)),
				cursor.getString(cursor.getColumnIndex(ROSTERVERSION)),
				cursor.getString(cursor.getColumnIndex(KEYS)));
		account.avatar = cursor.getString(cursor.getColumnIndex(AVATAR));
		account.name = cursor.getString(cursor.getColumnIndex(NAME));
		account.type = cursor.getString(cursor.getColumnIndex(TYPE));
		account.groupname = cursor.getString(cursor.getColumnIndex(GROUPNAME));
		account.team = cursor.getString(cursor.getColumnIndex(TEAM));
		account.position = cursor.getString(cursor.getColumnIndex(POSITION));
		account.phone = cursor.getString(cursor.getColumnIndex(PHONE));
		account.tel = cursor.getString(cursor.getColumnIndex(TEL));
		account.email = cursor.getString(cursor.getColumnIndex(EMAIL));
		account.userstatus = cursor.getString(cursor.getColumnIndex(USERSTATUS));
		account.description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
		account.bgcolor = cursor.getString(cursor.getColumnIndex(BGCOLOR));
		return account;
	}

	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put(UUID, uuid);
		values.put(USERNAME, jid == null ? null : jid.getLocalpart());
		values.put(SERVER, jid == null ? null : jid.getDomainpart());
		values.put(PASSWORD, password);
		values.put(ROSTERVERSION, rosterVersion);
		values.put(OPTIONS, options);
		values.put(AVATAR, avatar);
		// Written as JSON text, which the constructor parses back on the next load.
		values.put(KEYS, keys.toString());
		values.put(NAME, name);
		values.put(TYPE, type);
		values.put(GROUPNAME, groupname);
		values.put(TEAM, team);
		values.put(POSITION, position);
		values.put(PHONE, phone);
		values.put(TEL, tel);
		values.put(EMAIL, email);
		values.put(USERSTATUS, userstatus);
		values.put(DESCRIPTION, description);
		values.put(BGCOLOR, bgcolor);
		return values;
	}

	public Jid getJid() {
		return jid;
	}

	public String getUsername() {
		return jid.getLocalpart();
	}

	public String getServer() {
		return jid.getDomainpart();
	}

	public String getPassword() {
		return password;
	}

	// A login again with a stored address takes over the stored account's uuid.
	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getShareableUri() {
		return "xmpp:" + jid.toBareJid().toString();
	}

	public void setOption(final int option, final boolean value) {
		if (value) {
			// For option 1, 1 << 1 is 2, so options 0 becomes 2; clearing it masks with ~2 and
			// leaves the other bits as they were.
			options |= 1 << option;
		} else {
			options &= ~(1 << option);
		}
	}

	// The disabled option wins over the connection state.
	public State getStatus() {
		// With options 2 the result is DISABLED even while the connection reports ONLINE.
		if ((options & (1 << OPTION_DISABLED)) != 0) {
			return State.DISABLED;
		}
		return status;
	}

	public void setStatus(final State status) {
		this.status = status;
	}

	public XmppConnection getXmppConnection() {
		return xmppConnection;
	}

	public void setXmppConnection(final XmppConnection connection) {
		this.xmppConnection = connection;
	}

	public boolean isOnlineAndConnected() {
		// Goes through getStatus, so a disabled account never counts as online whatever its
		// connection state.
		return getStatus() == State.ONLINE;
	}

	public void setRosterVersion(final String version) {
		this.rosterVersion = version;
	}

	public Roster getRoster() {
		// Made once and then reused; a later setRosterVersion changes only the stored column, not
		// the version of a roster already made.
		if (roster == null) {
			// Starts from the stored version, so the next roster request can name it.
			roster = new Roster(this);
			roster.setVersion(rosterVersion);
		}
		return roster;
	}

	// The own profile as a row of the contacts table (ProfileActivity finds the own profile
	// there); it is not in the roster, so the colleagues' lists leave it out.
	public Contact getSelfContact() {
		// Made once from the bare address and cached, so every caller gets the same contact
		// object.
		if (selfContact == null) {
			selfContact = new Contact(jid.toBareJid());
			selfContact.setAccount(this);
		}
		return selfContact;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public boolean hasBookmarkFor(final Jid conferenceJid) {
		for (final Bookmark bookmark : bookmarks) {
			// Compared as bare addresses, so a bookmark and a query that differ only in resource
			// still match.
			if (bookmark.getJid().toBareJid().equals(conferenceJid.toBareJid())) {
				return true;
			}
		}
		return false;
	}

	// The profile fields of a vcard map (keys as in Contact.setProfile) except the photo.
	public void setProfile(final Map<String, String> info) {
		// Every listed field is overwritten, so a key missing from the map sets its field to null;
		// type and avatar are left as they were.
		name = info.get("NAME");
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

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getGroup() {
		return groupname;
	}

	public void setGroup(final String groupname) {
		this.groupname = groupname;
	}

	public String getTeam() {
		return team;
	}

	public String getPosition() {
		return position;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getTel() {
		return tel;
	}

	public String getEmail() {
		return email;
	}

	public String getUserStatus() {
		return userstatus;
	}

	public String getDescription() {
		return description;
	}

	public String getBgcolor() {
		return bgcolor;
	}
}
