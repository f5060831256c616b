/*
 * Drives one-to-one messaging through a running XmppConnectionService, a chat server on a local
 * port and a second user, lee, who is connected through Peer. setUp registers and logs in kim,
 * waits until lee's display name is in kim's roster, and then registers a conversation-update
 * listener that copies the first conversation's newest body into seen. Sending goes through send,
 * which gives each message the conversation's next seq before handing it to the service. Receiving
 * goes through receive, which blocks until that listener has reported the body. Tests check the
 * fields in lee's stanzas, the rows in DatabaseBackend, AmData's badge count and the notification
 * shadow, and several start a fresh service to check what comes back from storage.
 */
package kr.peldalio.conversations.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import chatserver.ChatServer;
import kr.peldalio.conversations.Peer;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.ui.Common;
import kr.peldalio.conversations.ui.NotiCheckActivity;
import kr.peldalio.conversations.xmpp.jid.Jid;

// One-to-one messaging behind the screens, through the real service, its client and the chat
// server stand-in: kim is the app's user, lee a second user of the stand-in (Peer).
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private static final String KIM = "kim@openfire.chat.example";
	private static final String LEE = "lee@openfire.chat.example";

	private ChatServer server;
	private XmppConnectionService service;
	private DatabaseBackend db;
	private AmData amData;
	private Account kim;
	private Peer lee;
	// The newest body of the first conversation, as the screens see it when they are told.
	private final AtomicReference<String> seen = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());
		amData = AmData.getInstance(RuntimeEnvironment.getApplication());
		lee = Peer.join(server.getPort(), "lee", "이영희");
		assertEquals("ok", TestHost.register(service, "kim", "김철수"));
		kim = new Account(Jid.fromString(KIM), "pw");
		assertEquals("ok", TestHost.login(service, kim));
		// The roster fills asynchronously after login, and the name assertions on conversations
		// and contacts need lee's display name to be there already.
		TestHost.waitFor(() -> "이영희".equals(kim.getRoster().getContact(Jid.fromString(LEE)).getName()));
		// Only the conversation at index 0 is read. With more than one conversation, seen follows
		// whichever one is first, and receive only checks that the body matches. The empty check
		// covers updates that arrive before any conversation exists.
		service.registerListener((XmppConnectionService.OnConversationUpdate) () -> {
			if (!service.getConversations().isEmpty()) {
				seen.set(service.getConversations().get(0).getLatestMessage().getBody());
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		lee.close();
		server.stop();
	}

	private Conversation chat(String jid) throws Exception {
		// Returns kim's existing conversation with that jid, or creates one. The last test shows
		// that an archived conversation comes back with its old uuid through this same call.
		return service.findOrCreateConversation(kim, Jid.fromString(jid), false);
	}

	// As MessageActivity.sendMessage does it: the next seq of the conversation, then the service.
	private Message send(Conversation c, String body, String emoji, String gps, String noti, String fileType, String voteSeq) {
		Message m = new Message(c, body, emoji, gps, noti, "", null, fileType, voteSeq, 0, 0, Message.ENCRYPTION_NONE);
		// Gives the message the conversation's next seq before the stanza is built. In a fresh
		// conversation the first send therefore goes out with seq 1 and the fourth with seq 4, as
		// the first test checks.
		db.updateMessageCounting(m, c.getUuid());
		service.sendMessage(m);
		return m;
	}

	// lee sends; returns once the screens have been told about it.
	private Conversation receive(String body, String... extras) throws Exception {
		// The extras are key/value pairs that follow the body, for example "seq", "7" becomes a
		// seq field of 7.
		lee.send("kim", body, extras);
		// Because it polls for this body, a second receive with the same body would return at
		// once, so the tests use distinct bodies.
		TestHost.waitFor(() -> body.equals(seen.get()));
		return service.getConversations().get(0);
	}

	private static List<Message> messages(Conversation c) {
		List<Message> list = new ArrayList<>();
		// Fills the list from the messages held in memory, whereas db.getMessages reads the stored
		// rows.
		c.populateWithMessages(list);
		return list;
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowNotificationManager notifications() {
		// The shadow counts what has been posted to the real manager, so manager().cancelAll()
		// empties it.
		return shadowOf(manager());
	}

	@Test
	public void sentMessagesCarryTheirExtraFields() throws Exception {
		Conversation c = chat(LEE);
		assertEquals("이영희", c.getName());
		// A location message: body, gps and seq travel as stanza fields, and lee gets them back as
		// a map.
		Message place = send(c, "회사", "", "37.5,127.0", "", "", "");
		Map<String, String> got = lee.waitForMessage();
		// The sender carries the "/mobile" resource, and the stanza id is the message's uuid.
		assertEquals(KIM + "/mobile", got.get("from"));
		assertEquals(place.getUuid(), got.get("id"));
		assertEquals("chat", got.get("type"));
		assertEquals("회사", got.get("body"));
		assertEquals("37.5,127.0", got.get("gps"));
		assertEquals("1", got.get("seq"));
		// An empty emoji produces no field at all, while an empty body is still sent as "".
		assertNull(got.get("emoji"));
		// Waits on the stored row first and then checks the in-memory object, so both copies are
		// shown to reach STATUS_SEND.
		TestHost.waitFor(() -> db.findMessageByUuid(place.getUuid()).getStatus() == Message.STATUS_SEND);
		assertEquals(Message.STATUS_SEND, place.getStatus());

		send(c, "", "e01.png", "", "", "emoji", "");
		got = lee.waitForMessage();
		assertEquals("", got.get("body"));
		assertEquals("e01.png", got.get("emoji"));
		assertEquals("emoji", got.get("fileType"));
		assertEquals("2", got.get("seq"));
		send(c, "투표가등록되었습니다.", "", "", "", "vote", "1001");
		got = lee.waitForMessage();
		assertEquals("vote", got.get("fileType"));
		assertEquals("1001", got.get("voteSeq"));
		send(c, "박민수\n01055556666", "", "", "", "", "");
		assertEquals("박민수\n01055556666", lee.waitForMessage().get("body"));

		// kept in memory and stored, in order, with their seqs
		assertEquals(4, messages(c).size());
		// Stored rows are oldest first: index 1 is the emoji message, and index 3 is the fourth
		// send with seq 4.
		List<Message> stored = db.getMessages(c, 10);
		assertEquals(4, stored.size());
		assertEquals("e01.png", stored.get(1).getEmoji());
		assertEquals(4, stored.get(3).getSeq());
	}

	@Test
	public void receivedMessageIsStoredWithItsSeqAndNotified() throws Exception {
		amData.setMainNoti(true);
		amData.setNotiSound(true);
		// The seq of 7 is lee's value, which is kept as it arrives rather than recounted locally.
		Conversation c = receive("안녕하세요", "seq", "7", "fileType", "vote", "voteSeq", "1001");
		assertEquals(1, service.getConversations().size());
		assertEquals(LEE, c.getJid().toString());
		assertEquals(Conversation.MODE_SINGLE, c.getMode());
		assertEquals("이영희", c.getName());
		Message m = c.getLatestMessage();
		assertEquals(Message.STATUS_RECEIVED, m.getStatus());
		assertEquals(7, m.getSeq());
		assertEquals("1001", m.getVoteSeq());
		assertEquals("이영희", m.getContact().getName());
		Message stored = db.getMessages(c, 10).get(0);
		assertEquals(m.getUuid(), stored.getUuid());
		assertEquals(7, stored.getSeq());
		assertEquals("vote", stored.getFileType());
		assertEquals("p1", stored.getRemoteMsgId());
		assertFalse(c.isRead());

		// no screen in front: a notification whose tap runs NotiCheckActivity, and the badge
		TestHost.waitFor(() -> notifications().size() == 1);
		Notification n = notifications().getNotification(Common.noti_num);
		assertEquals("이영희", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("안녕하세요", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(NotiCheckActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, amData.getNotiNum());

		// the next message from lee goes to the same conversation, after the first
		receive("잘 지내요?", "seq", "8");
		assertEquals(1, service.getConversations().size());
		assertEquals(2, messages(c).size());
		assertEquals(2, amData.getNotiNum());
		// Marks the conversation read and stamps a read time on its stored messages; index 1 is
		// the second message.
		service.markRead(c);
		assertTrue(c.isRead());
		assertTrue(db.getMessages(c, 10).get(1).getTimeRead() > 0);
	}

	@Test
	public void notificationsFollowTheScreenAndTheSettings() throws Exception {
		// MainNoti off (AmData's default): the badge counts, nothing is shown
		Conversation c = receive("하나", "seq", "1");
		assertEquals(1, amData.getNotiNum());
		assertEquals(0, notifications().size());

		amData.setMainNoti(true);
		NotificationService ns = service.getNotificationService();
		// Foreground with c open: lee's next message posts nothing and leaves the badge at 1, so
		// messages for the open chat are not counted.
		ns.setIsInForeground(true);
		ns.setOpenConversation(c);
		receive("둘", "seq", "2");
		assertEquals(0, notifications().size());
		assertEquals(1, amData.getNotiNum());
		// another conversation open: notified
		ns.setOpenConversation(chat("park@openfire.chat.example"));
		receive("셋", "seq", "3");
		assertEquals(1, notifications().size());
		// the screen went away: notified again
		manager().cancelAll();
		ns.setIsInForeground(false);
		receive("넷", "seq", "4");
		assertEquals(1, notifications().size());
		// Badge 3 is made up of the first, third and fourth messages; the second, sent while its
		// chat was open, was skipped.
		assertEquals(3, amData.getNotiNum());
	}

	@Test
	public void readCountsCoverTheirRange() throws Exception {
		Conversation c = chat(LEE);
		Message one = send(c, "하나", "", "", "", "", "");
		Message two = send(c, "둘", "", "", "", "", "");
		Message three = send(c, "셋", "", "", "", "", "");
		// Drains the three text stanzas, so the later waitForMessage reads the read-time report.
		for (int i = 0; i < 3; i++) {
			lee.waitForMessage();
		}
		// The range 0 to 2 marks seq 1 and 2 but not 3, so the start is exclusive and the end
		// inclusive. The range 2 to 3 then marks only seq 3, and seq 1 stays at 1.
		lee.sendRead("kim", 0, 2);
		TestHost.waitFor(() -> db.getMessageReadNum(two.getUuid()) == 1);
		assertEquals(1, db.getMessageReadNum(one.getUuid()));
		assertEquals(0, db.getMessageReadNum(three.getUuid()));
		lee.sendRead("kim", 2, 3);
		TestHost.waitFor(() -> db.getMessageReadNum(three.getUuid()) == 1);
		assertEquals(1, db.getMessageReadNum(one.getUuid()));

		// kim has read up to 5: lee is told the range; an empty range is not sent
		service.sendReadTime(kim, c, "3", "3");
		service.sendReadTime(kim, c, "3", "5");
		Map<String, String> got = lee.waitForMessage();
		assertEquals(KIM + "/mobile", got.get("from"));
		assertEquals("3", got.get("before"));
		assertEquals("5", got.get("after"));
		assertNull(got.get("body"));
	}

	@Test
	public void messagesSentWhileOfflineArriveAtTheNextLogin() throws Exception {
		// Destroying the service disconnects kim. Lee then waits for kim's unavailable presence,
		// so the message below has to be held by the server.
		service.onDestroy();
		lee.next("<presence type='unavailable'");
		long before = System.currentTimeMillis();
		lee.send("kim", "퇴근 전에 봐 주세요", "seq", "1");
		Thread.sleep(500);
		// the app starts again: the stored account logs in, then the server delivers
		XmppConnectionService restarted = Robolectric.setupService(XmppConnectionService.class);
		TestHost.waitFor(() -> restarted.getConversations().size() == 1
				&& "퇴근 전에 봐 주세요".equals(restarted.getConversations().get(0).getLatestMessage().getBody()));
		Message m = restarted.getConversations().get(0).getLatestMessage();
		// its time is the server's delay stamp, not the time it came
		assertTrue(m.getTimeSent() >= before - 1 && m.getTimeSent() < before + 400);
		assertEquals(1, m.getSeq());
		restarted.onDestroy();
	}

	@Test
	public void unknownPeerFailsAndSendAgainDelivers() throws Exception {
		Conversation c = chat("park@openfire.chat.example");
		Message m = send(c, "안녕", "", "", "", "", "");
		// Park has no account yet, so the send fails both in the stored row and in memory.
		TestHost.waitFor(() -> db.findMessageByUuid(m.getUuid()).getStatus() == Message.STATUS_SEND_FAILED);
		assertEquals(Message.STATUS_SEND_FAILED, m.getStatus());

		// park joins; "send again" sends the same message
		Peer park = Peer.join(server.getPort(), "park", "박민수");
		// Resending reuses the same uuid and seq 1 and adds no row, which leaves exactly one
		// stored message.
		service.resendFailedMessages(m);
		Map<String, String> got = park.waitForMessage();
		assertEquals(m.getUuid(), got.get("id"));
		assertEquals("1", got.get("seq"));
		TestHost.waitFor(() -> m.getStatus() == Message.STATUS_SEND);
		assertEquals(1, db.getMessages(c, 10).size());
		park.close();
	}

	@Test
	public void pinnedNoticeBecomesTheConversationsNoticeOnBothSides() throws Exception {
		Conversation c = receive("noti", "noti", "내일 회의는 10시", "seq", "1");
		// The received notice message's uuid becomes the conversation's notice key, and
		// getNotiMessages finds the notice text by that key.
		String key = amData.getNotiConversation(c.getUuid());
		assertEquals(c.getLatestMessage().getUuid(), key);
		List<Message> shown = db.getNotiMessages(key);
		assertEquals(1, shown.size());
		assertEquals("내일 회의는 10시", shown.get(0).getNoti());

		// kim pins another: his notice changes, and lee gets it
		Message pin = send(c, "noti", "", "", "점심은 1시", "", "");
		// Kim's own pin switches the key at once, with no wait, and lee receives the noti field.
		assertEquals(pin.getUuid(), amData.getNotiConversation(c.getUuid()));
		assertEquals("점심은 1시", lee.waitForMessage().get("noti"));
	}

	@Test
	public void olderMessagesLoadAndALeftChatComesBack() throws Exception {
		Conversation c = chat(LEE);
		// Sixty rows with times 1000 to 1059 are written straight to the database, without the
		// service knowing about them.
		for (int i = 0; i < 60; i++) {
			Message m = new Message(c, "m" + i, Message.ENCRYPTION_NONE);
			m.setTimeSent(1000 + i);
			m.setStatus(Message.STATUS_RECEIVED);
			db.createMessage(m);
		}
		service.onDestroy();
		XmppConnectionService restarted = Robolectric.setupService(XmppConnectionService.class);
		Conversation again = restarted.getConversations().get(0);
		List<Message> list = messages(again);
		// A fresh service loads only the newest 50, so the oldest one in memory is m10.
		assertEquals(50, list.size());
		assertEquals("m10", list.get(0).getBody());
		AtomicInteger loaded = new AtomicInteger(-1);
		// Asks for messages older than the oldest loaded time; the callback reports 10 (m0 to m9),
		// which brings the total to 60.
		restarted.loadMoreMessages(again, list.get(0).getTimeSent(), new XmppConnectionService.OnMoreMessagesLoaded() {
			public void onMoreMessagesLoaded(int count, Conversation conversation) {
				loaded.set(count);
			}

			public void informUser(int r) {
			}
		});
		TestHost.waitFor(() -> loaded.get() == 10);
		assertEquals("m0", messages(again).get(0).getBody());
		assertEquals(60, messages(again).size());

		// leaving (chat_out): no longer listed, also after a restart; talk brings it back
		restarted.archiveConversation(again);
		assertTrue(restarted.getConversations().isEmpty());
		assertTrue(db.getConversations(Conversation.STATUS_AVAILABLE).isEmpty());
		Conversation back = restarted.findOrCreateConversation(restarted.getAccounts().get(0), Jid.fromString(LEE), false);
		assertEquals(c.getUuid(), back.getUuid());
		assertEquals(50, messages(back).size());
		assertEquals(1, db.getConversations(Conversation.STATUS_AVAILABLE).size());
		restarted.onDestroy();
	}
}
