/*
 * Exercises group rooms from kim's app against a local chat server, with three other accounts
 * connected as raw XMPP peers that send stanzas and report what they receive. setUp registers all
 * four accounts in two departments and waits until the service holds their contacts with groups,
 * so the invite picker can be grouped. Activities are built with Robolectric controllers kept in a
 * map, so the helpers can pause, stop, restart and resume a chat around the invite picker and
 * deliver its result in Android's order. Tests assert both on what the screens show and on what
 * the peers observe.
 */
package kr.peldalio.conversations.ui;

import static kr.peldalio.conversations.TestHost.idle;
import static kr.peldalio.conversations.TestHost.open;
import static kr.peldalio.conversations.TestHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;
import kr.peldalio.conversations.Peer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.ListItem;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.utils.HorizontalListView;
import kr.peldalio.conversations.xmpp.jid.Jid;

// Group chats, talk search and conversation settings through the real screens,
// XmppConnectionService and the chat server stand-in: kim uses the app; lee, choi and park are
// raw-socket peers. The departments are two of UserInviteActivity's fixed group names, copied as
// its escaped literals stand.
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

	/**
	 * This suffix turns an account id into a bare JID, for example "kim" + D.
	 */
	private static final String D = "@openfire.chat.example";
	/**
	 * leesRoom creates the room at this fixed address; the other tests that use it address it
	 * directly.
	 */
	private static final String ROOM = "55501234@conference.openfire.chat.example";
	/**
	 * kim and lee are registered in GROUP1, choi and park in GROUP2; the picker is expected to
	 * list GROUP1 first because it is kim's own department.
	 */
	private static final String GROUP1 = "\uacbd\uc601\uc9c0\uc6d0\ud300";
	private static final String GROUP2 = "\ucee8\uc124\ud305\uadf8\ub8f9";

	private ChatServer server;
	private XmppConnectionService service;
	private Peer lee;
	private Peer choi;
	private Peer park;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		TestHost.register(service, "kim", "김철수", GROUP1);
		TestHost.register(service, "lee", "이영희", GROUP1);
		TestHost.register(service, "choi", "최지우", GROUP2);
		TestHost.register(service, "park", "박민수", GROUP2);
		lee = Peer.join(server.getPort(), "lee", "이영희");
		choi = Peer.join(server.getPort(), "choi", "최지우");
		park = Peer.join(server.getPort(), "park", "박민수");
		TestHost.loggedIn("kim");
		// Both parts of the condition are needed: the contacts can arrive before their groups, and
		// the picker groups rows by department.
		TestHost.waitFor(() -> service.databaseBackend.getContacts().size() == 4
				&& service.databaseBackend.getContacts().stream().allMatch(c -> c.getGroup() != null && !c.getGroup().isEmpty()));
	}

	@After
	public void tearDown() throws Exception {
		lee.close();
		choi.close();
		park.close();
		server.stop();
	}

	// Each chat's controller, so that the full-screen picker stops and restarts it as Android does.
	private final Map<MessageActivity, ActivityController<MessageActivity>> controllers = new HashMap<>();

	private MessageActivity chat(Intent intent) {
		// setup() runs create, start and resume; the controller is kept so the picker helpers can
		// drive this chat's lifecycle later.
		final ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	private static String title(MessageActivity chat) {
		// The title is the name text followed by the count text, which gives strings such as "…,
		// 최지우 (3명)" in the assertions.
		return text(chat.getActionBar().getCustomView(), R.id.txt_name) + text(chat.getActionBar().getCustomView(), R.id.txt_num);
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row, so the row reflects the
		// adapter's data at the moment of the call.
		return list.getAdapter().getView(i, null, list);
	}

	// Ticks the invite picker's row with the name.
	private static void tick(UserInviteActivity invite, String name) {
		final ExpandableListView list = (ExpandableListView) invite.findViewById(R.id.choose_contact_list);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Searches every group and every child and clicks the first match. The click goes through
		// the flat position, because ExpandableListView maps item clicks from flat positions.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((ListItem) adapter.getChild(g, c)).getName().equals(name)) {
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
					return;
				}
			}
		}
		fail(name + " not offered");
	}

	// The picker the chat asked for, in front of the stopped chat.
	private ActivityController<UserInviteActivity> picking(MessageActivity chat) {
		// The chat is paused before the picker is built and stopped after it resumes, as Android
		// does. peek leaves the picker intent queued so that complete can consume it when it
		// delivers the result.
		controllers.get(chat).pause();
		final ActivityController<UserInviteActivity> picker = Robolectric
				.buildActivity(UserInviteActivity.class, shadowOf(chat).peekNextStartedActivity()).setup();
		controllers.get(chat).stop();
		return picker;
	}

	// The picker the chat asked for, with the names ticked.
	private UserInviteActivity picker(MessageActivity chat, String... names) {
		final UserInviteActivity invite = picking(chat).get();
		for (String name : names) {
			tick(invite, name);
		}
		return invite;
	}

	// Completes the picker and hands its result to the restarted chat, which then resumes; then the
	// room is configured and the invitations go out (after 1 s and 2.5 s).
	private void complete(MessageActivity chat, UserInviteActivity invite) {
		invite.findViewById(R.id.complete_btn).performClick();
		assertTrue(invite.isFinishing());
		// Restart, then the result, then resume: the chat must see the picked members before it
		// resumes.
		controllers.get(chat).restart();
		// getNextStartedActivity consumes the picker intent that picking only peeked at.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), shadowOf(invite).getResultCode(),
				shadowOf(invite).getResultIntent());
		controllers.get(chat).resume();
		// 2500 ms covers both delayed steps, the configuration at 1 s and the invitations at 2.5
		// s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
	}

	private Conversation room() {
		// Returns the first multi-user conversation, or null; the tests use null to mean that no
		// room is joined or that the room was left.
		return service.getConversations().stream().filter(c -> c.getMode() == Conversation.MODE_MULTI).findFirst().orElse(null);
	}

	// The next message the peer gets that holds the text (e.g. "<body>"; read counts are skipped).
	private static Map<String, String> next(Peer peer, String part) throws Exception {
		Map<String, String> got = peer.waitForMessage();
		while (!got.get("xml").contains(part)) {
			got = peer.waitForMessage();
		}
		return got;
	}

	private static void send(MessageActivity chat, String text) {
		TestHost.type(chat, R.id.textinput, text);
		chat.findViewById(R.id.textSendButton).performClick();
	}

	// lee makes the room ROOM and invites kim and choi: kim's app joins it and opens it.
	private MessageActivity leesRoom() throws Exception {
		// Presence sent to ROOM/lee with the MUC namespace joins or creates the room under the
		// nickname lee. The next message asks the room to invite kim and choi.
		lee.raw("<presence to='" + ROOM + "/lee'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		lee.raw("<message to='" + ROOM + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='kim" + D
				+ "'/><invite to='choi" + D + "'/></x></message>");
		// Three members: lee, kim and choi.
		TestHost.waitFor(() -> room() != null && service.getRoomMembers(room()).size() == 3);
		final Intent intent = new Intent(service, MessageActivity.class).setType(MessageActivity.VIEW_CONVERSATION)
				.putExtra(MessageActivity.CONVERSATION, room().getUuid());
		return chat(intent);
	}

	@Test
	public void newChatButtonMakesARoomOfThreeWithMessagesBothWays() throws Exception {
		// A message from lee first makes a one-to-one talk, so the talk list has one conversation
		// before the main screen opens.
		lee.send("kim", "안녕", "seq", "1");
		TestHost.waitFor(() -> service.getConversations().size() == 1);
		final MessangerMainActivity main = open(MessangerMainActivity.class, null);
		main.findViewById(R.id.talk_tab_layout).performClick();
		main.findViewById(R.id.chat_btn).performClick();
		final MessageActivity chat = chat(shadowOf(main).getNextStartedActivity());
		// the picker: departments, own first; the ticked people in the strip, where a tap takes one off
		assertEquals("abcd", shadowOf(chat).peekNextStartedActivity().getStringExtra("member"));
		final UserInviteActivity invite = picker(chat, "이영희", "최지우", "박민수");
		final ExpandableListAdapter groups = ((ExpandableListView) invite.findViewById(R.id.choose_contact_list)).getExpandableListAdapter();
		assertEquals(List.of(GROUP1, GROUP2), List.of(groups.getGroup(0), groups.getGroup(1)));
		final HorizontalListView strip = (HorizontalListView) invite.findViewById(R.id.horizontalview);
		assertEquals(3, strip.getAdapter().getCount());
		// Tapping the strip's third entry unticks that person, so the strip drops from three
		// entries to two and the title counts two.
		strip.performItemClick(null, 2, 0);
		assertEquals(2, strip.getAdapter().getCount());
		assertEquals("대화상대 초대 (2명)", text(invite, R.id.invite_title));
		complete(chat, invite);
		final Conversation room = room();
		// The app names a new room with eight digits at the conference domain.
		assertTrue(room.getJid().toString().matches("\\d{8}@conference\\.openfire\\.chat\\.example"));
		for (Peer peer : new Peer[] { lee, choi }) {
			// Each invited peer gets an invitation relayed from kim, and the server already lists
			// all three members.
			next(peer, "<invite from='kim" + D + "'");
			assertEquals(List.of("kim" + D, "lee" + D, "choi" + D), peer.members(room.getJid().toString()));
		}
		TestHost.waitFor(() -> service.getRoomMembers(room).size() == 3);
		// the invited made owners (asked again until the change has reached the server)
		TestHost.waitFor(() -> {
			lee.raw("<iq type='get' id='o1' to='" + room.getJid() + "'><query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='owner'/></query></iq>");
			final String owners = lee.next("<iq");
			return owners.contains("jid='lee" + D + "'") && owners.contains("jid='choi" + D + "'");
		});
		// the room opens: its members in the title and the side menu
		final MessageActivity open = chat(shadowOf(chat).getNextStartedActivity());
		assertEquals("김철수, 이영희, 최지우 (3명)", title(open));
		// The side-menu list holds one row more than the members, so one is subtracted.
		assertEquals(3, list(open, R.id.talklist).getAdapter().getCount() - 1);
		send(open, "다들 안녕하세요");
		for (Peer peer : new Peer[] { lee, choi }) {
			// Filtering on "<body>" skips the read-count messages the peers also receive.
			final Map<String, String> got = next(peer, "<body>");
			assertEquals("groupchat", got.get("type"));
			assertEquals(room.getJid() + "/kim", got.get("from"));
			assertEquals("다들 안녕하세요", got.get("body"));
		}
		// lee's message reaches choi through the room and appears in kim's list as the second row,
		// after kim's own message, with lee's display name.
		lee.sendRoom(room.getJid().toString(), "반갑습니다", 2);
		assertEquals("반갑습니다", next(choi, "<body>").get("body"));
		final ListView messages = list(open, R.id.messages_view);
		TestHost.waitFor(() -> messages.getAdapter().getCount() == 2);
		assertEquals("반갑습니다", text(row(messages, 1), R.id.message_body));
		assertEquals("이영희", text(row(messages, 1), R.id.message_row_name));
	}

	@Test
	public void aOneToOneChatsSideMenuInvitesIntoANewRoom() throws Exception {
		// The one-to-one chat with lee is created directly through the service, without the main
		// screen.
		final Conversation single = service.findOrCreateConversation(service.getAccounts().get(0),
				Jid.fromString("lee" + D), false);
		final MessageActivity chat = chat(new Intent(service, MessageActivity.class).setType(MessageActivity.VIEW_CONVERSATION)
				.putExtra(MessageActivity.CONVERSATION, single.getUuid()));
		chat.findViewById(R.id.chat_sidemenu_invite).performClick();
		// the partner is in the strip already, once even after the picker was in the background
		final UserInviteActivity invite = picking(chat).pause().stop().restart().resume().get();
		tick(invite, "최지우");
		final ListAdapter strip = ((HorizontalListView) invite.findViewById(R.id.horizontalview)).getAdapter();
		// The strip holds two entries: the partner and choi.
		assertEquals(2, strip.getCount());
		// only the partner has no delete mark, also on a row drawn again for another place
		assertEquals(View.VISIBLE, strip.getView(1, strip.getView(0, null, null), null).findViewById(R.id.invite_list_delete).getVisibility());
		complete(chat, invite);
		for (Peer peer : new Peer[] { lee, choi }) {
			next(peer, "<invite from='kim" + D + "'");
		}
		TestHost.waitFor(() -> room() != null && service.getRoomMembers(room()).size() == 3);
		// Two conversations: the one-to-one chat, which is kept, and the new room.
		assertEquals(2, service.getConversations().size());
		assertEquals("김철수, 이영희, 최지우 (3명)", title(chat(shadowOf(chat).getNextStartedActivity())));
	}

	@Test
	public void anInvitationJoinsTheRoomAndAFourthMemberSeesLaterMessages() throws Exception {
		final MessageActivity chat = leesRoom();
		assertEquals(3, list(chat, R.id.talklist).getAdapter().getCount() - 1);
		// side menu → invite: only park is left to pick
		chat.findViewById(R.id.chat_sidemenu_invite).performClick();
		// The "members" extra lists the three current members separated by '|', which leaves only
		// park to pick.
		assertEquals(3, shadowOf(chat).peekNextStartedActivity().getStringExtra("members").split("[|]").length);
		complete(chat, picker(chat, "박민수"));
		next(park, "<invite from='kim" + D + "'");
		TestHost.waitFor(() -> service.getRoomMembers(room()).size() == 4);
		// park's own view of the room also counts four members.
		assertEquals(4, park.members(ROOM).size());
		send(chat, "박민수님 환영합니다");
		assertEquals("박민수님 환영합니다", next(park, "<body>").get("body"));
		lee.sendRoom(ROOM, "어서 오세요", 5);
		assertEquals("어서 오세요", next(park, "<body>").get("body"));
		// A freshly opened chat shows all four members and the count 4.
		assertEquals("김철수, 박민수, 이영희, 최지우 (4명)", title(chat(new Intent(service, MessageActivity.class)
				.setType(MessageActivity.VIEW_CONVERSATION).putExtra(MessageActivity.CONVERSATION, room().getUuid()))));
	}

	@Test
	public void aMemberLeavingDropsFromTheListAndLeavingTellsTheOthers() throws Exception {
		final MessageActivity chat = leesRoom();
		assertEquals("김철수, 이영희, 최지우 (3명)", title(chat));
		choi.leaveRoom(ROOM);
		final ListView members = list(chat, R.id.talklist);
		// The member list shrinks only after choi's leave presence reaches the app.
		TestHost.waitFor(() -> members.getAdapter().getCount() - 1 == 2);
		assertEquals("김철수, 이영희 (2명)", title(chat));
		// The order is lee, then kim.
		assertEquals(List.of("lee" + D, "kim" + D), service.getRoomMembers(room()));
		// kim leaves: lee is told, and the room is gone from kim's talks
		chat.findViewById(R.id.chat_out).performClick();
		// affiliation 'none' in kim's leave presence shows that kim gave up membership, rather
		// than just going offline.
		assertTrue(lee.next("<presence from='" + ROOM + "/kim' type='unavailable'").contains("affiliation='none'"));
		assertEquals(List.of("lee" + D), lee.members(ROOM));
		// The room is also removed from the service's conversations.
		assertNull(room());
	}

	@Test
	public void roomsAreJoinedAgainAtLogin() throws Exception {
		leesRoom();
		// The first service stops. choi then leaves while kim is offline, and the wait for lee to
		// see it makes sure the server has taken the change before the restart.
		service.onDestroy();
		choi.leaveRoom(ROOM);
		lee.next("<presence from='" + ROOM + "/choi' type='unavailable'");
		// the app starts again: the stored account logs in and joins its room
		service = TestHost.startService(server.getPort());
		// Both the service's member list and the room's user list must reach two, so the rejoin
		// has to pick up the server's current members rather than the three it knew before.
		TestHost.waitFor(() -> room() != null && service.getRoomMembers(room()).size() == 2
				&& room().getMucOptions().getUsers().size() == 2);
		assertEquals(List.of("lee" + D, "kim" + D), service.getRoomMembers(room()));
	}

	@Test
	public void talkSearchFindsTheRoomByItsMembersNames() throws Exception {
		leesRoom();
		final MessangerMainActivity main = open(MessangerMainActivity.class, null);
		main.findViewById(R.id.talk_tab_layout).performClick();
		main.findViewById(R.id.search_btn2).performClick();
		final TalkSearchActivity search = open(TalkSearchActivity.class, shadowOf(main).getNextStartedActivity());
		TestHost.type(search, R.id.search_edit, "최지우");
		final ListView found = list(search, R.id.talk_search_list);
		assertEquals(1, found.getAdapter().getCount());
		// The row names the members other than kim, while the count of 3 includes kim.
		assertEquals("최지우, 이영희", text(row(found, 0), R.id.talk_row_name));
		assertEquals("3", text(row(found, 0), R.id.talk_row_people_num));
		// A term that matches no member empties the list.
		TestHost.type(search, R.id.search_edit, "없는 이름");
		assertEquals(0, list(search, R.id.talk_search_list).getAdapter().getCount());
		TestHost.type(search, R.id.search_edit, "이영희");
		found.performItemClick(row(list(search, R.id.talk_search_list), 0), 0, 0);
		assertEquals("김철수, 이영희, 최지우 (3명)", title(chat(shadowOf(search).getNextStartedActivity())));
	}

	@Test
	public void settingsRenameExportToMailAndDeleteMessages() throws Exception {
		final MessageActivity chat = leesRoom();
		lee.sendRoom(ROOM, "회의는 3시", 1);
		// The wait makes sure lee's message is stored before it is exported.
		TestHost.waitFor(() -> room().getLatestMessage().getSeq() == 1);
		chat.findViewById(R.id.sidebar_setting).performClick();
		final ActivityController<ConversationSettingActivity> controller = Robolectric
				.buildActivity(ConversationSettingActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
		final ConversationSettingActivity settings = controller.get();
		assertEquals("김철수, 이영희, 최지우", text(settings, R.id.conversation_name_text));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.three_man).getVisibility());
		// rename
		settings.findViewById(R.id.conversation_name).performClick();
		final ConversationSettingEditActivity edit = open(ConversationSettingEditActivity.class, shadowOf(settings).getNextStartedActivity());
		TestHost.type(edit, R.id.conversation_name_edit_text, "프로젝트방");
		edit.findViewById(R.id.conversation_name_complete).performClick();
		assertTrue(edit.isFinishing());
		// Cycling the settings screen through the background makes it read the new name when it
		// resumes.
		controller.pause().stop().restart().resume();
		assertEquals("프로젝트방", text(settings, R.id.conversation_name_text));
		final Intent open = new Intent(service, MessageActivity.class).setType(MessageActivity.VIEW_CONVERSATION)
				.putExtra(MessageActivity.CONVERSATION, room().getUuid());
		assertEquals("프로젝트방", text(chat(open).getActionBar().getCustomView(), R.id.txt_name));
		// mail export: a text file of the messages, sent to the own company address (the app's
		// folder, which the emoji sets' unpacking makes in the background, is there)
		new java.io.File(Common.ex_storage).mkdirs();
		settings.findViewById(R.id.conversation_to_mail).performClick();
		final Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail goes to kim's company address as its first recipient.
		assertEquals("kim@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		final String file = new String(Files.readAllBytes(Paths.get(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())), "UTF-8");
		// Each exported line has the form "Id: <room>/<nick>,body: <text>".
		assertTrue(file, file.contains("Id: " + ROOM + "/lee,body: 회의는 3시"));
		// exported again: each message once; and a file that cannot be written says so
		settings.findViewById(R.id.conversation_to_mail).performClick();
		// A second export gives an identical file, so the file is rewritten and not appended to.
		assertEquals(file, new String(Files.readAllBytes(Paths.get(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())), "UTF-8"));
		final String storage = Common.ex_storage;
		// A path below a regular file cannot be made into a folder, so this export fails. The old
		// path is put back before the next steps.
		Common.ex_storage = Files.createTempFile("plain", ".txt") + "/AM/.";
		settings.findViewById(R.id.conversation_to_mail).performClick();
		Common.ex_storage = storage;
		assertEquals(settings.getString(R.string.file_save_fail), ShadowToast.getTextOfLatestToast());
		// delete: "확인" deletes, on the open chat too
		settings.findViewById(R.id.message_delete).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// On this dialog the negative button is the one that deletes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, service.databaseBackend.getMessages(room()).size());
		// onConversationUpdate is called by hand so that the open chat reloads and shows the
		// deletion.
		chat.onConversationUpdate();
		idle();
		assertEquals(0, list(chat, R.id.messages_view).getAdapter().getCount());
	}
}
