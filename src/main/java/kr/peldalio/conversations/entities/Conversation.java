package kr.peldalio.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

import net.java.otr4j.session.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.xmpp.jid.InvalidJidException;
import kr.peldalio.conversations.xmpp.jid.Jid;

// Row of table "conversations": a one-to-one chat or a room, with its messages in memory.
// For a room, contactUuid holds the member addresses joined by '|'. DatabaseBackend also writes
// name, contactUuid and customname with its own SQL, and updateConversation writes every column
// of getContentValues, so this object must hold the current values before it is updated.
public class Conversation extends AbstractEntity {

	public static final String UUID = "uuid";
	public static final String NAME = "name";
	public static final String CONTACT = "contactUuid";
	public static final String ACCOUNT = "accountUuid";
	public static final String CONTACTJID = "contactJid";
	public static final String CREATED = "created";
	public static final String STATUS = "status";
	public static final String MODE = "mode";
	public static final String BEFOREREADTIME = "beforereadtime";
	public static final String CUSTOMNAME = "customname";
	public static final String ATTRIBUTES = "attributes";

	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	// DatabaseBackend.getConversationCount counts status 0.
	public static final int STATUS_AVAILABLE = 0;
	public static final int STATUS_ARCHIVED = 1;

	// Keys inside the attributes column (a JSON object).
	private static final String ATTRIBUTE_NEXT_ENCRYPTION = "next_encryption";
	private static final String ATTRIBUTE_NEXT_MESSAGE = "next_message";
	private static final String ATTRIBUTE_MUTED_TILL = "muted_till";

	// In memory, the newest messages kept after trim().
	private static final int TRIM_TO = 50;

	private String name;
	private String contactUuid;
	private String accountUuid;
	private Jid contactJid;
	private long created;
	private int status;
	private int mode;
	private long beforeReadTime = 0;
	private String customName;
	private JSONObject attributes = new JSONObject();

	// Not stored. No screen starts an OTR session, so otrSession stays null.
	private Account account;
	private Jid nextCounterpart;
	private Session otrSession = null;
	private final MucOptions mucOptions = new MucOptions();
	private final List<Message> messages = new ArrayList<>();

	public Conversation(final String name, final Account account, final Jid contactJid,
			final int mode) {
		this(java.util.UUID.randomUUID().toString(), name, null, account.getUuid(), contactJid,
				System.currentTimeMillis(), STATUS_AVAILABLE, mode, 0, null, "");
		this.account = account;
	}

	private Conversation(final String uuid, final String name, final String contactUuid,
			final String accountUuid, final Jid contactJid, final long created, final int status,
			final int mode, final long beforeReadTime, final String customName,
			final String attributes) {
		this.uuid = uuid;
		this.name = name;
		this.contactUuid = contactUuid;
		this.accountUuid = accountUuid;
		this.contactJid = contactJid;
		this.created = created;
		this.status = status;
		this.mode = mode;
		this.beforeReadTime = beforeReadTime;
		this.customName = customName;
		if (attributes != null && !attributes.isEmpty()) {
			try {
				this.attributes = new JSONObject(attributes);
			} catch (final JSONException e) {
				// Unreadable attributes are dropped; the field keeps its empty object.
			}
		}
	}

	public static Conversation fromCursor(final Cursor cursor) {
		Jid jid;
		try {
			jid = Jid.fromString(cursor.getString(cursor.getColumnIndex(CONTACTJID)));
		} catch (final InvalidJidException e) {
			// A row without a valid address keeps a null jid.
			jid = null;
		}
		return new Conversation(cursor.getString(cursor.getColumnIndex(UUID)),
				cursor.getString(cursor.getColumnIndex(NAME)),
				cursor.getString(cursor.getColumnIndex(CONTACT)),
				cursor.getString(cursor.getColumnIndex(ACCOUNT)),
				jid,
				cursor.getLong(cursor.getColumnIndex(CREATED)),
				cursor.getInt(cursor.getColumnIndex(STATUS)),
				cursor.getInt(cursor.getColumnIndex(MODE)),
				cursor.getLong(cursor.getColumnIndex(BEFOREREADTIME)),
				cursor.getString(cursor.getColumnIndex(CUSTOMNAME)),
				cursor.getString(cursor.getColumnIndex(ATTRIBUTES)));
	}

	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put(UUID, uuid);
		values.put(NAME, name);
		values.put(CONTACT, contactUuid);
		values.put(ACCOUNT, accountUuid);
		values.put(CONTACTJID, contactJid == null ? null : contactJid.toString());
		values.put(CREATED, created);
		values.put(STATUS, status);
		values.put(MODE, mode);
		values.put(BEFOREREADTIME, beforeReadTime);
		values.put(CUSTOMNAME, customName);
		values.put(ATTRIBUTES, attributes.toString());
		return values;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getContactUuid() {
		return contactUuid;
	}

