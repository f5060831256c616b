/*
 * Tests the vote feature from both sides under Robolectric: the app's kim account opens its chat
 * with lee, reaches VoteActivity through the side menu or through vote messages, creates votes in
 * VoteCreateActivity and picks choices in the list rows. lee, a Peer on the same server, sends raw
 * XMPP to create, answer and delete votes and records what it receives. create stores the form's
 * request intent in the static field request, so created has to follow the create call whose form
 * it completes. Votes are found in the list by seq, the id the server answers with.
 */
package kr.peldalio.conversations.ui;

import static kr.peldalio.conversations.TestHost.open;
import static kr.peldalio.conversations.TestHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chatserver.ChatServer;
import kr.peldalio.conversations.Peer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Vote;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.Jid;

// Votes through the real screens, XmppConnectionService and the chat server stand-in: kim uses
// the app, lee is a plain XMPP client on a socket.
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

	private static final String LEE = "lee@openfire.chat.example";
	/**
	 * Ids of the create form's three choice fields, so create accepts at most three choices.
	 */
	private static final int[] CHOICES = { R.id.vote_edit_choice_text0, R.id.vote_edit_choice_text1,
			R.id.vote_edit_choice_text2 };

	/**
	 * Static so the static helpers share it; it holds only the intent of the latest create call.
	 */
	private static Intent request;
	private ChatServer server;
	private XmppConnectionService service;
	private Conversation chat;
	private Peer lee;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		// kim's registration through the service must answer "ok" before the account logs in.
		assertEquals("ok", TestHost.register(service, "kim"));
		lee = Peer.join(server.getPort(), "lee", "이영희");
		TestHost.loggedIn("kim");
		// The lee conversation is kept in chat; a second conversation, with park, also exists
		// before every test.
		chat = service.findOrCreateConversation(service.getAccounts().get(0), Jid.fromString(LEE), false);
		service.findOrCreateConversation(service.getAccounts().get(0), Jid.fromString("park@openfire.chat.example"), false);
	}

	@After
	public void tearDown() throws Exception {
		lee.close();
		server.stop();
	}

	// kim's chat with lee, as a profile's talk button opens it.
	private MessageActivity openChat() {
		// Opens MessageActivity with the view-conversation type and chat's uuid.
		return open(MessageActivity.class, new Intent(service, MessageActivity.class)
				.setType(MessageActivity.VIEW_CONVERSATION).putExtra(MessageActivity.CONVERSATION, chat.getUuid()));
	}

	// The side menu's vote button.
	private VoteActivity openVotes() {
		final MessageActivity messages = openChat();
		messages.findViewById(R.id.sidebar_vote).performClick();
		final VoteActivity votes = open(VoteActivity.class, shadowOf(messages).getNextStartedActivity());
		// The side-menu button must lead to VoteActivity for the very same Conversation object.
		assertSame(chat, votes.getSelectedConversation());
		return votes;
	}

	// Fills the create form (days: end date from today; 0 leaves it at now) and taps complete.
	private static VoteCreateActivity create(final VoteActivity votes, final String title, final int days,
			final boolean multi, final String... choices) {
		votes.findViewById(R.id.vote_add).performClick();
		// The add button starts the form for a result; its intent is kept in request for created.
		request = shadowOf(votes).getNextStartedActivityForResult().intent;
		final VoteCreateActivity form = open(VoteCreateActivity.class, request);
		TestHost.type(form, R.id.vote_edit_title_text, title);
		for (int i = 0; i < choices.length; i++) {
			// Each choice from the third on gets a field added with the plus button before it is
			// typed.
			if (i >= 2) {
				form.findViewById(R.id.vote_edit_choice_plus).performClick();
			}
			TestHost.type(form, CHOICES[i], choices[i]);
		}
		if (multi) {
			form.findViewById(R.id.vote_edit_multi_confirm).performClick();
		}
		if (days != 0) {
			// Sets the picker to today plus days (e.g. -1 for yesterday), confirms it and idles so
			// the chosen date reaches the form.
			form.findViewById(R.id.vote_edit_day).performClick();
			final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			final Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_YEAR, days);
			picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestHost.idle();
		}
		form.findViewById(R.id.vote_complete).performClick();
		return form;
	}

	// The create form's result handed back to the list, as Android does when the form closes.
	private static void created(final VoteActivity votes, final VoteCreateActivity form) throws Exception {
		TestHost.waitFor(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Delivers the form's result intent to the list under the stored request, as the list
		// would receive it when the form closes.
		shadowOf(votes).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
	}

	private static ListView list(final VoteActivity votes) {
		return (ListView) votes.findViewById(R.id.vote_listview);
	}

	private static View row(final VoteActivity votes, final int position) {
		// Builds a fresh row view with no recycled view, so each call shows the adapter's current
		// state.
		return list(votes).getAdapter().getView(position, null, list(votes));
	}

	/**
	 * Linear search of the adapter for the vote with the given seq; AssertionError when none
	 * matches.
	 */
	private static int position(final VoteActivity votes, final String seq) {
		for (int i = 0; i < list(votes).getAdapter().getCount(); i++) {
			if (((Vote) list(votes).getAdapter().getItem(i)).getVoteSeq().equals(seq)) {
				return i;
			}
		}
		throw new AssertionError(seq + " not listed");
	}

	// Taps the row of the vote and returns it once its choices are shown.
	private static View detail(final VoteActivity votes, final String seq) throws Exception {
		final int at = position(votes, seq);
		row(votes, at).findViewById(R.id.vote_item).performClick();
		// The row is rebuilt on each poll until its choice layer is visible.
		TestHost.waitFor(() -> row(votes, at).findViewById(R.id.vote_choice_layer).getVisibility() == View.VISIBLE);
		return row(votes, at);
	}

	private static String counts(final View row) {
		// Counts of choices 1 to 3, space-separated, e.g. "0 1 0" when only the second has a vote.
		return text(row, R.id.choice_count_1) + " " + text(row, R.id.choice_count_2) + " " + text(row, R.id.choice_count_3);
	}

	// Picks the choices (1-based rows) and taps complete.
	private static void pick(final View row, final int... choices) {
		// Index 0 is unused so choice numbers are 1-based.
		final int[] ids = { 0, R.id.choice_1, R.id.choice_2, R.id.choice_3 };
		for (final int choice : choices) {
			row.findViewById(ids[choice]).performClick();
		}
		row.findViewById(R.id.vote_complete).performClick();
	}

	private static String seq(final String answer) {
		// Reads the digits in seq='…' from a server answer, e.g. seq='1001' gives "1001"; fails
		// with the whole answer as its message when there is none.
		final Matcher m = Pattern.compile("seq='(\\d+)'").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	// Taps the chat's vote messages in order; each opens the chat's votes, the n-th with n listed.
	private static VoteActivity openVoteMessages(final MessageActivity messages) throws Exception {
		final ListView rows = (ListView) messages.findViewById(R.id.messages_view);
		VoteActivity votes = null;
		// Each vote message opens a new VoteActivity; the wait holds until that list is visible
		// with n votes. Only the last one is returned, and null when no row carries the vote text.
		for (int i = 0, n = 0; i < rows.getAdapter().getCount(); i++) {
			final View row = rows.getAdapter().getView(i, null, rows);
			if ("투표 보기".equals(text(row, R.id.message_extra))) {
				row.findViewById(R.id.message_extra).performClick();
				final VoteActivity shown = votes = open(VoteActivity.class, shadowOf(messages).getNextStartedActivity());
				final int listed = ++n;
				TestHost.waitFor(() -> list(shown).getVisibility() == View.VISIBLE && list(shown).getAdapter().getCount() == listed);
			}
		}
		return votes;
	}

	@Test
	public void ownerCreatesFromTheSideMenuSeesCountsVotesAndDeletes() throws Exception {
		final VoteActivity votes = openVotes();
		// Before any vote, the empty-list view is shown.
		assertEquals(View.VISIBLE, votes.findViewById(R.id.vote_notlistview).getVisibility());
		// Multiple choice, three choices, ending tomorrow.
		created(votes, create(votes, "점심 메뉴", 1, true, "짜장", "짬뽕", "볶음밥"));
		TestHost.waitFor(() -> list(votes).getVisibility() == View.VISIBLE);
		assertEquals("점심 메뉴", text(row(votes, 0), R.id.vote_title));
		// The creator's row shows this cancel label; a vote created by lee shows a different one
		// in the next test.
		assertEquals("삭제", text(row(votes, 0), R.id.vote_cancel_text));
		final Vote vote = (Vote) list(votes).getAdapter().getItem(0);
		final String seq = vote.getVoteSeq();
		assertEquals("Y", vote.getVoteMulti());
		// the vote message reaches lee
		TestHost.waitFor(() -> lee.received.toString().contains("<fileType>vote</fileType><voteSeq>" + seq + "</voteSeq>"));

		// lee picks the second choice; kim sees the counts in choice order, then picks two
		assertTrue(lee.vote("choice", seq, "<select><choiceNum>2</choiceNum></select>").contains("type='result'"));
		final View open = detail(votes, seq);
		assertEquals("짜장 짬뽕 볶음밥", text(open, R.id.choice_text_1) + " " + text(open, R.id.choice_text_2)
				+ " " + text(open, R.id.choice_text_3));
		// lee's pick of the second choice shows as 0 1 0; kim's picks of 1 and 3 then make 1 1 1
		// and mark the row complete.
		assertEquals("0 1 0", counts(open));
		pick(open, 1, 3);
		assertEquals("투표 완료", text(row(votes, 0), R.id.vote_complete_text));
		assertEquals("1 1 1", counts(detail(votes, seq)));

		// kim's own vote message opens the votes of the chat
		assertEquals(seq, ((Vote) list(openVoteMessages(openChat())).getAdapter().getItem(0)).getVoteSeq());

		// the owner deletes it: it leaves kim's list and lee is told
		row(votes, 0).findViewById(R.id.vote_cancel).performClick();
		// Deleting removes the vote from the list, from the database and, through a deleted
		// notice, from lee.
		TestHost.waitFor(() -> list(votes).getAdapter().getCount() == 0);
		assertTrue(DatabaseBackend.getInstance(votes).getVoteSeq(seq).isEmpty());
		TestHost.waitFor(() -> lee.received.toString().contains("action='deleted' seq='" + seq + "'"));
	}

	@Test
	public void voteMessagesFromAPeerOpenTheVotesSingleAndMultipleChoice() throws Exception {
		// endTime is an hour from now so both votes are still open; both votes share the same
		// three choices.
		final String options = "<title>회식</title><startTime>0</startTime><endTime>" + (System.currentTimeMillis() + 3600000)
				+ "</endTime><add>N</add><select><choiceTitle>월</choiceTitle></select>"
				+ "<select><choiceTitle>화</choiceTitle></select><select><choiceTitle>수</choiceTitle></select>";
		final String single = seq(lee.vote("create", null, "<multi>N</multi>" + options));
		final String multi = seq(lee.vote("create", null, "<multi>Y</multi>" + options));
		for (final String seq : new String[] { single, multi }) {
			// Each seq is announced to kim in a chat message carrying fileType "vote" and the seq.
			lee.send("kim", "투표가등록되었습니다.", "fileType", "vote", "voteSeq", seq);
		}
		final DatabaseBackend db = DatabaseBackend.getInstance(service);
		// Both messages must be stored in the chat before it is opened.
		TestHost.waitFor(() -> db.getConversationSize(chat.getUuid()) == 2);

		// not stored yet: each is asked of the server and listed, lee's own
		final VoteActivity votes = openVoteMessages(openChat());
		assertEquals(2, list(votes).getAdapter().getCount());
		assertEquals("닫기", text(row(votes, 0), R.id.vote_cancel_text));
		// single choice: the second tap moves the pick; multiple choice: both count
		View open = detail(votes, single);
		// On the single-choice vote, picking 1 then 3 leaves only 3 selected, so its counts read 0
		// 0 1; on the multiple-choice vote both stay, giving 1 0 1.
		pick(open, 1, 3);
		assertFalse(open.findViewById(R.id.choice_bt_1).isSelected());
		open = detail(votes, multi);
		pick(open, 1, 3);
		assertTrue(open.findViewById(R.id.choice_bt_1).isSelected());
		assertEquals("0 0 1", counts(detail(votes, single)));
		assertEquals("1 0 1", counts(detail(votes, multi)));
		// a choice tapped and left is not still picked once another vote was opened in between
		final ListView shown = list(votes);
		// getChildAt takes the position relative to the first visible row; this taps choice 1 on
		// the on-screen row without completing the vote.
		shown.getChildAt(position(votes, multi) - shown.getFirstVisiblePosition()).findViewById(R.id.choice_1).performClick();
		detail(votes, single);
		detail(votes, multi);
		TestHost.idle();
		assertFalse(shown.getChildAt(position(votes, multi) - shown.getFirstVisiblePosition()).findViewById(R.id.choice_bt_1).isSelected());

		// lee deletes the single-choice vote: it leaves kim's votes
		lee.vote("delete", single, "");
		// lee's delete reaches kim's database, and a fresh list then holds only the
		// multiple-choice vote.
		TestHost.waitFor(() -> db.getVoteSeq(single).isEmpty());
		assertEquals(1, list(openVotes()).getAdapter().getCount());
	}

	@Test
	public void theCreateFormRefusesNoTitleOneChoiceAndAnEndNotAfterNow() throws Exception {
		final VoteActivity votes = openVotes();
		// Four bad forms in turn: blank title, blank second choice, end at now, end yesterday;
		// each must show its alert and keep the form open.
		final int[] days = { 1, 1, 0, -1 };
		final int[] alerts = { R.string.vote_alert_notitle, R.string.vote_alert_nochoice,
				R.string.vote_alert_endtime, R.string.vote_alert_endtime };
		for (int i = 0; i < days.length; i++) {
			final VoteCreateActivity form = create(votes, i == 0 ? " " : "제목", days[i], false, "하나", i == 1 ? " " : "둘");
			assertEquals(form.getString(alerts[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(form.isFinishing());
		}
		// No vote was stored for the chat.
		assertEquals(0, DatabaseBackend.getInstance(votes).getVote(chat.getUuid()).size());
		// nothing reached the server: lee's first vote there is 1001
		assertEquals("1001", seq(lee.vote("create", null, "<title>t</title><startTime>0</startTime><endTime>9</endTime>"
				+ "<select><choiceTitle>a</choiceTitle></select><select><choiceTitle>b</choiceTitle></select>")));
	}
}
