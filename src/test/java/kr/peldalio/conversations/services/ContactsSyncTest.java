/*
 * Runs XmppConnectionService against the local ChatServer: setUp starts the server, points the
 * app's preferences at its port and binds the service, and tearDown stops the server. The helpers
 * register and log in through the service and assert ok, while row reads a contact back from the
 * contacts table. Results of the connection arrive through callbacks on the main looper, so the
 * tests wait with TestHost.waitFor, which runs that looper until a condition holds or 10 s pass.
 */
package kr.peldalio.conversations.services;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import chatserver.ChatServer;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.xmpp.jid.Jid;

@RunWith(RobolectricTestRunner.class)
// The data behind the friends and talks tabs: roster and vCards into the contacts table (the own
// row too), a published vCard seen through a colleague's contactImport, the talks order, the avatar.
public class ContactsSyncTest {

	private ChatServer server;
	private XmppConnectionService service;
	private DatabaseBackend db;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, read back with getPort.
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// fields in the order name, group, team, position, phone, tel, email; fewer leave the rest unset
	private void register(String id, String... fields) throws Exception {
		assertEquals("ok", TestHost.register(service, id, fields));
	}

	/**
	 * The password pw is the one TestHost.register stores.
	 */
	private Account login(String id) throws Exception {
		Account a = new Account(Jid.fromString(id + "@openfire.chat.example"), "pw");
		assertEquals("ok", TestHost.login(service, a));
		return a;
	}