	public void setContactUuid(final String contactUuid) {
		this.contactUuid = contactUuid;
	}

	public String getAccountUuid() {
		return accountUuid;
	}

	public Account getAccount() {
		return account;
	}

	// For a conversation read by fromCursor: the account its accountUuid names.
	public void setAccount(final Account account) {
		this.account = account;
		this.accountUuid = account.getUuid();
	}

	public MucOptions getMucOptions() {
		return mucOptions;
	}

	public Session getOtrSession() {
		return otrSession;
	}

	public boolean hasValidOtrSession() {
		return otrSession != null;
	}

	// The partner's address, or the room's address for a room.
	public Jid getJid() {
		return contactJid;
	}

	public Jid getContactJid() {
		return contactJid;
	}

	// The roster contact for the address, also for a room. Without an account (a conversation
	// read by fromCursor) it is a new contact that holds only the address.
	public Contact getContact() {
		if (account == null) {
			return new Contact(contactJid);
		}
		return account.getRoster().getContact(contactJid);
	}

	public int getMode() {
		return mode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}

	// force asks for encryption; while only ENCRYPTION_NONE can be chosen it changes nothing.
	public int getNextEncryption(final boolean force) {
		return attributes.optInt(ATTRIBUTE_NEXT_ENCRYPTION, Message.ENCRYPTION_NONE);
	}

	public void setNextEncryption(final int encryption) {
		setAttribute(ATTRIBUTE_NEXT_ENCRYPTION, encryption);
	}

	// In a room: the member the next message goes to privately, or null for the whole room.
	public Jid getNextCounterpart() {
		return nextCounterpart;
	}

	public void setNextCounterpart(final Jid counterpart) {
		this.nextCounterpart = counterpart;
	}

	// The unsent text of the input field; "" when there is none.
	public String getNextMessage() {
		return attributes.optString(ATTRIBUTE_NEXT_MESSAGE, "");
	}

	public void setNextMessage(final String message) {
		setAttribute(ATTRIBUTE_NEXT_MESSAGE, message);
	}

	public void setMutedTill(final long mutedTill) {
		setAttribute(ATTRIBUTE_MUTED_TILL, mutedTill);
	}

	private void setAttribute(final String key, final Object value) {
		try {
			attributes.put(key, value);
		} catch (final JSONException e) {
			// Only thrown for non-finite numbers, which these keys never get.
		}
	}

	// Adds messages (oldest first) at the index, e.g. older ones read from the database at 0.
	public void addAll(final int index, final List<Message> list) {
		synchronized (messages) {
			messages.addAll(index, list);
		}
	}

	// Adds one message in the order of the time it was sent: after every message that is not
	// newer, so a message delivered late (with its delay stamp) goes to its place.
	public void add(final Message message) {
		synchronized (messages) {
			int index = messages.size();
			while (index > 0 && messages.get(index - 1).getTimeSent() > message.getTimeSent()) {
				index--;
			}
			messages.add(index, message);
		}
	}

	public Message findMessage(final String uuid) {
		synchronized (messages) {
			for (final Message message : messages) {
				if (message.getUuid().equals(uuid)) {
					return message;
				}
			}
		}
		return null;
	}

	// Marks the received messages not read yet as read now, and returns them.
	public List<Message> markRead() {
		final List<Message> read = new ArrayList<>();
		synchronized (messages) {
			for (final Message message : messages) {
				if (message.isUnread()) {
					message.timeRead = System.currentTimeMillis();
					read.add(message);
				}
			}
		}
		return read;
	}

	// Replaces the list's content with this conversation's messages, oldest first.
	public void populateWithMessages(final List<Message> list) {
		synchronized (messages) {
			list.clear();
			list.addAll(messages);
		}
	}

	// The newest message. An empty conversation gives a message with an empty body, so callers
	// can read its body.
	public Message getLatestMessage() {
		synchronized (messages) {
			if (messages.isEmpty()) {
				final Message message = new Message(this, "", Message.ENCRYPTION_NONE);
				message.timeSent = created;
				return message;
			}
			return messages.get(messages.size() - 1);
		}
	}

	public Message findMessageWithFileAndUuid(final String uuid) {
		synchronized (messages) {
			for (final Message message : messages) {
				if (message.getUuid().equals(uuid) && message.isFileOrImage()) {
					return message;
				}
			}
		}
		return null;
	}

	// Read when no received message is still unread.
	public boolean isRead() {
		synchronized (messages) {
			for (final Message message : messages) {
				if (message.isUnread()) {
					return false;
				}
			}
		}
		return true;
	}

	// Keeps only the newest messages in memory; the others stay in the database.
	public void trim() {
		synchronized (messages) {
			if (messages.size() > TRIM_TO) {
				messages.subList(0, messages.size() - TRIM_TO).clear();
			}
		}
	}

	public void clearMessages() {
		synchronized (messages) {
			messages.clear();
		}
	}
}
