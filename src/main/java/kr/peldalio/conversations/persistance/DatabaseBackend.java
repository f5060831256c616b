/*
 * Keeps the chat app's accounts, contacts, conversations, messages, file entries and votes in one
 * SQLite database, and moves them between rows and entity objects. Callers share one helper from
 * getInstance. Every write in this class goes through the overridden getWritableDatabase, which
 * turns on foreign-key enforcement, so deleting an account or conversation cascades to the rows
 * that depend on it. Entities supply their own ContentValues for inserts and updates and rebuild
 * themselves from a Cursor with fromCursor. Message order and read counts rest on the seq and
 * readtime columns: updateMessageCounting takes the next seq from getLastCounting,
 * updateMessageReadNum raises readtime over a range of seq, and updateMessage copies the stored
 * readtime into the message before saving it.
 */
package kr.peldalio.conversations.persistance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.File;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.entities.Roster;
import kr.peldalio.conversations.entities.Vote;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.xmpp.jid.Jid;

/**
 * Owns the schema through onCreate and onUpgrade, and offers table-specific read and write helpers
 * on top of the shared connection.
 */
public class DatabaseBackend extends SQLiteOpenHelper {

	/**
	 * Taken from the runtime class's simple name and used as the log tag in createMessage.
	 */
	private final String TAG = getClass().getSimpleName();

	private static final String DATABASE_NAME = "history";
	/**
	 * onUpgrade runs one block for each version step between the old and new number. Raising this
	 * value needs a matching block there and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Used by both onCreate and the version-5 rebuild in onUpgrade, so a column added here appears
	 * in fresh and rebuilt tables alike. UNIQUE(accountUuid, jid) ON CONFLICT REPLACE turns an
	 * insert for an existing account and jid pair into a replacement of that row, which
	 * createContact and writeRoster depend on to act as upserts.
	 */
	private static String CREATE_CONTATCS_STATEMENT = "create table contacts("
			+ "accountUuid TEXT, servername TEXT, systemname TEXT,jid TEXT,pgpkey TEXT,photouri TEXT,"
			+ "options NUMBER,systemaccount NUMBER, avatar TEXT, last_presence TEXT, last_time NUMBER, "
			+ "name TEXT, type TEXT, groupname TEXT, team TEXT, position TEXT, phone TEXT, tel TEXT, "
			+ "email TEXT, description TEXT, userstatus TEXT, bgcolor TEXT, groups TEXT, "
			+ " FOREIGN KEY(accountUuid) REFERENCES accounts(uuid) ON DELETE CASCADE, "
			+ "UNIQUE(accountUuid, jid) ON CONFLICT REPLACE);";