	/**
	 * Scans every contacts row on each call; null when no row has that jid.
	 */
	private Contact row(String id) {
		for (Contact c : db.getContacts()) {
			if (c.getJid().toString().equals(id + "@openfire.chat.example")) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void loginStoresColleaguesAndOwnRowWithTheirVcards() throws Exception {
		register("kim", "김철수", "개발부", "1팀", "과장", "010-1234-5678", "0212345678", "kim@company.example");
		register("lee", "이영희", "영업부", "영업1팀", "팀장", "01098765432", "0298765432", "lee@company.example");
		register("park", "박민수");
		// the listeners hear once the vCards are stored
		AtomicBoolean stored = new AtomicBoolean();
		service.registerListener((XmppConnectionService.OnRosterUpdate) () -> {
			if (row("lee") != null && "팀장".equals(row("lee").getPosition())) {
				stored.set(true);
			}
		});
		Account kim = login("kim");
		TestHost.waitFor(stored::get);

		// Three rows: lee, park and the own row for kim.
		assertEquals(3, db.getContacts().size());
		Contact lee = row("lee");
		assertEquals("이영희", lee.getName());
		assertEquals("영업부", lee.getGroup());
		assertEquals("영업1팀", lee.getTeam());
		assertEquals("01098765432", lee.getPhone());
		assertEquals("0298765432", lee.getTel());
		assertEquals("lee@company.example", lee.getEmail());
		// empty vCard fields: "" (no photo, no description), status and colour "0"
		assertEquals("0", lee.getUserStatus());
		assertEquals("0", lee.getBgcolor());
		assertEquals("", lee.getDescription());
		assertEquals("", lee.getAvatar());
		Contact park = row("park");
		assertEquals("박민수", park.getName());
		assertEquals("", park.getGroup());
		assertEquals("", park.getPosition());
		assertEquals("", park.getPhone());
		assertEquals("0", park.getUserStatus());

		// the own row (ProfileActivity "mysetting" looks it up), with the dashes of the phone
		// taken out; it is not in the roster, and the account holds the own profile too
		Contact me = row("kim");
		assertEquals("김철수", me.getName());
		assertEquals("과장", me.getPosition());
		// Registered as 010-1234-5678, stored without dashes.
		assertEquals("01012345678", me.getPhone());
		assertEquals(2, kim.getRoster().getContacts().size());
		for (Contact c : kim.getRoster().getContacts()) {
			assertNotEquals("kim@openfire.chat.example", c.getJid().toString());
		}
		assertEquals("개발부", kim.getGroup());
		assertEquals("과장", db.getAccounts().get(0).getPosition());
		// the service stored the account at login; loginActivity stores it again, rows stay
		db.createAccount(kim);
		assertEquals(3, db.getContacts().size());
	}

	@Test
	public void publishedVcardReachesAColleagueThroughContactImport() throws Exception {
		register("kim", "김철수", "개발부", "1팀", "과장", "01012345678");
		register("lee", "이영희", "영업부");
		Account lee = login("lee");
		// lee's side must hold kim's vCard before kim logs in.
		TestHost.waitFor(() -> row("kim") != null && "과장".equals(row("kim").getPosition()));
		Account kim = login("kim");

		// Publishes status 1, colour 3, a jpeg photo AAEC and a description; the wait below ends
		// once kim's own account shows status 1.
		service.sendVcard(kim, "1", "3", "jpeg", "AAEC", "회의중입니다");
		TestHost.waitFor(() -> "1".equals(kim.getUserStatus()));
		// as ProfileActivity does it: a database copy of the account, a new connection for it
		Account copy = db.getAccounts().get(0);
		// The stored account is lee's, so contactImport runs as lee and reads kim's published
		// vCard.
		assertEquals(lee.getUuid(), copy.getUuid());
		copy.setXmppConnection(service.createConnection(copy));
		copy.getXmppConnection().contactImport(copy);
		Contact seen = row("kim");
		assertEquals("1", seen.getUserStatus());
		assertEquals("3", seen.getBgcolor());
		assertEquals("회의중입니다", seen.getDescription());
		assertEquals("AAEC", seen.getAvatar());
		assertEquals("과장", seen.getPosition());
		// lee's first connection is still up next to the new one.
		assertTrue(lee.isOnlineAndConnected());

		// fields given as null stay as they were on the server
		service.sendVcard(kim, "2", null, null, null, null);
		TestHost.waitFor(() -> "2".equals(kim.getUserStatus()));
		copy.getXmppConnection().contactImport(copy);
		assertEquals("2", row("kim").getUserStatus());
		assertEquals("3", row("kim").getBgcolor());
		assertEquals("회의중입니다", row("kim").getDescription());
	}

	@Test
	public void storedConversationsComeBackNewestActivityFirst() throws Exception {
		Account kim = new Account(Jid.fromString("kim@openfire.chat.example"), "pw");
		// kim is stored with the disabled option before the restart.
		kim.setOption(Account.OPTION_DISABLED, true);
		db.createAccount(kim);
		Conversation older = new Conversation("이영희", kim, Jid.fromString("lee@openfire.chat.example"), Conversation.MODE_SINGLE);
		db.createConversation(older);
		Thread.sleep(5);
		Conversation quiet = new Conversation("박민수", kim, Jid.fromString("park@openfire.chat.example"), Conversation.MODE_SINGLE);
		db.createConversation(quiet);
		Thread.sleep(5);
		// The message on older makes its latest activity newer than quiet's creation.
		db.createMessage(new Message(older, "안녕하세요", Message.ENCRYPTION_NONE));
		Thread.sleep(5);
		Conversation room = new Conversation("회의", kim, Jid.fromString("room@conference.openfire.chat.example"), Conversation.MODE_MULTI);
		db.createConversation(room);

		// A new service after onDestroy builds its conversations from the database alone.
		service.onDestroy();
		XmppConnectionService restarted = Robolectric.setupService(XmppConnectionService.class);
		assertEquals(3, restarted.getConversations().size());
		List<Conversation> ordered = new ArrayList<>();
		restarted.populateWithOrderedConversations(ordered);
		// Expected order: room (created last), older (its message), quiet.
		assertEquals(room.getUuid(), ordered.get(0).getUuid());
		assertEquals(older.getUuid(), ordered.get(1).getUuid());
		assertEquals(quiet.getUuid(), ordered.get(2).getUuid());
		assertEquals("안녕하세요", ordered.get(1).getLatestMessage().getBody());
		// The conversation points to the same account object the restarted service holds.
		assertSame(restarted.getAccounts().get(0), ordered.get(1).getAccount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarIsACircleInTheNamesColour() {
		Bitmap b = service.getAvatarService().get("김철수", 48);
		assertEquals(48, b.getWidth());
		// The corner lies outside the circle and stays 0; the point 24,4 lies inside it, in the
		// colour derived from the name, the same on a second call.
		assertEquals(0, b.getPixel(0, 0));
		assertEquals(AvatarService.getColor("김철수"), b.getPixel(24, 4));
		assertEquals(AvatarService.getColor("김철수"), service.getAvatarService().get("김철수", 48).getPixel(24, 4));
	}
}
