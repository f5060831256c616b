package kr.peldalio.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.peldalio.conversations.xmpp.jid.Jid;

// Row of table "messages". Besides the text a message may carry an emoji, a position (gps), a
// pinned notice (noti), a file (fileId, fileType "image"/"video", relativeFilePath, which holds
// the absolute path) and a vote (voteseq). seq numbers the messages of a conversation, and
// readtime counts how many members have read this one; both are stored as numbers because
// DatabaseBackend compares and increments them in SQL.
public class Message extends AbstractEntity {

	public static final String UUID = "uuid";
	public static final String CONVERSATION = "conversationUuid";
	public static final String TIME_SENT = "timeSent";
	public static final String COUNTERPART = "counterpart";
	public static final String TRUE_COUNTERPART = "trueCounterpart";
	public static final String BODY = "body";
	public static final String EMOJI = "emoji";
	public static final String GPS = "gps";
	public static final String NOTI = "noti";
	public static final String FILEID = "fileId";
	public static final String FILETYPE = "fileType";
	public static final String VOTESEQ = "voteseq";
	public static final String SEQ = "seq";
	public static final String TIMEREAD = "timeread";
	public static final String READTIME = "readtime";
	public static final String ENCRYPTION = "encryption";
	public static final String STATUS = "status";
	public static final String TYPE = "type";
	public static final String RELATIVE_FILE_PATH = "relativeFilePath";
	public static final String SERVER_MSG_ID = "serverMsgId";
	public static final String REMOTE_MSG_ID = "remoteMsgId";

	// Statuses below STATUS_SEND are not sent yet; the sent ones are STATUS_SEND and above.
	public static final int STATUS_RECEIVED = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_OFFERED = 2;
	public static final int STATUS_SEND = 3;
	public static final int STATUS_SEND_FAILED = 4;
	public static final int STATUS_SEND_DISPLAYED = 5;

	public static final int ENCRYPTION_NONE = 0;
	public static final int ENCRYPTION_PGP = 1;
	public static final int ENCRYPTION_OTR = 2;
	public static final int ENCRYPTION_DECRYPTED = 3;
	public static final int ENCRYPTION_DECRYPTION_FAILED = 4;

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_STATUS = 2;
	public static final int TYPE_PRIVATE = 3;

	protected String conversationUuid;
	protected long timeSent;
	protected Jid counterpart;
	protected Jid trueCounterpart;
	protected String body;
	protected String emoji;
	protected String gps;
	protected String noti;
	protected String fileId;
	protected String fileType;
	protected String voteSeq;
	protected long seq = 0;
	// When this device's user read the message; 0 = not yet.
	protected long timeRead = 0;
	// How many others have read the message.
	protected int readTime = 0;
	protected int encryption;
	protected int status;
	protected int type;
	protected String relativeFilePath;
	protected String serverMsgId;
	protected String remoteMsgId;

	// Not stored.
	protected Conversation conversation;
	protected Downloadable downloadable = null;

	// The address of a file offered as a link. Files of this app travel with sendImage and are
	// never offered as a link, so url stays null.
	public static class ImageParams {
		public URL url = null;
	}

	public Message(final Conversation conversation, final String body, final int encryption) {
		this(conversation, body, "", "", "", "", null, "", "", 0, 0, encryption);
	}

	// A new outgoing message of the conversation, sent to its address, waiting to be sent.
	// path is the absolute path of an attached file.
	public Message(final Conversation conversation, final String body, final String emoji,
			final String gps, final String noti, final String fileId, final String path,
			final String fileType, final String voteSeq, final int readNum, final long seq,
			final int encryption) {
		this.uuid = java.util.UUID.randomUUID().toString();
		this.conversation = conversation;
		this.conversationUuid = conversation.getUuid();
		this.timeSent = System.currentTimeMillis();
		this.counterpart = conversation.getJid();
		this.body = body;
		this.emoji = emoji;
		this.gps = gps;
		this.noti = noti;
		this.fileId = fileId;
		this.relativeFilePath = path;
		this.fileType = fileType;
		this.voteSeq = voteSeq;
		this.readTime = readNum;
		this.seq = seq;
		this.encryption = encryption;
		this.status = STATUS_WAITING;
		this.type = TYPE_TEXT;
	}

	private Message() {
	}

	public static Message fromCursor(final Cursor cursor) {
		final Message message = new Message();
		message.uuid = cursor.getString(cursor.getColumnIndex(UUID));
		message.conversationUuid = cursor.getString(cursor.getColumnIndex(CONVERSATION));
		message.timeSent = cursor.getLong(cursor.getColumnIndex(TIME_SENT));
		message.counterpart = Jid.fromStringOrNull(cursor.getString(cursor.getColumnIndex(COUNTERPART)));
		message.trueCounterpart = Jid.fromStringOrNull(cursor.getString(cursor.getColumnIndex(TRUE_COUNTERPART)));
		message.body = cursor.getString(cursor.getColumnIndex(BODY));
		message.emoji = cursor.getString(cursor.getColumnIndex(EMOJI));
		message.gps = cursor.getString(cursor.getColumnIndex(GPS));
		message.noti = cursor.getString(cursor.getColumnIndex(NOTI));
		message.fileId = cursor.getString(cursor.getColumnIndex(FILEID));
		message.fileType = cursor.getString(cursor.getColumnIndex(FILETYPE));
		message.voteSeq = cursor.getString(cursor.getColumnIndex(VOTESEQ));
		message.seq = cursor.getLong(cursor.getColumnIndex(SEQ));
		message.timeRead = cursor.getLong(cursor.getColumnIndex(TIMEREAD));
		message.readTime = cursor.getInt(cursor.getColumnIndex(READTIME));
		message.encryption = cursor.getInt(cursor.getColumnIndex(ENCRYPTION));
		message.status = cursor.getInt(cursor.getColumnIndex(STATUS));
		message.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		message.relativeFilePath = cursor.getString(cursor.getColumnIndex(RELATIVE_FILE_PATH));
		message.serverMsgId = cursor.getString(cursor.getColumnIndex(SERVER_MSG_ID));
		message.remoteMsgId = cursor.getString(cursor.getColumnIndex(REMOTE_MSG_ID));
		return message;
	}

