/*
 * Checks DatabaseBackend against Robolectric's SQLite, one table group per test. Before each test,
 * setUp resets the backend singleton through TestHost, fetches a new instance and stores one
 * account, kim, so every test starts with exactly one account row. Accounts, roster and profile
 * columns, an upgrade from a version 4 schema, conversations and room members, messages, files and
 * votes are each written through the backend and read back through its own queries. Tests that
 * need an order of creation sleep a few milliseconds between inserts, so stored times differ and
 * newest-first or oldest-first results stay deterministic.
 */
package kr.peldalio.conversations.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.File;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.entities.Roster;
import kr.peldalio.conversations.entities.Vote;
import kr.peldalio.conversations.xmpp.jid.Jid;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackendTest {

	/**
	 * Domain of the user jids; ROOMS below is the domain of the multi-user conversations.
	 */
	private static final String SERVER = "@openfire.chat.example";
	private static final String ROOMS = "@conference.openfire.chat.example";

	/**
	 * Rebuilt in setUp before each test, after the singleton reset.
	 */
	private DatabaseBackend db;
	/**
	 * The account setUp stores; conversations and searches below belong to it.
	 */
	private Account account;

	@Before
	public void setUp() throws Exception {
		// The static instance would otherwise outlive the previous test's application; the reset
		// closes it and clears it so getInstance builds a new one.
		TestHost.resetSingletons();
		db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());
		account = new Account(Jid.fromString("kim" + SERVER), "secret");
		account.setName("김철수");
		account.setGroup("개발부");
		account.setPhone("01012345678");
		db.createAccount(account);
	}

	@Test
	public void accountRoundTripAndSingleRowRewrite() throws Exception {
		// Index 0 is the only row, the one setUp created.
		Account stored = db.getAccounts().get(0);
		assertEquals(account.getUuid(), stored.getUuid());
		assertEquals("kim" + SERVER, stored.getJid().toString());
		assertEquals("secret", stored.getPassword());
		assertEquals("김철수", stored.getName());
		assertEquals("개발부", stored.getGroup());
		assertEquals("01012345678", stored.getPhone());

		// a second login replaces the stored account instead of adding one
		final Account other = new Account(Jid.fromString("lee" + SERVER), "pw2");
		// A second createAccount replaces the row: the count stays 1, the new uuid is found and
		// the old one gives null.
		db.createAccount(other);
		assertEquals(1, db.getAccounts().size());
		stored = db.findAccountByUuid(other.getUuid());
		assertEquals("lee", stored.getUsername());
		assertNull(db.findAccountByUuid(account.getUuid()));

		assertTrue(db.hasEnabledAccounts());
		// The disabled option survives updateAccount, shows in hasEnabledAccounts and reads back
		// as State.DISABLED.
		other.setOption(Account.OPTION_DISABLED, true);
		db.updateAccount(other);
		assertFalse(db.hasEnabledAccounts());
		assertEquals(Account.State.DISABLED, db.getAccounts().get(0).getStatus());

		// Deletes every account row, leaving an empty list.
		db.deleteAccountAll();
		assertTrue(db.getAccounts().isEmpty());
	}

	@Test
	public void rosterKeepsProfilesAndSearchFindsByNameOrPhone() throws Exception {
		final Roster roster = account.getRoster();
		// Every contact gets option 4, and choi then has it cleared; the count of 2 after
		// readRoster below means choi is not read back.
		for (final String name : new String[]{"lee", "park", "choi"}) {
			final Contact contact = roster.getContact(Jid.fromString(name + SERVER));
			contact.setOption(4);
		}
		roster.getContact(Jid.fromString("choi" + SERVER)).resetOption(4);
		// The roster version is stored with the account and comes back through findAccountByUuid.
		roster.setVersion("ver2");
		db.writeRoster(roster);
		assertEquals("ver2", db.findAccountByUuid(account.getUuid()).getRoster().getVersion());

		final List<HashMap<String, String>> info = new ArrayList<>();
		info.add(profile("lee", "이영희", "01055551111", "영업부"));
		info.add(profile("park", "박민수", "01077772222", "개발부"));
		// updateContactInfo takes maps keyed by upper-case column names, as the profile helper
		// builds them.
		db.updateContactInfo(info);
		// a later roster write replaces whole rows: the profile columns must survive it
		final Roster reread = new Roster(account);
		db.readRoster(reread);
		assertEquals(2, reread.getContacts().size());
		// The reread roster is written back, so the asserts below show the profile columns outlive
		// a roster rewrite.
		db.writeRoster(reread);

		final List<Contact> contacts = db.getContacts();
		// park's row is expected first and lee's second.
		assertEquals(Arrays.asList("박민수", "이영희"), Arrays.asList(contacts.get(0).getName(), contacts.get(1).getName()));
		final Contact lee = contacts.get(1);
		assertEquals("영업부", lee.getGroup());
		// TEAM, POSITION and EMAIL come only from the profile maps, so they show the
		// updateContactInfo values were kept.
		assertEquals("팀장", lee.getPosition());
		assertEquals("lee@company.example", lee.getEmail());

		// searchUser matches a fragment of the name (영희) or of the phone (7777 inside 01077772222)
		// and gives an empty list on no match.
		assertEquals("이영희", db.searchUser("영희", "kim" + SERVER).get(0).getName());
		final List<Contact> byPhone = db.searchUser("7777", "kim" + SERVER);
		assertEquals(1, byPhone.size());
		assertEquals("park" + SERVER, byPhone.get(0).getJid().toString());
		assertTrue(db.searchUser("없는사람", "kim" + SERVER).isEmpty());

		// Each of these updates one column of the row with the given jid; park is row 0 as above.
		db.updateUserStatus("park" + SERVER, "2");
		db.updateBgColor("park" + SERVER, "5");
		db.updateDescription("park" + SERVER, "휴가 중");
		final Contact park = db.getContacts().get(0);
		assertEquals("2", park.getUserStatus());
		assertEquals("5", park.getBgcolor());
		assertEquals("휴가 중", park.getDescription());
	}

	@Test
	public void aVersion4DatabaseIsUpgradedToTheCurrentContactsTable() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// Closes setUp's backend so the database file can be deleted and rebuilt by hand.
		TestHost.resetSingletons();
		context.deleteDatabase("history");
		final SQLiteDatabase old = context.openOrCreateDatabase("history", 0, null);
		// A minimal version 4 schema: only these tables and columns, the contacts table with just
		// two columns.
		old.execSQL("create table accounts(uuid TEXT PRIMARY KEY, options NUMBER, rosterversion TEXT)");
		old.execSQL("create table conversations(uuid TEXT PRIMARY KEY)");
		old.execSQL("create table messages(uuid TEXT PRIMARY KEY)");
		old.execSQL("create table contacts(accountUuid TEXT, jid TEXT)");
		old.setVersion(4);
		old.close();
		// Opening with getInstance runs the upgrade from 4; the asserts expect version 13 and a
		// contacts table that can be queried and is empty.
		db = DatabaseBackend.getInstance(context);
		assertEquals(13, db.getWritableDatabase().getVersion());
		assertTrue(db.getContacts().isEmpty());
	}

	private static HashMap<String, String> profile(final String id, final String name, final String phone, final String group) {
		final HashMap<String, String> map = new HashMap<>();
		map.put("JID", id + SERVER);
		map.put("NAME", name);
		map.put("PHONE", phone);
		map.put("GROUP", group);
		map.put("TEAM", "1팀");
		map.put("POSITION", "팀장");
		map.put("TEL", "0212345678");
		map.put("EMAIL", id + "@company.example");
		map.put("USERSTATUS", "0");
		map.put("BGCOLOR", "1");
		map.put("DESCRIPTION", "");
		return map;
	}

	@Test
	public void conversationsByStatusNewestFirstAndRoomMembers() throws Exception {
		final Conversation single = new Conversation("이영희", account, Jid.fromString("lee" + SERVER), Conversation.MODE_SINGLE);
		db.createConversation(single);
		// The sleeps give single, room and archived distinct creation times, so newest-first order
		// is fixed.
		Thread.sleep(5);
		final Conversation room = new Conversation("개발부 회의", account, Jid.fromString("room1" + ROOMS), Conversation.MODE_MULTI);
		db.createConversation(room);
		Thread.sleep(5);
		final Conversation archived = new Conversation("지난 방", account, Jid.fromString("old" + ROOMS), Conversation.MODE_MULTI);
		db.createConversation(archived);
		// Sets status 1 directly in SQL, marking this conversation archived.
		db.getWritableDatabase().execSQL("UPDATE conversations SET status=1 WHERE uuid=?", new Object[]{archived.getUuid()});

		// Status 0 only, newest first: room before single, archived left out; the count of 2
		// likewise leaves out the archived one.
		final List<Conversation> open = db.getConversations(0);
		assertEquals(Arrays.asList(room.getUuid(), single.getUuid()), Arrays.asList(open.get(0).getUuid(), open.get(1).getUuid()));
		assertEquals(Conversation.MODE_MULTI, open.get(0).getMode());
		assertEquals(2, db.getConversationCount());
		// A full jid with the /phone resource still finds the conversation with the bare jid; an
		// unknown jid gives null.
		assertEquals(single.getUuid(), db.findConversation(account, Jid.fromString("lee" + SERVER + "/phone")).getUuid());
		assertNull(db.findConversation(account, Jid.fromString("nobody" + SERVER)));
		// searchGroup matches a fragment of the conversation name.
		assertEquals(room.getUuid(), db.searchGroup("회의").get(0).getUuid());

		final Contact lee = new Contact(Jid.fromString("lee" + SERVER));
		final Contact park = new Contact(Jid.fromString("park" + SERVER));
		// updateMembers stores the given contacts in order and then the account's own jid, joined
		// with |.
		db.updateMembers(Arrays.asList(lee, park), "room1" + ROOMS, account);
		assertEquals("lee" + SERVER + "|park" + SERVER + "|kim" + SERVER, db.getRoomMembers("room1" + ROOMS));
		// updateGroupMembers adds choi to the existing list, making 4 entries; a room with no
		// members gives "" rather than null.
		db.updateGroupMembers(Arrays.asList(new Contact(Jid.fromString("choi" + SERVER))), "room1" + ROOMS);
		assertEquals(4, db.getRoomMembers("room1" + ROOMS).split("[|]").length);
		assertEquals("", db.getRoomMembers("none" + ROOMS));

		// With no custom name set the value is ""; updateCustomName is keyed by uuid,
		// updateGroupName by the room jid.
		assertEquals("", db.getCustomName(room.getUuid()));
		db.updateCustomName("우리 팀", room.getUuid());
		assertEquals("우리 팀", db.getCustomName(room.getUuid()));
		db.updateGroupName("새 이름", "room1" + ROOMS);
		assertEquals("새 이름", db.findConversationByUuid(room.getUuid()).getName());
	}

	@Test
	public void messagesOldestFirstPagedAndCountedBySeq() throws Exception {
		final Conversation conversation = new Conversation("이영희", account, Jid.fromString("lee" + SERVER), Conversation.MODE_SINGLE);
		db.createConversation(conversation);
		final List<Message> sent = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			final Message message = new Message(conversation, "메시지 " + i, Message.ENCRYPTION_NONE);
			// as MessageActivity does: the seq is given before the row is inserted
			db.updateMessageCounting(message, conversation.getUuid());
			db.createMessage(message);
			sent.add(message);
			// Distinct send times keep the oldest-first order and the time-bounded page below
			// deterministic.
			Thread.sleep(5);
		}
		// The last seq and the row count both reach 5 after five inserts.
		assertEquals(5L, db.getLastCounting(conversation.getUuid()));
		assertEquals(5, db.getConversationSize(conversation.getUuid()));

		assertEquals(Arrays.asList("메시지 1", "메시지 2", "메시지 3", "메시지 4", "메시지 5"), bodies(db.getMessages(conversation)));
		// A limit of 3 returns the newest three, still oldest first.
		assertEquals(Arrays.asList("메시지 3", "메시지 4", "메시지 5"), bodies(db.getMessages(conversation, 3)));
		// Bounded by message 3's send time, only the strictly older messages 1 and 2 come back.
		assertEquals(Arrays.asList("메시지 1", "메시지 2"), bodies(db.getMessages(conversation, 3, sent.get(2).getTimeSent())));

		// a read notice for seq 2..4 counts one read on those messages only
		db.updateMessageReadNum(conversation.getUuid(), 1, 4);
		assertEquals(0, db.getMessageReadNum(sent.get(0).getUuid()));
		assertEquals(1, db.getMessageReadNum(sent.get(1).getUuid()));
		assertEquals(1, db.getMessageReadNum(sent.get(3).getUuid()));
		assertEquals(0, db.getMessageReadNum(sent.get(4).getUuid()));
		// updating a message keeps the stored read count
		db.updateMessage(sent.get(1));
		assertEquals(1, db.getMessageReadNum(sent.get(1).getUuid()));

		// getNotiMessages looks up by message uuid; deleteNotiMessage removes that row, so
		// findMessageByUuid gives null.
		assertEquals("메시지 3", db.getNotiMessages(sent.get(2).getUuid()).get(0).getBody());
		db.deleteNotiMessage(sent.get(2).getUuid());
		assertNull(db.findMessageByUuid(sent.get(2).getUuid()));
		// Removes every message of the conversation; its size drops to 0.
		db.deleteMessages(conversation);
		assertEquals(0, db.getConversationSize(conversation.getUuid()));
	}

	private static List<String> bodies(final List<Message> messages) {
		final List<String> list = new ArrayList<>();
		for (final Message message : messages) {
			list.add(message.getBody());
		}
		return list;
	}

	@Test
	public void filesVotesAndFileMessagesRoundTrip() throws Exception {
		final Conversation conversation = new Conversation("개발부", account, Jid.fromString("room1" + ROOMS), Conversation.MODE_MULTI);
		db.createConversation(conversation);
		// A file message with file id f1, a stored path and type image, next to a plain text
		// message.
		final Message photo = new Message(conversation, "", "", "", "", "f1", "/sdcard/AM/.x/a.jpg", "image", "", 0, 0, Message.ENCRYPTION_NONE);
		final Message text = new Message(conversation, "안녕", Message.ENCRYPTION_NONE);
		db.createMessage(photo);
		db.createMessage(text);
		// Only the photo counts as a file message; its stored path comes back through
		// getRelativeFilePath.
		final List<Message> files = db.getFileMessages(conversation);
		assertEquals(1, files.size());
		assertEquals("/sdcard/AM/.x/a.jpg", files.get(0).getRelativeFilePath());

		// A file row linked to the photo's uuid and the conversation.
		db.createFile(new File("1000", photo.getUuid(), conversation.getUuid(), "0", "a.jpg", "lee" + SERVER));
		assertEquals("a.jpg", db.findConversationFile(conversation.getUuid()).get(0).getName());
		// Deleting by the stored path removes both the file message and the file row.
		db.deleteImageAndMessage("/sdcard/AM/.x/a.jpg");
		assertTrue(db.getFileMessages(conversation).isEmpty());
		assertTrue(db.findConversationFile(conversation.getUuid()).isEmpty());

		// The vote is keyed by its seq 12; getVoteSeq reads it back with title, owner and end
		// time.
		db.createVote(new Vote(conversation.getUuid(), "12", "N", "2026-12-31 18:00", "점심 메뉴", "kim" + SERVER, "Y", "N", "2"));
		Vote vote = db.getVoteSeq("12").get(0);
		assertEquals("점심 메뉴", vote.getVoteTitle());
		assertEquals("kim" + SERVER, vote.getVoteOwner());
		assertEquals("2026-12-31 18:00", vote.getVoteEndTime());
		// setVoteComplete by seq makes getVoteCheck read Y; deleteVote needs only the seq.
		db.setVoteComplete("12");
		assertEquals("Y", db.getVote(conversation.getUuid()).get(0).getVoteCheck());
		db.deleteVote(new Vote("12"));
		assertTrue(db.getVote(conversation.getUuid()).isEmpty());
	}
}
