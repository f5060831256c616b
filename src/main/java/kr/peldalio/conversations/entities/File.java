/*
 * Holds one row of the "file" table, which records a message attachment: its date, message id,
 * conversation id, type, name and sender. fromCursor reads the six columns by name and passes them
 * to the six-argument constructor, and getContentValues writes the same six fields back under the
 * same column constants. Adding or renaming a column therefore means changing the constants, the
 * constructor, fromCursor and getContentValues together.
 */
package kr.peldalio.conversations.entities;

import android.content.ContentValues;
import android.database.Cursor;

import kr.peldalio.conversations.xmpp.jid.Jid;

import org.json.JSONObject;

public class File extends AbstractEntity {
	public static final String	TABLENAME		= "file";
	public static final String	DATE			= "date";				// 파일 생성 날짜
	public static final String	MSGID			= "msgid";				// 메세지 id
	public static final String	CONVERSATIONID	= "conversationid";
	public static final String	TYPE			= "type";				// 파일 타입(메세지 타입 IMAGE,AUDIO 등)
	public static final String	NAME			= "name";				// 파일 이름(객체 경로)
	public static final String	SENDER			= "sender";				// 파일을 보낸 사람 JID

	protected Jid				jid;
	protected String			avatar;
	protected String			password;
	protected int				options			= 0;
	protected JSONObject		keys			= new JSONObject();
	protected boolean			online			= false;
	private String				date			= null;
	private String				msgid			= null;
	private String				conversationid	= null;
	private String				type			= null;
	private String				name			= null;
	private String				sender			= null;

	/**
	 * Sets uuid to "0" and leaves all six column fields null, while the six-argument constructor
	 * leaves uuid at whatever AbstractEntity gives it.
	 */
	public File() {
		this.uuid = "0";

	}

	/**
	 * The parameter order is date, msgid, conversationid, type, name, sender; fromCursor depends
	 * on this order, and swapping two parameters would silently mix up columns because all six are
	 * strings.
	 */
	public File(String pdate, String pmsgid, String pconversationid, String ptype, String pname, String psender) {

		this.date = pdate;
		this.msgid = pmsgid;
		this.conversationid = pconversationid;
		this.type = ptype;
		this.name = pname;
		this.sender = psender;

	}

	/**
	 * Each column is looked up by name, so the cursor's column order does not matter, but all six
	 * columns must be in its projection. getColumnIndex returns -1 for a missing column, and
	 * getString(-1) then fails.
	 */
	public static File fromCursor(Cursor cursor) {
		return new File(cursor.getString(cursor.getColumnIndex(File.DATE)), cursor.getString(cursor.getColumnIndex(File.MSGID)), cursor.getString(cursor.getColumnIndex(File.CONVERSATIONID)), cursor.getString(cursor.getColumnIndex(File.TYPE)), cursor.getString(cursor.getColumnIndex(File.NAME)), cursor.getString(cursor.getColumnIndex(File.SENDER)));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getConversationid() {
		return conversationid;
	}

	public void setConversationid(String conversationid) {
		this.conversationid = conversationid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	@Override
	public ContentValues getContentValues() {
		// uuid is never put, so the values hold only the six columns. A null field is stored as
		// SQL NULL rather than being left out.
		ContentValues values = new ContentValues();
		values.put(DATE, date);
		values.put(MSGID, msgid);
		values.put(CONVERSATIONID, conversationid);
		values.put(TYPE, type);
		values.put(NAME, name);
		values.put(SENDER, sender);

		return values;
	}
}