	// The one-row marker the chat list shows after the last message the partner has seen.
	public static Message createStatusMessage(final Conversation conversation) {
		final Message message = new Message(conversation, "", ENCRYPTION_NONE);
		message.type = TYPE_STATUS;
		message.status = STATUS_RECEIVED;
		return message;
	}

	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		values.put(UUID, uuid);
		values.put(CONVERSATION, conversationUuid);
		values.put(TIME_SENT, timeSent);
		values.put(COUNTERPART, counterpart == null ? null : counterpart.toString());
		values.put(TRUE_COUNTERPART, trueCounterpart == null ? null : trueCounterpart.toString());
		values.put(BODY, body);
		values.put(EMOJI, emoji);
		values.put(GPS, gps);
		values.put(NOTI, noti);
		values.put(FILEID, fileId);
		values.put(FILETYPE, fileType);
		values.put(VOTESEQ, voteSeq);
		values.put(SEQ, seq);
		values.put(TIMEREAD, timeRead);
		values.put(READTIME, readTime);
		values.put(ENCRYPTION, encryption);
		values.put(STATUS, status);
		values.put(TYPE, type);
		values.put(RELATIVE_FILE_PATH, relativeFilePath);
		values.put(SERVER_MSG_ID, serverMsgId);
		values.put(REMOTE_MSG_ID, remoteMsgId);
		return values;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(final Conversation conversation) {
		this.conversation = conversation;
	}

	public Jid getCounterpart() {
		return counterpart;
	}

	public void setCounterpart(final Jid counterpart) {
		this.counterpart = counterpart;
	}

	// The sender's contact: the partner of a one-to-one chat; in a room the member named by the
	// real address, else by the nickname, which is the member's local part on the account's
	// server. Null without a conversation.
	public Contact getContact() {
		if (conversation == null) {
			return null;
		}
		final Account account = conversation.getAccount();
		if (conversation.getMode() == Conversation.MODE_MULTI && account != null) {
			if (trueCounterpart != null) {
				return account.getRoster().getContact(trueCounterpart);
			}
			if (counterpart != null && !counterpart.isBareJid()) {
				final Jid member = Jid.fromStringOrNull(counterpart.getResourcepart() + "@" + account.getServer());
				if (member != null) {
					return account.getRoster().getContact(member);
				}
			}
		}
		return conversation.getContact();
	}

	public void setTrueCounterpart(final Jid trueCounterpart) {
		this.trueCounterpart = trueCounterpart;
	}

	public String getBody() {
		return body;
	}

	public String getEmoji() {
		return emoji;
	}

	public String getGps() {
		return gps;
	}

	public String getNoti() {
		return noti;
	}

	public String getFileId() {
		return fileId;
	}

	public String getVoteSeq() {
		return voteSeq;
	}

	// Never null; "" for a message without a file.
	public String getFileType() {
		return fileType == null ? "" : fileType;
	}

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public long getTimeSent() {
		return timeSent;
	}

	public void setTimeSent(final long timeSent) {
		this.timeSent = timeSent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public long getTimeRead() {
		return timeRead;
	}

	// A received message not read yet.
	public boolean isUnread() {
		return status == STATUS_RECEIVED && timeRead == 0;
	}

	public String getRemoteMsgId() {
		return remoteMsgId;
	}

	public void setRemoteMsgId(final String remoteMsgId) {
		this.remoteMsgId = remoteMsgId;
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public int getEncryption() {
		return encryption;
	}

	public void setEncryption(final int encryption) {
		this.encryption = encryption;
	}

	public void setReadTime(final int readTime) {
		this.readTime = readTime;
	}

	public long getSeq() {
		return seq;
	}

	// A text that is not a number leaves seq unchanged.
	public void setSeq(final String seq) {
		if (seq == null) {
			return;
		}
		try {
			this.seq = Long.parseLong(seq.trim());
		} catch (final NumberFormatException e) {
			// keep the current value
		}
	}

	public Downloadable getDownloadable() {
		return downloadable;
	}

	public void setDownloadable(final Downloadable downloadable) {
		this.downloadable = downloadable;
	}

	public ImageParams getImageParams() {
		return new ImageParams();
	}

	// A body never holds a file link (see ImageParams).
	public boolean bodyContainsDownloadable() {
		return false;
	}

	public boolean isFileOrImage() {
		return type == TYPE_IMAGE || !getFileType().isEmpty();
	}

	// Messages are never merged into one row: each shows its own read count. So the merged body
	// and time are the message's own.
	public boolean wasMergedIntoPrevious() {
		return false;
	}

	public String getMergedBody() {
		return body;
	}

	public long getMergedTimeSent() {
		return timeSent;
	}

	// The message before this one in its conversation, or null.
	public Message prev() {
		if (conversation == null) {
			return null;
		}
		final List<Message> messages = new ArrayList<>();
		conversation.populateWithMessages(messages);
		final int index = messages.indexOf(this);
		return index > 0 ? messages.get(index - 1) : null;
	}
}