	/**
	 * Private so that instances come only from getInstance.
	 */
	private DatabaseBackend(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Enables foreign-key enforcement on the connection that builds the schema. Later writes
		// enable it again through getWritableDatabase.
		db.execSQL("PRAGMA foreign_keys=ON;");
		// Parent table for contacts and conversations. Deleting a row here cascades to both.
		db.execSQL("create table accounts("
				+ "uuid TEXT PRIMARY KEY,"
				+ "username TEXT,server TEXT,"
				+ "password TEXT,rosterversion TEXT,"
				+ "options NUMBER, avatar TEXT, keys TEXT, name TEXT,type TEXT,groupname TEXT,team TEXT,position TEXT,phone TEXT,tel TEXT,email TEXT,"
				+ "userstatus TEXT,description TEXT,bgcolor TEXT)");

		// Column order matters in a table built here: getRoomMembers reads contactUuid as index 2
		// and getCustomName reads customname as index 9, so inserting a column ahead of them
		// shifts those reads.
		db.execSQL("create table conversations (uuid TEXT PRIMARY KEY, name TEXT, "
				+ "contactUuid TEXT, accountUuid TEXT, contactJid TEXT, created NUMBER, "
				+ "status NUMBER, mode NUMBER, beforereadtime NUMBER, customname TEXT, "
				+ "attributes TEXT, "
				+ "FOREIGN KEY(accountUuid) REFERENCES accounts(uuid) ON DELETE CASCADE);");

		// getLastCounting reads seq at index 12 and getMessageReadNum reads readtime at index 14,
		// so the columns before them must keep their order. Deleting a conversation cascades to
		// its messages, and from there to file rows that reference them by msgid.
		db.execSQL("create table messages( "
				+ "uuid TEXT PRIMARY KEY, conversationUuid TEXT, timeSent NUMBER, "
				+ "counterpart TEXT, trueCounterpart TEXT,body TEXT, emoji TEXT, gps TEXT, noti TEXT, "
				+ "fileId TEXT, fileType TEXT, voteseq TEXT, "
				+ "seq NUMBER, timeread NUMBER, readtime NUMBER, encryption NUMBER, "
				+ "status NUMBER,type NUMBER, relativeFilePath TEXT, "
				+ "serverMsgId TEXT, remoteMsgId TEXT, "
				+ "FOREIGN KEY(conversationUuid) REFERENCES conversations(uuid) ON DELETE CASCADE);");

		// 파일 목록 테이블
		db.execSQL("create table file( "
				+ "date NUMBER PRIMARY KEY, "
				+ "msgid TEXT, conversationid TEXT, "
				+ "type TEXT, name TEXT, sender TEXT, "
				+ "FOREIGN KEY(msgid) REFERENCES messages(uuid) ON DELETE CASCADE);");

		// 투표 테이블
		db.execSQL("create table vote( "
				+ "voteseq NUMBER PRIMARY KEY, "
				+ "conversationUuid TEXT, "
				+ "voteendtime TEXT, "
				+ "votecheck TEXT, "
				+ "voteowner TEXT, "
				+ "votemulti TEXT, "
				+ "voteadd TEXT, "
				+ "votecnt TEXT, "
				+ "votetitle TEXT, "
				+ "FOREIGN KEY(conversationUuid) REFERENCES conversations(uuid) ON DELETE CASCADE);");

		// Created last because its foreign key refers to accounts.
		db.execSQL(CREATE_CONTATCS_STATEMENT);

	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Each block runs when the old version is below its step and the new version is at or
		// above it. An upgrade from 4 to 13 therefore runs every block from 5 onward, in order.
		if (oldVersion < 2 && newVersion >= 2) {
			// Sets bit 3 on every existing account, so options 2 becomes 10.
			db.execSQL("update accounts set options = options | 8");
		}

		if (oldVersion < 3 && newVersion >= 3) {
			db.execSQL("ALTER TABLE messages ADD COLUMN type NUMBER");
		}

		// The contacts table is rebuilt empty, and the stored roster version is cleared along with
		// the rows it described. It is rebuilt with every later column, so the later steps add
		// contacts columns only to a table that was not rebuilt here.
		if (oldVersion < 5 && newVersion >= 5) {
			db.execSQL("DROP TABLE contacts");
			db.execSQL(CREATE_CONTATCS_STATEMENT);
			db.execSQL("UPDATE accounts SET rosterversion = NULL");
		}
		if (oldVersion < 6 && newVersion >= 6) {
			db.execSQL("ALTER TABLE messages ADD COLUMN trueCounterpart TEXT");
		}
		if (oldVersion < 7 && newVersion >= 7) {
			db.execSQL("ALTER TABLE messages ADD COLUMN remoteMsgId TEXT");
			if (oldVersion >= 5) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN avatar TEXT");
			}
			db.execSQL("ALTER TABLE accounts ADD COLUMN avatar TEXT");
		}
		if (oldVersion < 8 && newVersion >= 8) {
			db.execSQL("ALTER TABLE conversations ADD COLUMN attributes TEXT");
		}
		if (oldVersion < 9 && newVersion >= 9) {
			if (oldVersion >= 5) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN last_time NUMBER");
				db.execSQL("ALTER TABLE contacts ADD COLUMN last_presence TEXT");
			}
		}
		if (oldVersion < 10 && newVersion >= 10) {
			db.execSQL("ALTER TABLE messages ADD COLUMN relativeFilePath TEXT");
		}
		if (oldVersion < 11 && newVersion >= 11) {
			if (oldVersion >= 5) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN groups TEXT");
			}
			// Empties contacts and clears each account's roster version in the same step, so no
			// account keeps a version for rows it no longer has. The same pair runs again at step
			// 13.
			db.execSQL("delete from contacts");
			db.execSQL("update accounts set rosterversion = NULL");
		}
		if (oldVersion < 12 && newVersion >= 12) {
			db.execSQL("ALTER TABLE messages ADD COLUMN serverMsgId TEXT");
		}
		if (oldVersion < 13 && newVersion >= 13) {
			db.execSQL("delete from contacts");
			db.execSQL("update accounts set rosterversion = NULL");
		}

	}

	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static DatabaseBackend instance = null;

	/**
	 * Synchronized so concurrent first calls create a single helper. Only the context from the
	 * first call is used, and later context arguments are ignored.
	 */
	public static synchronized DatabaseBackend getInstance(final Context context) {
		if (instance == null) {
			instance = new DatabaseBackend(context);
		}
		return instance;
	}

	/**
	 * Conversation To Database
	 *
	 * @param conversation - conversation data
	 */
	public void createConversation(final Conversation conversation) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 instead of throwing when the row breaks a constraint
		// such as a duplicate uuid, and that result is dropped here.
		db.insert("conversations", null, conversation.getContentValues());
	}

	/**
	 * Message To Database
	 */
	public void createMessage(final Message message) {
		Log.d(TAG, "createMessage====" + message.toString());
		final SQLiteDatabase db = this.getWritableDatabase();
		// Writes seq as whatever the message's ContentValues hold. updateMessageCounting assigns
		// the real value afterwards.
		db.insert("messages", null, message.getContentValues());
	}

	// 파일 목록
	public void createFile(final File file) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.insert("file", null, file.getContentValues());
	}

	public void createVote(final Vote vote) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.insert("vote", null, vote.getContentValues());
	}

	public void deleteVote(final Vote vote) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Matches on the numeric voteseq converted to text.
		final String[] args = {vote.getVoteSeq().toString()};
		db.delete("vote", "voteseq=?", args);
	}

	/**
	 * User Info To Database
	 */
	public void createAccount(final Account account) {
		// Keeps the accounts table in one-account form. With no rows it inserts; otherwise the
		// update has no where clause and rewrites every existing row with this account's values.
		List<Account> list = getAccounts();
		final SQLiteDatabase db = this.getWritableDatabase();
		if (list.size() < 1) {
			db.insert("accounts", null, account.getContentValues());
		} else {
			db.update("accounts", account.getContentValues(), null, null);
		}
	}

	/**
	 * Insert Contact
	 */
	public void createContact(final Contact contact) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Because of the UNIQUE ... ON CONFLICT REPLACE rule, a contact already stored for the
		// same account and jid is replaced, not rejected.
		db.insert("contacts", null, contact.getContentValues());
	}

	public void deleteContact(final Contact contact) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Matches on jid alone, so the contact is removed under every account that has it.
		final String[] args = {contact.getJid().toString()};
		db.delete("contacts", "jid=?", args);
	}

	public int getConversationCount() {
		final SQLiteDatabase db = this.getReadableDatabase();
		// count() returns one row even on an empty table, so moveToFirst succeeds and the result
		// is 0, not an error.
		final Cursor cursor = db.rawQuery("select count(uuid) as count from conversations where status=0", null);
		cursor.moveToFirst();
		final int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Conversation 리스트 조회
	 */
	public CopyOnWriteArrayList<Conversation> getConversations(final int status) {
		// CopyOnWriteArrayList lets callers iterate over the result while others add to it.
		// Conversations come newest first by created.
		final CopyOnWriteArrayList<Conversation> list = new CopyOnWriteArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = {Integer.toString(status)};
		final Cursor cursor = db.rawQuery("select * from conversations where status = ? order by created desc", selectionArgs);
		while (cursor.moveToNext()) {
			list.add(Conversation.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public List<Message> getNotiMessages(final String uuid) {
		List<Message> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT * FROM messages WHERE uuid LIKE ?" +
				" ORDER BY uuid DESC";
		// Wraps the value in % on both sides, so any uuid containing the argument matches. A % or
		// _ inside the argument also acts as a wildcard.
		final Cursor cursor = db.rawQuery(sql, new String[]{"%" + uuid + "%"});
		int cnt = 0;
		while (cursor.moveToNext()) {
			list.add(Message.fromCursor(cursor));
			cnt += 1;
		}
		cursor.close();
		return list;
	}

	// 대화내용 삭제.
	public void deleteImageAndMessage(final String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] args = {path};
		// Removes every message whose relativeFilePath equals the path exactly. Only database rows
		// are touched here.
		db.delete("messages", "relativeFilePath=?", args);
	}

	public ArrayList<Message> getMessages(final Conversation conversation, final int limit) {
		// -1 is the sentinel the three-argument overload reads as no time bound.
		return getMessages(conversation, limit, -1);
	}

	public ArrayList<Message> getMessages(final Conversation conversation) {
		final ArrayList<Message> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = { conversation.getUuid()};
		// Sorts newest first, then the loop walks from the last row to the first, so the returned
		// list runs oldest to newest.
		final Cursor cursor = db.query("messages", null, "conversationUuid=?",
				selectionArgs, null, null, "timeSent DESC");
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				final Message message = Message.fromCursor(cursor);
				message.setConversation(conversation);
				list.add(message);
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

	public ArrayList<Message> getMessages(final Conversation conversation, final int limit, final long timestamp) {
		final ArrayList<Message> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		// With timestamp -1 the newest limit messages are taken. Otherwise only messages sent
		// strictly before the timestamp are taken; with limit 20 and timestamp T, these are the 20
		// latest messages before T.
		if (timestamp == -1) {
			final String[] selectionArgs = { conversation.getUuid()};
			cursor = db.query("messages", null, "conversationUuid=?",
					selectionArgs, null, null, "timeSent DESC", String.valueOf(limit));
		} else {
			final String[] selectionArgs = {conversation.getUuid(), Long.toString(timestamp)};
			cursor = db.query("messages", null, "conversationUuid=? and timeSent<?",
					selectionArgs, null, null, "timeSent DESC", String.valueOf(limit));
		}
		// Walking the cursor backwards reverses the DESC order, so the page comes back oldest to
		// newest with its conversation attached.
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				final Message message = Message.fromCursor(cursor);
				message.setConversation(conversation);
				list.add(message);
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

	public List<Message> getMessageMail(final String conversationUuid) {
		List<Message> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT * FROM messages WHERE conversationUuid LIKE ?" +
				" ORDER BY uuid DESC";
		// Substring match on conversationUuid, the same way as getNotiMessages.
		final Cursor cursor = db.rawQuery(sql, new String[]{"%" + conversationUuid + "%"});
		int cnt = 0;
		while (cursor.moveToNext()) {
			list.add(Message.fromCursor(cursor));
			cnt += 1;
		}
		cursor.close();
		return list;
	}

	public Conversation findConversation(final Account account, final Jid contactJid) {
		Conversation conversation = null;
		final SQLiteDatabase db = this.getReadableDatabase();
		// Matches the bare jid exactly or any full jid made from it plus a resource. For
		// room@host, this matches both room@host and room@host/nick.
		final String[] selectionArgs = {
				account.getUuid(),
				contactJid.toBareJid().toString() + "/%",
				contactJid.toBareJid().toString()
		};
		final Cursor cursor = db.query("conversations", null,
				"accountUuid=? AND (contactJid like ? OR contactJid=?)", selectionArgs, null, null, null);
		// With several matches, the first row the query returns is used. The query has no ORDER
		// BY, so that row is not chosen by any column.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			conversation = Conversation.fromCursor(cursor);
		}
		cursor.close();
		return conversation;
	}

	public void updateConversation(final Conversation conversation) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = { conversation.getUuid() };
		// Replaces every column supplied by the conversation's ContentValues on the row with the
		// same uuid.
		db.update("conversations", conversation.getContentValues(),
				"uuid=?", args);
	}

	public void updateLeaveConversation(final Conversation conversation) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {conversation.getUuid()};
		// Changes only name and contactUuid. String.valueOf stores a null name or member list as
		// the text "null".
		db.execSQL("UPDATE conversations SET name=? , contactUuid=? WHERE uuid=?;",
				new Object[]{String.valueOf(conversation.getName()),
						String.valueOf(conversation.getContactUuid()),
						String.valueOf(conversation.getUuid())});
	}

	/**
	 * 계정 목록 조회
	 */
	public List<Account> getAccounts() {
		final List<Account> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		// Returns the rows in table order, with no sorting.
		final Cursor cursor = db.query("accounts", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(Account.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * 모든 연락처 리스트 조회
	 */
	public List<Contact> getContacts() {
		final List<Contact> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		// Sorted by name ascending.
		final Cursor cursor = db.query("contacts", null, null, null, null, null, "name");
		int cnt = 0;
		while (cursor.moveToNext()) {
			list.add(Contact.fromCursor(cursor));
			cnt += 1;
		}
		cursor.close();

		return list;
	}


	// 투표리스트
	public List<Vote> getVote(final String conversationUuid) {
		List<Vote> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		// Substring match on conversationUuid, ordered by it descending.
		String sql = "SELECT * FROM vote WHERE conversationUuid LIKE ?" +
				" ORDER BY conversationUuid DESC";
		final Cursor cursor = db.rawQuery(sql, new String[]{"%" + conversationUuid + "%"});
		int cnt = 0;
		while (cursor.moveToNext()) {
			list.add(Vote.fromCursor(cursor));
			cnt += 1;
		}
		cursor.close();
		return list;
	}

	public List<Vote> getVoteSeq(final String seq) {
		List<Vote> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		// LIKE compares voteseq as text, so a seq of 1 also matches 10, 21 and 112.
		String sql = "SELECT * FROM vote WHERE voteseq LIKE ?" +
				" ORDER BY voteseq DESC";
		final Cursor cursor = db.rawQuery(sql, new String[]{"%" + seq + "%"});
		int cnt = 0;
		while (cursor.moveToNext()) {
			list.add(Vote.fromCursor(cursor));
			cnt += 1;
		}
		cursor.close();
		return list;
	}

	public void setVoteComplete(final String seq) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Marks a single vote by exact voteseq, setting votecheck to 'Y'.
		db.execSQL("UPDATE vote SET votecheck='Y' WHERE voteseq = ?;", new Object[]{String.valueOf(seq)});
	}

	/**
	 * 계정 정보 변경
	 */
	public void updateAccount(final Account account) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {account.getUuid()};
		// Matches on uuid. writeRoster uses this to persist the new roster version.
		db.update("accounts", account.getContentValues(), "uuid=?", args);
	}

	public void updateUserInfoAccount(final HashMap<String, String> userinfo, final Account account) {
		this.getWritableDatabase();
	}

	/**
	 * 연락처 정보 변경
	 */
	public void updateContact(final Contact contact) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {contact.getJid().toString()};
		// Matches contacts on jid alone, across all accounts.
		db.update("contacts", contact.getContentValues(), "jid=?", args);
	}

	/**
	 * The jid argument is compared with contacts.jid.
	 */
	public void updateUserStatus(final String jid, final String status){
		// String.valueOf turns a null status or jid into the text "null" before binding, and the
		// same applies in the update methods below.
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE contacts SET userstatus=? WHERE jid = ?;",
				new Object[]{String.valueOf(status), String.valueOf(jid)});
	}

	public void updateDescription(final String jid, final String description){
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE contacts SET description=? WHERE jid = ?;",
				new Object[]{String.valueOf(description), String.valueOf(jid)});
	}

	public void updateBgColor(final String jid, final String bgcolor){
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE contacts SET bgcolor=? WHERE jid = ?;",
				new Object[]{String.valueOf(bgcolor), String.valueOf(jid)});
	}

	public void updateProfilePhoto(final String jid, final String binval, final String type){
		final SQLiteDatabase db = this.getWritableDatabase();
		// The binval argument is stored in the avatar column, and type in type.
		db.execSQL("UPDATE contacts SET type=?, avatar=? WHERE jid = ?;",
				new Object[]{String.valueOf(type), String.valueOf(binval), String.valueOf(jid)});
	}

	// 프로필정보 업데이트.
	public void updateProfile(final HashMap<String, String> userinfo, final String jid){
		// Reads the USERSTATUS, BGCOLOR and DESCRIPTION keys. A missing key gives null, which is
		// stored as the text "null".
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE contacts SET "
				+ "userstatus=?, "
				+ "bgcolor=?, "
				+ "description=? "
				+ "WHERE jid = ?;",
				new Object[]{String.valueOf(userinfo.get("USERSTATUS")),
						String.valueOf(userinfo.get("BGCOLOR")),
						String.valueOf(userinfo.get("DESCRIPTION")),
						String.valueOf(jid)});

	}

	// 인원정보 업데이트.
	public void updateContactInfo(final List<HashMap<String, String>> userinfo) {
		// Runs one UPDATE per map, matched on its JID entry. BINVAL is written to avatar and GROUP
		// to groupname. Each statement commits on its own, so a failure partway leaves the earlier
		// contacts updated.
		final SQLiteDatabase db = this.getWritableDatabase();
		for( int i = 0; i < userinfo.size(); i++) {
			db.execSQL("UPDATE contacts SET "
					+ "name=?, "
					+ "type=?, "
					+ "avatar=?, "
					+ "groupname=?, "
					+ "team=?, "
					+ "position=?, "
					+ "phone=?, "
					+ "tel=?, "
					+ "email=?, "
					+ "userstatus=?, "
					+ "bgcolor=?, "
					+ "description=? "
					+ "WHERE jid=?;",
					new Object[]{String.valueOf(userinfo.get(i).get("NAME")),
							String.valueOf(userinfo.get(i).get("TYPE")),
							String.valueOf(userinfo.get(i).get("BINVAL")),
							String.valueOf(userinfo.get(i).get("GROUP")),
							String.valueOf(userinfo.get(i).get("TEAM")),
							String.valueOf(userinfo.get(i).get("POSITION")),
							String.valueOf(userinfo.get(i).get("PHONE")),
							String.valueOf(userinfo.get(i).get("TEL")),
							String.valueOf(userinfo.get(i).get("EMAIL")),
							String.valueOf(userinfo.get(i).get("USERSTATUS")),
							String.valueOf(userinfo.get(i).get("BGCOLOR")),
							String.valueOf(userinfo.get(i).get("DESCRIPTION")),
							String.valueOf(userinfo.get(i).get("JID"))});
		}
	}

	public void deleteAccount(final Account account) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {account.getUuid()};
		// Since foreign keys are enabled, this cascades to the account's contacts and
		// conversations, then to their messages and votes, then to file rows.
		db.delete("accounts", "uuid=?", args);
	}

	public void deleteAccountAll() {
		final SQLiteDatabase db = this.getWritableDatabase();
		// No where clause, so every account goes, with the same cascades as deleteAccount.
		db.delete("accounts", null, null);
	}

	public boolean hasEnabledAccounts() {
		final SQLiteDatabase db = this.getReadableDatabase();
		// Counts accounts whose options bit 1 (value 2) is clear. options 8 counts, while options
		// 10 does not.
		final Cursor cursor = db.rawQuery("select count(uuid)  from accounts"
				+ " where not options & (1 <<1)", null);
		// Starts as true, so if opening the database throws SQLiteCantOpenDatabaseException the
		// method still reports true.
		boolean hasEnabledAccounts = true;
		try {
			cursor.moveToFirst();
			hasEnabledAccounts = cursor.getInt(0) > 0;
			cursor.close();
		} catch (final SQLiteCantOpenDatabaseException e) {
			// 열 수 없으면 활성 계정이 있는 것으로 간주
		}
		return hasEnabledAccounts;
	}

	/**
	 * Database WRITE 시 FK 부여
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		final SQLiteDatabase db = super.getWritableDatabase();
		db.execSQL("PRAGMA foreign_keys=ON;");
		return db;
	}

	public void updateMessage(final Message message) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {message.getUuid()};

		// 메세지별 읽음 카운트 업데이트
		message.setReadTime(getMessageReadNum(message.getUuid()));

		db.update("messages", message.getContentValues(), "uuid=?", args);
	}

	/**
	 * 연락처 리스트 읽기
	 */
	public void readRoster(final Roster roster) {
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] args = {roster.getAccount().getUuid()};
		// Loads only the contacts of the roster's account and hands each one to initContact.
		final Cursor cursor = db.query("contacts", null, "accountUuid=?", args, null, null, null);
		while (cursor.moveToNext()) {
			roster.initContact(Contact.fromCursor(cursor));
		}
		cursor.close();
	}

	// 연락처 목록 저장하기.
	public void writeRoster(final Roster roster) {
		final Account account = roster.getAccount();
		final SQLiteDatabase db = this.getWritableDatabase();
		for (final Contact contact : roster.getContacts()) {
			// Option 4 decides the outcome: set means insert, which acts as an upsert through the
			// table's REPLACE rule; clear means the account and jid row is deleted.
			if (contact.getOption(4)) {
				db.insert("contacts", null, contact.getContentValues());
			} else {
				final String where = "accountUuid=? AND jid=?";
				final String[] whereArgs = {account.getUuid(), contact.getJid().toString()};
				db.delete("contacts", where, whereArgs);
			}
		}
		// The roster version is stored only after every contact has been written or removed.
		account.setRosterVersion(roster.getVersion());
		updateAccount(account);
	}

	/**
	 * Delete Message
	 */
	public void deleteMessage(final String messageUuid) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {messageUuid};
		// Deleting by uuid also cascades to file rows whose msgid is this message.
		db.delete("messages", "uuid=?", args);
	}

	public void deleteNotiMessage(final String uuid) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {uuid};
		// Same statement as deleteMessage, matched on the message uuid.
		db.delete("messages", "uuid=?", args);
	}

	public void deleteMessagesInConversation(final Conversation conversation) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {conversation.getUuid()};
		// Messages go first, then the conversation row. The cascade also removes the
		// conversation's votes.
		db.delete("messages", "conversationUuid=?", args);
		db.delete("conversations", "uuid=?", args);
	}

	public void deleteMessages(final Conversation conversation) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final String[] args = {conversation.getUuid()};
		// Keeps the conversation row and removes only its messages.
		db.delete("messages", "conversationUuid=?", args);
	}

	/**
	 * 특정 conversation 조회
	 */
	public Conversation findConversationByUuid(final String conversationUuid) {
		Conversation conversation = null;
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = {conversationUuid};
		// uuid is the primary key, so there is at most one row. The result is null when none is
		// found.
		final Cursor cursor = db.query("conversations", null, "uuid=?", selectionArgs, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			conversation = Conversation.fromCursor(cursor);
		}
		cursor.close();
		return conversation;
	}

	/**
	 * 특정 메세지 조회
	 */
	public Message findMessageByUuid(final String messageUuid) {
		Message message = null;
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = { messageUuid };
		// Returns null when no message has this uuid.
		final Cursor cursor = db.query("messages", null, "uuid=?", selectionArgs, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			message = Message.fromCursor(cursor);
		}
		cursor.close();
		return message;
	}

	/**
	 * 특정 계정 조회
	 */
	public Account findAccountByUuid(final String accountUuid) {
		Account account = null;
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = { accountUuid };
		// Returns null when no account has this uuid.
		final Cursor cursor = db.query("accounts", null, "uuid=?", selectionArgs, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			account = Account.fromCursor(cursor);
		}
		cursor.close();
		return account;
	}

	public List<Message> getFileMessages(final Conversation conversation) {
		final ArrayList<Message> list = new ArrayList<Message>();
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = {
				conversation.getUuid(),
				"image",
				"video"
		};
		// Selects only messages whose fileType is exactly image or video. There is no ORDER BY, so
		// the backward walk just reverses the database's row order.
		final Cursor cursor = db.query("messages", null,
				"conversationUuid=? AND (fileType=? OR fileType=?)",
				selectionArgs, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				final Message message = Message.fromCursor(cursor);
				message.setConversation(conversation);
				list.add(message);
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

	/**
	 * 사용자 검색 (이름 또는 전화번호)
	 */
	public List<Contact> searchUser(final String user, final String me) {
		final ArrayList<Contact> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();

		String sql = "SELECT * FROM contacts WHERE name LIKE ?"
				+ " OR phone LIKE ?"
				+ " ORDER BY name DESC";
		// The same text is matched against name and phone as a substring. Rows sorted by name
		// descending and read backwards come out ascending by name.
		final Cursor cursor = db.rawQuery(sql, new String[]{"%" + user + "%", "%" + user + "%"});

		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				list.add(Contact.fromCursor(cursor));
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

	/**
	 * 채팅 검색
	 */
	public List<Conversation> searchGroup(final String group) {
		final SQLiteDatabase db = this.getReadableDatabase();
		final ArrayList<Conversation> list = new ArrayList<>();
		String sql = "SELECT * FROM conversations WHERE "
				+ "name LIKE ?"
				+ " ORDER BY name DESC";
		// Substring match on the conversation name. The backward walk over DESC order returns
		// names ascending.
		final Cursor cursor = db.rawQuery(sql, new String[]{"%" + group + "%"});
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				list.add(Conversation.fromCursor(cursor));
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

	/**
	 * 그룹챗 멤버 추가
	 */
	public void updateGroupMembers(final List<Contact> contacts, final String jid) {
		// Builds a pipe-separated member list: the stored list, a pipe, then the new jids joined
		// by pipes. "a|b" plus c and d gives "a|b|c|d". An empty stored list gives "|c|d", and no
		// contacts gives "a|b|".
		String insertuuid = getRoomMembers(jid);
		insertuuid += "|";
		final SQLiteDatabase db = this.getWritableDatabase();
		for(int i=0; i < contacts.size(); i++){
			if(i == (contacts.size() - 1)){
				insertuuid += contacts.get(i).getJid().toString();
			}else {
				insertuuid += contacts.get(i).getJid().toString() + "|";
			}
		}
		// Writes to every conversation whose contactJid equals jid.
		db.execSQL("UPDATE conversations SET contactUuid=? WHERE contactJid = ?;",
				new Object[]{insertuuid, String.valueOf(jid)});
	}

	public void updateMembers(final List<Contact> contacts, final String jid, final Account account) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Replaces the list instead of appending. Each contact jid is followed by a pipe, and the
		// own localpart plus Common.pc_name is added after the last one. Contacts c and d with
		// localpart me give "c|d|me" followed by Common.pc_name. An empty list stores an empty
		// string, because the loop never runs.
		String insertuuid = "";
		for(int i=0; i < contacts.size(); i++){
			if(i == (contacts.size() - 1)){
				insertuuid += contacts.get(i).getJid().toString() + "|";
				insertuuid += account.getJid().getLocalpart().toString() + Common.pc_name;
			}else {
				insertuuid += contacts.get(i).getJid().toString() + "|";
			}
		}
		db.execSQL("UPDATE conversations SET contactUuid=? WHERE contactJid = ?;",
				new Object[]{insertuuid, String.valueOf(jid)});
	}

	public void updateMember(final String insertuuid, final String jid) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Stores the given member string as is, for every conversation with this contactJid.
		db.execSQL("UPDATE conversations SET contactUuid=? WHERE contactJid = ?;",
				new Object[]{String.valueOf(insertuuid), String.valueOf(jid)});
	}

	public String getRoomMembers(final String jid) {
		final List<Conversation> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();

		String resturnValue = "";
		final String[] selectionArgs = {jid};
		// Reads the first matching row only. A jid with no row, or a null contactUuid, gives an
		// empty string.
		final Cursor cursor = db.query("conversations", null, "contactJid=?", selectionArgs, null, null, null);
		cursor.moveToFirst();
		// 2번 컬럼: contactUuid
		if (cursor.getCount() > 0 && cursor.getString(2) != null) {
			resturnValue = cursor.getString(2);
		}
		cursor.close();
		return resturnValue;
	}

	/**
	 * 그룹 이름 수정
	 */
	public void updateGroupName(final String name, final String jid) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Renames every conversation whose contactJid equals jid.
		db.execSQL("UPDATE conversations SET name=? WHERE contactJid = ?;",
				new Object[]{String.valueOf(name), String.valueOf(jid)});
	}

	public String getCustomName(final String uuid) {
		final List<Conversation> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();

		String resturnValue = "";
		final String[] selectionArgs = {uuid};
		// Uses the same empty-cursor guard as getRoomMembers, reading customname at index 9 and
		// returning an empty string when there is no row or value.
		final Cursor cursor = db.query("conversations", null, "uuid=?", selectionArgs, null, null, null);
		cursor.moveToFirst();
		// 9번 컬럼: customname
		if (cursor.getCount() > 0 && cursor.getString(9) != null) {
			resturnValue = cursor.getString(9);
		}
		cursor.close();
		return resturnValue;
	}

	public void updateCustomName(final String name, final String uuid) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Matches on the conversation uuid, not on contactJid.
		db.execSQL("UPDATE conversations SET customname=? WHERE uuid = ?;",
				new Object[]{String.valueOf(name), String.valueOf(uuid)});
	}

	// 대화방 파일 목록
	public List<File> findConversationFile(final String conversationId) {
		final List<File> list = new ArrayList<>();
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = { conversationId };

		// Keeps file rows of the conversation whose type is 0 or 1, returned in reverse of the
		// database's row order.
		final Cursor cursor = db.query("file", null, "conversationid=? AND (type=0 OR type=1)", selectionArgs, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				list.add(File.fromCursor(cursor));
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

	/**
	 * Gives the message the next sequence number in its conversation. If the highest stored seq is
	 * 7, this message gets 8. The conversationUuid argument is matched against
	 * messages.conversationUuid.
	 */
	public void updateMessageCounting(final Message message, final String conversationUuid) {
		// The stored row is updated by uuid, so it must already exist (after createMessage) for
		// the database seq to change. The object's seq is set either way.
		long thisCnt = getLastCounting(conversationUuid);
		thisCnt += 1;
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE messages SET seq=" + thisCnt +
		 " WHERE uuid = ?;", new Object[]{String.valueOf(message.getUuid())});
		message.setSeq(Long.toString(thisCnt));
	}

	public void updateMessageReadNum(final String uuid, final long before, final long after) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Adds one to readtime for each message of the conversation with before < seq <= after.
		// With before 5 and after 8, seq 6, 7 and 8 each gain one; when before equals after,
		// nothing changes.
		db.execSQL("UPDATE messages SET readtime=readtime+1" +
		 " WHERE seq>" + before + " AND seq<=" + after + " AND conversationUuid = ?;",
				new Object[]{String.valueOf(uuid)});
	}

	// 아직 읽음 수가 없는 메세지의 읽음 수를 1로 설정
	public void updateSingleMessageReadNum(final String uuid) {
		final SQLiteDatabase db = this.getWritableDatabase();
		// Rows whose readtime is NULL do not match, because NULL < 1 is not true in SQL.
		db.execSQL("UPDATE messages SET readtime=1" +
		 " WHERE readtime < 1 " + " AND conversationUuid = ?;", new Object[]{String.valueOf(uuid)});
	}

	public long getLastCounting(final String conversationUuid) {
		final SQLiteDatabase db = this.getReadableDatabase();
		long thisCnt = 0;
		final String[] selectionArgs = { conversationUuid };
		// Sorts the conversation's messages by seq ascending and reads the last row, so seq 1
		// through 7 give 7. An empty conversation gives 0, and a NULL seq read with getInt also
		// gives 0.
		final Cursor cursor = db.query("messages", null, "conversationUuid=?", selectionArgs, null, null, "seq");

		// 12번 컬럼: seq
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			thisCnt = cursor.getInt(12);
		}

		cursor.close();
		return thisCnt;
	}

	public int getMessageReadNum(final String messageUuid) {
		final SQLiteDatabase db = this.getReadableDatabase();
		int readNum = 0;
		final String[] selectionArgs = { messageUuid };
		// uuid is the primary key, so at most one row. Its readtime is returned, or 0 when the
		// message is missing.
		final Cursor cursor = db.query("messages", null, "uuid=?", selectionArgs, null, null, null);

		// 14번 컬럼: readtime
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				readNum = cursor.getInt(14);
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return readNum;
	}

	/**
	 * 대화방의 메세지 수
	 */
	public int getConversationSize(final String conversationUuid) {
		final SQLiteDatabase db = this.getReadableDatabase();
		final String[] selectionArgs = { conversationUuid };
		// The count is the number of cursor rows, so all message columns are fetched just to count
		// them.
		final Cursor cursor = db.query("messages", null, "conversationUuid=?", selectionArgs, null, null, null);
		final int len = cursor.getCount();
		cursor.close();
		return len;
	}

	public List<Conversation> getConversation(final String uuid) {
		final SQLiteDatabase db = this.getReadableDatabase();
		final ArrayList<Conversation> list = new ArrayList<>();
		final String[] selectionArgs = {uuid};
		// uuid is the primary key, so the list has zero or one conversation.
		final Cursor cursor = db.query("conversations", null, "uuid=?", selectionArgs, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			do {
				list.add(Conversation.fromCursor(cursor));
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

}
