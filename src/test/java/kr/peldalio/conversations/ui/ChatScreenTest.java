/*
 * Drives the talks tab and one-to-one chats through real activities, XmppConnectionService and a
 * local chat server, with lee, park and choi connected as Peer sockets. setUp registers kim, logs
 * in through the login screen and waits until lee's and park's names are in the roster. Helpers
 * build each activity with Robolectric and idle the main looper, read rows by having list adapters
 * draw them, open context menus by long press and pick items by their shown text. next skips peer
 * stanzas that lack a field. Tests follow profile to chat, the talks list, a notification tap
 * behind the lock screen, the message menu, the side menu, and loading older messages on a pull at
 * the top.
 */
package kr.peldalio.conversations.ui;

import static kr.peldalio.conversations.TestHost.idle;
import static kr.peldalio.conversations.TestHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import kr.peldalio.conversations.Peer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The talks tab and one-to-one chats through the real screens, XmppConnectionService and the chat
// server stand-in: kim uses the app, lee (and park, choi) are raw-socket peers.
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	private static final String KIM = "kim@openfire.chat.example";
	private static final String LEE = "lee@openfire.chat.example";

	private ChatServer server;
	private XmppConnectionService service;
	private AmData amData;
	private Peer lee;
	private Peer park;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		lee = Peer.join(server.getPort(), "lee", "이영희");
		park = Peer.join(server.getPort(), "park", "박민수");
		TestHost.register(service, "kim", "김철수");
		final loginActivity login = TestHost.loggedIn("kim");
		amData = AmData.getInstance(login);
		TestHost.waitFor(() -> service.getAccounts().get(0).getRoster().getContact(Jid.fromString(LEE)).getName() != null
				&& service.getAccounts().get(0).getRoster().getContact(Jid.fromString("park@openfire.chat.example")).getName() != null);
	}

	@After
	public void tearDown() throws Exception {
		lee.close();
		park.close();
		server.stop();
	}

	private static MessageActivity chat(Intent intent) {
		final MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		// Idling lets posted work such as binding and filling the list run before the caller
		// asserts on views.
		idle();
		return chat;
	}

	private static String title(MessageActivity chat) {
		return text(chat.getActionBar().getCustomView(), R.id.txt_name);
	}

	private static ListView messages(MessageActivity chat) {
		return (ListView) chat.findViewById(R.id.messages_view);
	}

	// Row i of a list as its adapter draws it.
	private static View row(ListView list, int i) {
		// Passing no convertView makes a fresh row on every call, so the row reflects the
		// adapter's state at that moment.
		return list.getAdapter().getView(i, null, list);
	}

	private static void send(MessageActivity chat, String text) {
		TestHost.type(chat, R.id.textinput, text);
		chat.findViewById(R.id.textSendButton).performClick();
	}

	// Long-press on message row i: the context menu's dialog.
	private static AlertDialog longPress(MessageActivity chat, int i) {
		final ListView list = messages(chat);
		// getChildAt counts from the first visible row, hence the subtraction; the assertion fails
		// if no menu opened.
		assertTrue(list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> items(AlertDialog menu) {
		final List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	private static void pick(AlertDialog menu, String item) {
		// The position is the label's index in the menu, so items are picked by the text the user
		// sees.
		menu.getListView().performItemClick(null, items(menu).indexOf(item), 0);
		idle();
	}

	// The next message the peer gets that has the field (a text has a body, a read count after).
	private static Map<String, String> next(Peer peer, String field) throws Exception {
		Map<String, String> got = peer.waitForMessage();
		// Discards stanzas without the field, for example read-count reports while a text is
		// awaited.
		while (!got.containsKey(field)) {
			got = peer.waitForMessage();
		}
		return got;
	}

	// The colleague's profile → talk: its talk button opens the chat.
	private static MessageActivity talkTo(String jid) {
		// The extras name kim as the account and the colleague as the contact.
		final Intent profile = new Intent("view_contact").putExtra("account", KIM).putExtra("contact", jid)
				.putExtra("myaccount", "other");
		final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		idle();
		activity.findViewById(R.id.profile_talk_btn).performClick();
		// The chat is built from the intent that the profile's talk button started.
		return chat(shadowOf(activity).getNextStartedActivity());
	}

	private MessangerMainActivity talksTab() throws Exception {
		final MessangerMainActivity main = Robolectric.buildActivity(MessangerMainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.talk_tab_layout).performClick();
		idle();
		return main;
	}

	private static ListView talks(MessangerMainActivity main) {
		return (ListView) main.findViewById(R.id.talk_list);
	}

	@Test
	public void oneToOneChatSendsReceivesAndShowsReadCounts() throws Exception {
		final MessageActivity chat = talkTo(LEE);
		assertEquals("이영희", title(chat));
		send(chat, "안녕하세요");
		final ListView list = messages(chat);
		// sent: time and "1" who has not read it yet, once the server has it
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.message_read_num).equals("1"));
		assertEquals("안녕하세요", text(row(list, 0), R.id.message_body));
		assertFalse(text(row(list, 0), R.id.message_time).isEmpty());
		assertEquals("", text(chat, R.id.textinput));
		Map<String, String> got = next(lee, "body");
		assertEquals("안녕하세요", got.get("body"));
		assertEquals("1", got.get("seq"));
		// lee reads it: nobody left to read
		lee.sendRead("kim", 0, 1);
		TestHost.waitFor(() -> text(row(list, 0), R.id.message_read_num).equals(""));
		// the status row marks how far lee has read
		TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Message.TYPE_STATUS, ((Message) list.getAdapter().getItem(1)).getType());
		// lee answers; the open chat shows it and tells lee it is read
		lee.send("kim", "반가워요", "seq", "2");
		// Accepts only a list of two whose second item is not the status row.
		TestHost.waitFor(() -> list.getAdapter().getCount() == 2
				&& ((Message) list.getAdapter().getItem(1)).getType() != Message.TYPE_STATUS);
		assertEquals("반가워요", text(row(list, 1), R.id.message_body));
		// A one-to-one chat hides the sender's name on received rows.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.message_row_name).getVisibility());
		// The open chat reports the read range before 1 and after 2 for lee's seq-2 message.
		got = next(lee, "after");
		assertEquals("1", got.get("before"));
		assertEquals("2", got.get("after"));
	}

	@Test
	public void theKeyAppsResultRefreshesTheMessages() throws Exception {
		final MessageActivity chat = talkTo(LEE);
		final Conversation conversation = service.getConversations().get(0);
		// the key app has decrypted a message; its result comes back to the chat
		conversation.add(new Message(conversation, "풀린 글", Message.ENCRYPTION_DECRYPTED));
		chat.onActivityResult(MessageActivity.REQUEST_DECRYPT_PGP, Activity.RESULT_OK, null);
		assertEquals("풀린 글", text(row(messages(chat), 0), R.id.message_body));
	}

	@Test
	public void talksTabOrdersChatsWithLastMessageAndUnreadMarks() throws Exception {
		park.send("kim", "먼저 보낸 글", "seq", "1");
		// The pause makes park's message strictly older than lee's two, which fixes the order on
		// the tab.
		Thread.sleep(20);
		lee.send("kim", "나중 글", "seq", "1");
		lee.send("kim", "또 보낸 글", "seq", "2");
		// Index 1 in the service's list is lee's conversation, and waiting for its seq 2 ensures
		// both of lee's messages are in.
		TestHost.waitFor(() -> service.getConversations().size() == 2 && service.getConversations().get(1).getLatestMessage().getSeq() == 2);
		final MessangerMainActivity main = talksTab();
		final ListView talks = talks(main);
		// newest first, with the last message, its time and the unread count
		assertEquals(2, talks.getAdapter().getCount());
		assertEquals("이영희", text(row(talks, 0), R.id.talk_row_name));
		assertEquals("또 보낸 글", text(row(talks, 0), R.id.talk_row_message));
		assertEquals("2", text(row(talks, 0), R.id.talk_row_unread));
		assertFalse(text(row(talks, 0), R.id.talk_row_time).isEmpty());
		assertEquals("박민수", text(row(talks, 1), R.id.talk_row_name));
		assertEquals("1", text(row(talks, 1), R.id.talk_row_unread));
		// open park's chat from its row: read, so the mark goes
		talks.performItemClick(row(talks, 1), 1, 1);
		final MessageActivity chat = chat(shadowOf(main).getNextStartedActivity());
		assertEquals("박민수", title(chat));
		assertEquals("먼저 보낸 글", text(row(messages(chat), 0), R.id.message_body));
		assertEquals(View.GONE, row(talks, 1).findViewById(R.id.talk_row_unread).getVisibility());
		assertEquals("1", next(park, "after").get("after"));
		// only the open chat is quiet: lee's message notifies and counts on the badge
		amData.setMainNoti(true);
		final int badge = amData.getNotiNum();
		final NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Park's chat is open, so lee's message still notifies and raises the badge by one.
		lee.send("kim", "잠깐요", "seq", "3");
		TestHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals(badge + 1, amData.getNotiNum());
		// park's new message moves park's chat to the top, with no notification
		park.send("kim", "다시", "seq", "2");
		TestHost.waitFor(() -> text(row(talks, 0), R.id.talk_row_name).equals("박민수"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals(badge + 1, amData.getNotiNum());
		// edit mode: leave lee's chat
		main.findViewById(R.id.edit_btn_layer).performClick();
		assertEquals(View.VISIBLE, row(talks, 1).findViewById(R.id.talk_row_delete).getVisibility());
		row(talks, 1).findViewById(R.id.talk_row_delete).performClick();
		idle();
		assertEquals(1, talks.getAdapter().getCount());
		assertEquals(1, service.getConversations().size());
		// the new-chat button opens a chat that asks whom to invite
		main.findViewById(R.id.edit_btn_layer).performClick();
		main.findViewById(R.id.chat_btn).performClick();
		final Intent newChat = shadowOf(main).getNextStartedActivity();
		assertEquals("talklist", newChat.getStringExtra("titleName"));
		final MessageActivity invite = chat(newChat);
		// The new chat starts UserInviteActivity straight away, carrying the member extra.
		final Intent picker = shadowOf(invite).getNextStartedActivity();
		assertEquals(UserInviteActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("abcd", picker.getStringExtra("member"));
	}

	@Test
	public void aConversationUpdateBeforeTheTalksTabIsLaidOutIsShownOnceItIs() throws Exception {
		lee.send("kim", "방금 온 글", "seq", "1");
		TestHost.waitFor(() -> service.getConversations().size() == 1);
		// the screen is bound and registered, but its pager has not made the talks tab yet
		final ActivityController<MessangerMainActivity> starting = Robolectric.buildActivity(MessangerMainActivity.class).create().start();
		idle();
		service.updateConversationUi();
		final MessangerMainActivity main = starting.postCreate(null).resume().visible().get();
		idle();
		main.findViewById(R.id.talk_tab_layout).performClick();
		idle();
		// The update sent before layout still shows up once the tab exists, and the empty-state
		// view stays hidden.
		assertEquals("방금 온 글", text(row(talks(main), 0), R.id.talk_row_message));
		assertEquals(View.VISIBLE, main.findViewById(R.id.chat_btn).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.edit_btn_layer).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.nochat).getVisibility());
	}

	@Test
	public void notificationTapOpensTheChatAfterTheLockScreen() throws Exception {
		amData.setMainNoti(true);
		// With a lock password set, opening the chat must also start the lock screen.
		amData.setLockPass("Y");
		lee.send("kim", "급한 일입니다", "seq", "1");
		final NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		TestHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		final Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		final NotiCheckActivity check = Robolectric.buildActivity(NotiCheckActivity.class, tap).setup().get();
		final indexActivity index = Robolectric.buildActivity(indexActivity.class, shadowOf(check).getNextStartedActivity()).setup().get();
		// Advancing the main looper 500 ms lets indexActivity's delayed step start the chat with
		// the noti extra.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final Intent open = shadowOf(index).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("noti", false));
		final MessageActivity chat = chat(open);
		assertEquals(lockScreenActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertEquals("이영희", title(chat));
		assertEquals("급한 일입니다", text(row(messages(chat), 0), R.id.message_body));
		// Opening the chat cancels its notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void longPressCopiesSharesAndPinsANotice() throws Exception {
		lee.send("kim", "회의는 3시", "seq", "1");
		TestHost.waitFor(() -> service.getConversations().size() == 1);
		MessageActivity chat = talkTo(LEE);
		AlertDialog menu = longPress(chat, 0);
		// A received text offers exactly these three items, and there is no resend item.
		assertEquals(List.of("텍스트 복사", "공유하기", "상단 공지로 등록"), items(menu));
		pick(menu, "텍스트 복사");
		final ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("회의는 3시", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		pick(longPress(chat, 0), "공유하기");
		// Sharing starts a chooser that wraps an ACTION_SEND plain-text intent carrying the
		// message.
		final Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("회의는 3시", share.getStringExtra(Intent.EXTRA_TEXT));
		// pin: lee gets the notice, the bar shows it here
		pick(longPress(chat, 0), "상단 공지로 등록");
		// Pinning sends a stanza with body "noti" and the text in the noti field, shows the bar
		// and adds a local notice row at index 1.
		final Map<String, String> got = next(lee, "body");
		assertEquals("noti", got.get("body"));
		assertEquals("회의는 3시", got.get("noti"));
		final View bar = chat.findViewById(R.id.notice_layer);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("회의는 3시", text(bar, R.id.notice_body_text));
		assertEquals("공지 등록: 회의는 3시", text(row(messages(chat), 1), R.id.message_body));
		// close it, show it again, delete it
		chat.findViewById(R.id.notice_body).performClick();
		chat.findViewById(R.id.notice_close).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		chat.findViewById(R.id.notice_btn).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		chat.findViewById(R.id.notice_body).performClick();
		chat.findViewById(R.id.notice_delete).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		final String uuid = service.getConversations().get(0).getUuid();
		// Deleting the notice clears the conversation's notice key to "".
		assertEquals("", amData.getNotiConversation(uuid));
		// lee pins one: the chat shows it when opened
		lee.send("kim", "noti", "noti", "점심은 12시", "seq", "3");
		// Lee's pin arrives as a stanza with a noti field; once its key is stored, a newly opened
		// chat shows the bar.
		TestHost.waitFor(() -> !amData.getNotiConversation(uuid).isEmpty());
		chat = talkTo(LEE);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.notice_layer).getVisibility());
		assertEquals("점심은 12시", text(chat.findViewById(R.id.notice_layer), R.id.notice_body_text));
	}

	@Test
	public void failedSendOffersSendAgain() throws Exception {
		// choi has no account yet: the server refuses the message
		final Conversation conversation = service.findOrCreateConversation(service.getAccounts().get(0),
				Jid.fromString("choi@openfire.chat.example"), false);
		final Intent intent = new Intent(service, MessageActivity.class).setType(MessageActivity.VIEW_CONVERSATION)
				.putExtra(MessageActivity.CONVERSATION, conversation.getUuid());
		final MessageActivity chat = chat(intent);
		send(chat, "가입했나요?");
		final ListView list = messages(chat);
		// Choi has no account, so the read-count column shows the failure text instead of a count.
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.message_read_num).equals("전송 실패"));
		final AlertDialog menu = longPress(chat, 0);
		assertTrue(items(menu).contains("다시 보내기"));
		// Choi joins only for the resend and is closed by the try block. After delivery the column
		// shows "1" and the resend item is gone.
		try (Peer choi = Peer.join(server.getPort(), "choi", "최지우")) {
			pick(menu, "다시 보내기");
			assertEquals("가입했나요?", next(choi, "body").get("body"));
			TestHost.waitFor(() -> text(row(list, 0), R.id.message_read_num).equals("1"));
			assertFalse(items(longPress(chat, 0)).contains("다시 보내기"));
		}
	}

	@Test
	public void sideMenuTogglesAlarmAndFavouriteListsMembersAndLeaves() throws Exception {
		final MessageActivity chat = talkTo(LEE);
		final String uuid = service.getConversations().get(0).getUuid();
		amData.setMainNoti(true);
		// The first alarm click turns off both the main notification switch and sound; the second
		// turns only the main switch back on.
		chat.findViewById(R.id.sidebar_alarm).performClick();
		assertFalse(amData.getMainNoti());
		assertFalse(amData.getNotiSound());
		assertEquals("알림 꺼짐", text(chat, R.id.sidebar_alarm_text));
		chat.findViewById(R.id.sidebar_alarm).performClick();
		assertTrue(amData.getMainNoti());
		chat.findViewById(R.id.sidebar_favorite).performClick();
		// Favouriting puts the uuid in both of AmData's favourite lists.
		assertEquals(List.of(uuid), amData.getFavoriteList());
		assertEquals(List.of(uuid), amData.getFavoriteConversation());
		assertEquals("즐겨찾기 해제", text(chat, R.id.sidebar_favorite_txt));
		// the member list: lee
		final ListView members = (ListView) chat.findViewById(R.id.talklist);
		assertEquals("이영희", text(row(members, 0), R.id.name));
		// leave: back to the main screen, the chat is gone from the talks tab
		chat.findViewById(R.id.chat_out).performClick();
		assertEquals(MessangerMainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertTrue(chat.isFinishing());
		assertEquals(0, service.getConversations().size());
		assertEquals(0, talks(talksTab()).getAdapter().getCount());
	}

	@Test
	public void olderMessagesLoadWhenScrolledToTheTop() throws Exception {
		for (int i = 1; i <= 60; i++) {
			lee.send("kim", "글 " + i, "seq", "" + i);
		}
		TestHost.waitFor(() -> service.getConversations().size() == 1
				&& service.getConversations().get(0).getLatestMessage().getSeq() == 60);
		// as after a restart, the newest 50 are in memory
		service.getConversations().get(0).trim();
		final MessageActivity chat = talkTo(LEE);
		final ListView list = messages(chat);
		assertEquals(50, list.getAdapter().getCount());
		assertEquals("글 11", text(row(list, 0), R.id.message_body));
		list.setSelection(0);
		idle();
		final long now = SystemClock.uptimeMillis();
		// Down, a 100-pixel move downward, then up, all at the top of the list, is the pull that
		// loads the remaining 10 older messages, which puts message 1 first.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 100, 200, 0));
		TestHost.waitFor(() -> list.getAdapter().getCount() == 60);
		assertEquals("글 1", text(row(list, 0), R.id.message_body));
	}
}
