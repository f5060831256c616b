/*
 * Checks the main screen's friends, favourites, talks and settings tabs, the search screen and the
 * profile screens against a live server and service. setUp registers three accounts with profile
 * fields, logs kim in, and waits until kim's own contact row holds the position, which shows the
 * vCards have been stored. Helpers read the expandable friend list through its adapter, build rows
 * through getChildView, and open screens with a following idle so posted work has run. Favourites,
 * sort order and notification count go through the shared AmData preferences and contacts through
 * the DatabaseBackend, so changes made on one screen are seen by screens opened later in the same
 * test.
 */
package kr.peldalio.conversations.ui;

import static kr.peldalio.conversations.TestHost.idle;
import static kr.peldalio.conversations.TestHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import chatserver.ChatServer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.FakeProvider;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The friends tab, search, profiles and the talks tab's list through the real screens,
// XmppConnectionService and the chat server stand-in: three colleagues registered, kim logs in.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	// UserInviteActivity's department names, copied as its escaped literals stand
	private static final String TECH = "\ud14c\ud06c\ub2c8\uceec\uadf8\ub8f9";
	/**
	 * Kept as the same escaped literals so the group titles compare equal to what the screen
	 * shows.
	 */
	private static final String ADMIN = "\uacbd\uc601\uc9c0\uc6d0\ud300";
	/**
	 * Bare JIDs, compared against Jid.toString() of stored contacts and used as intent extras.
	 */
	private static final String KIM = "kim@openfire.chat.example";
	private static final String LEE = "lee@openfire.chat.example";
	private static final String PARK = "park@openfire.chat.example";

	private ChatServer server;
	/**
	 * Used to register accounts, to read conversations and to log in a second account.
	 */
	private XmppConnectionService service;
	private DatabaseBackend db;
	private AmData amData;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		// The fields go in this order: name, department, team, position, mobile, office phone,
		// email; for example lee's mobile 01033334444 shows on the profile as 010-3333-4444 while
		// the office number 0212345678 is shown unformatted.
		register("kim", "김철수", TECH, "개발1팀", "과장", "", "", "");
		register("lee", "이영희", ADMIN, "인사팀", "대리", "01033334444", "0212345678", "lee@mail.example");
		register("park", "박민수", TECH, "개발2팀", "사원", "01055556666", "", "");
		// The login activity serves only as a Context for the database and preference singletons.
		final loginActivity login = TestHost.loggedIn("kim");
		db = DatabaseBackend.getInstance(login);
		amData = AmData.getInstance(login);
		// the roster and the vCards (the own one last) are in the contacts table
		TestHost.waitFor(() -> contact(KIM) != null && "과장".equals(contact(KIM).getPosition()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void register(String id, String... fields) throws Exception {
		// TestHost.register answers "ok" on success; any other reply fails the test here rather
		// than later.
		assertEquals("ok", TestHost.register(service, id, fields));
	}

	/**
	 * Linear scan of the stored contacts; returns null while the JID is not stored yet, which the
	 * wait in setUp relies on.
	 */
	private Contact contact(String jid) {
		for (Contact contact : db.getContacts()) {
			if (contact.getJid().toString().equals(jid)) {
				return contact;
			}
		}
		return null;
	}

	private MessangerMainActivity openMain() throws Exception {
		final MessangerMainActivity main = Robolectric.buildActivity(MessangerMainActivity.class).setup().get();
		// Two groups means both colleagues' departments are loaded; the own account is not one of
		// the counted friends.
		TestHost.waitFor(() -> friends(main) != null && friends(main).getGroupCount() == 2);
		return main;
	}

	private static ExpandableListAdapter friends(Activity main) {
		return ((ExpandableListView) main.findViewById(R.id.friend_list_view)).getExpandableListAdapter();
	}

	private static View friendRow(Activity main, int group, int child) {
		// Passing a null convertView inflates a fresh row, so each call reflects the adapter's
		// current data.
		return friends(main).getChildView(group, child, false, null, (ExpandableListView) main.findViewById(R.id.friend_list_view));
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Lets whatever the activity posted during setup run before the test reads its views.
		idle();
		return activity;
	}

	private ProfileActivity openProfile(String jid) throws Exception {
		// "other" marks a colleague's profile; the own profile is opened with "my", as the main
		// screen's header click shows below.
		final Intent intent = new Intent("view_contact").putExtra("account", KIM).putExtra("contact", jid)
				.putExtra("myaccount", "other");
		return open(ProfileActivity.class, intent);
	}

	@Test
	public void friendsTabShowsColleaguesByDepartmentOrInitial() throws Exception {
		// Set before opening so the reset to 0 is visible.
		amData.setNotiNum(3);
		final MessangerMainActivity main = openMain();
		// the launcher badge is reset
		assertEquals(0, amData.getNotiNum());
		assertEquals("친구", text(main, R.id.page_title));
		assertEquals("김철수", text(main, R.id.friend_my_name));
		assertEquals("과장 | 개발1팀", text(main, R.id.friend_my_status));
		// Two friends: the own account is shown in the header, not counted in the list.
		assertEquals("2", text(main, R.id.friend_num));
		assertEquals("2", text(main, R.id.friend_all_num));
		// by department: the own one first
		assertEquals(TECH, friends(main).getGroup(0));
		// By department the own department comes first even though it is not first by name.
		assertEquals(ADMIN, friends(main).getGroup(1));
		assertEquals("박민수", text(friendRow(main, 0, 0), R.id.frined_list_name));
		assertEquals("사원 | 개발2팀", text(friendRow(main, 0, 0), R.id.frined_list_status));
		assertEquals("대리 | 인사팀", text(friendRow(main, 1, 0), R.id.frined_list_status));

		// menu: by name initial; status "1" shows 회의중, "2" 휴가중
		db.updateUserStatus(PARK, "1");
		// Status codes are stored per contact; "1" and "2" map to the two status texts checked
		// below.
		db.updateUserStatus(LEE, "2");
		main.findViewById(R.id.menu_btn).performClick();
		// The menu button shows a popup window; the latest popup of the application is that menu.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.friend_list_sort_name).performClick();
		// Sort preference 1 means by name initial; the groups then become the first syllable of
		// each name, in order.
		assertEquals(1, amData.getFriendSort());
		assertEquals(Arrays.asList("박", "이"), Arrays.asList(friends(main).getGroup(0), friends(main).getGroup(1)));
		assertEquals("회의중", text(friendRow(main, 0, 0), R.id.frined_list_statusMessage));
		assertEquals("휴가중", text(friendRow(main, 1, 0), R.id.frined_list_statusMessage));
		main.findViewById(R.id.menu_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.friend_list_sort_group).performClick();
		assertEquals(TECH, friends(main).getGroup(0));

		main.findViewById(R.id.friend_my_profile).performClick();
		// The header opens the own profile, marked with "my".
		assertEquals("my", shadowOf(main).getNextStartedActivity().getStringExtra("myaccount"));
		main.findViewById(R.id.search_btn).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// tabs
		main.findViewById(R.id.talk_tab_layout).performClick();
		// The tab click only starts the pager switch; idling lets the page title and page views
		// update.
		idle();
		assertEquals("대화", text(main, R.id.page_title));
		// No conversations exist yet, so the talks tab shows its empty view.
		assertEquals(View.VISIBLE, main.findViewById(R.id.nochat).getVisibility());
		main.findViewById(R.id.setting_tab_layout).performClick();
		idle();
		assertEquals("설정", text(main, R.id.page_title));
		main.findViewById(R.id.friend_tab_layout).performClick();
		idle();
		// Back on the friends tab the friend count is visible again.
		assertEquals(View.VISIBLE, main.findViewById(R.id.friend_num).getVisibility());
	}

	@Test
	public void rosterUpdateBeforeTheTalksPageIsBuilt() throws Exception {
		// the vCards of the login still arriving while the pager has not laid out its pages
		TalkList.m_adapter = null;
		// create().start() stops short of resume and layout, so the pager has not built its talks
		// page; m_adapter was cleared so an adapter left from an earlier test cannot hide that.
		final MessangerMainActivity main = Robolectric.buildActivity(MessangerMainActivity.class).create().start().get();
		TestHost.waitFor(() -> main.xmppConnectionServiceBound);
		// The test passes when this roster refresh, arriving before the talks page exists, throws
		// nothing.
		service.updateRosterUi();
		idle();
	}

	@Test
	public void searchByNameAndByPhoneOpensTheProfile() throws Exception {
		final SearchActivity search = open(SearchActivity.class, new Intent());
		final ListView list = (ListView) search.findViewById(R.id.search_list);
		// Searching by part of the name finds one contact.
		TestHost.type(search, R.id.search_edit, "영희");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("대리", text(list.getAdapter().getView(0, null, list), R.id.frined_list_status));
		// Clicks position 0 with a null view; the started intent names lee as a colleague's
		// profile.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(LEE, intent.getStringExtra("contact"));
		assertEquals("other", intent.getStringExtra("myaccount"));

		// Digits from the middle of the stored mobile number 01055556666 match too.
		TestHost.type(search, R.id.search_edit, "5555");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		intent = shadowOf(search).getNextStartedActivity();
		final ProfileActivity profile = open(ProfileActivity.class, intent);
		assertEquals("박민수", text(profile, R.id.profile_name));
		// The stored 01055556666 is shown with dashes as 010-5555-6666.
		assertEquals("010-5555-6666", text(profile, R.id.profile_phone));
	}

	@Test
	public void colleagueProfileDialsMailsStarsAndTalks() throws Exception {
		ProfileActivity profile = openProfile(LEE);
		assertEquals("이영희", text(profile, R.id.profile_name));
		// The department line joins department, team and position with " | ".
		assertEquals(ADMIN + " | 인사팀 | 대리", text(profile, R.id.profile_department));
		profile.findViewById(R.id.profile_phone_layer).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// The dial intent carries the dashed form of the mobile number.
		assertEquals("tel:010-3333-4444", intent.getData().toString());
		profile.findViewById(R.id.profile_tel_layer).performClick();
		// The office phone is dialled as stored.
		assertEquals("tel:0212345678", shadowOf(profile).getNextStartedActivity().getData().toString());
		profile.findViewById(R.id.profile_email_layer).performClick();
		intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		// Mail goes out as a plain-text send with the address in EXTRA_EMAIL.
		assertArrayEquals(new String[] {"lee@mail.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// star lee and park: favourites in that order
		profile.findViewById(R.id.profile_favorite_btn).performClick();
		openProfile(PARK).findViewById(R.id.profile_favorite_btn).performClick();
		// Favourites keep the order in which the stars were clicked.
		assertEquals(Arrays.asList(LEE, PARK), amData.getFavorite());
		final MessangerMainActivity main = openMain();
		final LinearLayout rows = (LinearLayout) main.findViewById(R.id.friend_favorite_list);
		// The favourites header counts the starred contacts.
		assertEquals("2", text(main, R.id.friend_favorite_num));
		assertEquals("이영희", text(rows.getChildAt(0), R.id.frined_list_name));

		// edit: drag park's handle onto the first row, then delete lee
		main.findViewById(R.id.friend_favorite_edit).performClick();
		idle();
		// Child 1 is park's row; its drag handle only shows in edit mode.
		final View handle = rows.getChildAt(1).findViewById(R.id.friend_list_edit_handle);
		assertEquals(View.VISIBLE, handle.getVisibility());
		final int[] row0 = new int[2];
		final int[] at = new int[2];
		rows.getChildAt(0).getLocationOnScreen(row0);
		handle.getLocationOnScreen(at);
		final long now = SystemClock.uptimeMillis();
		// Coordinates are relative to the handle: down at (1, 1), up at a y of row 0's top minus
		// the handle's top plus one, which is one pixel inside the first row; if row 0 sits at 200
		// and the handle at 260, the up event is at y = -59.
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, row0[1] - at[1] + 1, 0));
		// The drag rewrites the stored favourite list, so the rows rebuild in the new order.
		assertEquals(Arrays.asList(PARK, LEE), amData.getFavoriteList());
		assertEquals("박민수", text(rows.getChildAt(0), R.id.frined_list_name));
		// Row 1 is now lee; its delete button removes lee from the favourites.
		rows.getChildAt(1).findViewById(R.id.chat_list_delete).performClick();
		assertEquals(Arrays.asList(PARK), amData.getFavorite());
		assertEquals("1", text(main, R.id.friend_favorite_num));
		// Back leaves edit mode instead of closing the screen, hiding the delete buttons.
		main.onBackPressed();
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.chat_list_delete).getVisibility());

		// talk: a 1:1 chat with lee opens and the talks tab lists it
		profile = openProfile(LEE);
		// The talk button creates or finds the 1:1 conversation and opens the chat screen on it.
		profile.findViewById(R.id.profile_talk_btn).performClick();
		intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		// The only conversation so far, so index 0 is the one just created.
		final Conversation conversation = service.getConversations().get(0);
		assertEquals(LEE, conversation.getJid().toString());
		assertEquals(conversation.getUuid(), intent.getStringExtra(MessageActivity.CONVERSATION));
		// Lets the main screen's talks list pick up the new conversation.
		idle();
		final ListView talks = (ListView) main.findViewById(R.id.talk_list);
		assertEquals(1, talks.getAdapter().getCount());
		assertEquals("이영희", text(talks.getAdapter().getView(0, null, talks), R.id.talk_row_name));
		assertEquals(View.GONE, main.findViewById(R.id.nochat).getVisibility());
	}

	@Test
	public void starredTalksShowTheirOwnNames() throws Exception {
		// kim is the only account on the service.
		final Account kim = service.getAccounts().get(0);
		// The last argument is false for a 1:1 chat and true for a room, as the room below shows.
		final String chat = service.findOrCreateConversation(kim, Jid.fromString(LEE), false).getUuid();
		// a room whose members are not stored yet, starred after the chat with lee
		final Conversation room = service.findOrCreateConversation(kim, Jid.fromString("room1@conference.openfire.chat.example"), true);
		// Here the favourite lists hold conversation uuids rather than contact JIDs, and the rows
		// use the talk row layout.
		amData.setFavoriteList(new ArrayList<>(Arrays.asList(chat, room.getUuid())));
		amData.setFavoriteConversation(new ArrayList<>(Arrays.asList(chat, room.getUuid())));
		final MessangerMainActivity main = openMain();
		final LinearLayout rows = (LinearLayout) main.findViewById(R.id.friend_favorite_list);
		assertEquals("이영희", text(rows.getChildAt(0), R.id.talk_list_name));
		assertEquals("그룹 대화", text(rows.getChildAt(1), R.id.talk_list_name));
		// The fallback name is stored on the conversation itself, not only shown in the row.
		assertEquals("그룹 대화", room.getName());
		// an invite result while no talk is selected here changes nothing
		main.onActivityResult(XmppActivity.REQUEST_INVITE_TO_CONVERSATION, Activity.RESULT_OK, null);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ownStatusColourAndDescriptionReachAColleague() throws Exception {
		// NATIVE graphics mode makes bitmap pixels, scaling and PNG compression real, which the
		// photo checks depend on.
		final MessangerMainActivity main = openMain();
		main.findViewById(R.id.setting_tab_layout).performClick();
		idle();
		// The settings tab's profile entry opens the own profile.
		main.findViewById(R.id.setting_ptofile).performClick();
		final ProfileActivity profile = open(ProfileActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("김철수", text(profile, R.id.profile_name));
		// The own profile opens in edit mode, labelled "완료"; saving switches the label to "편집".
		assertEquals("완료", text(profile, R.id.profile_edit_text));
		// with no colour stored, confirming the palette without a pick just closes it
		db.getWritableDatabase().execSQL("UPDATE contacts SET bgcolor = NULL WHERE jid = ?", new Object[] {KIM});
		// With the stored colour cleared, confirming the palette without a pick must just close
		// it.
		profile.findViewById(R.id.profile_top_colorsetting).performClick();
		profile.findViewById(R.id.color_confirm).performClick();
		assertEquals(View.GONE, profile.findViewById(R.id.pallete).getVisibility());
		// status 휴가중 ("2"), colour 5
		profile.findViewById(R.id.profile_status_03).performClick();
		profile.findViewById(R.id.profile_top_colorsetting).performClick();
		// Palette entry 5 maps to the profile_e57b4a colour resource and is stored on the contact
		// as "5".
		profile.findViewById(R.id.color5).performClick();
		profile.findViewById(R.id.color_confirm).performClick();
		final int colour = profile.getResources().getColor(R.color.profile_e57b4a);
		// The chosen colour is also kept in preferences as the resolved colour value.
		assertEquals(colour, amData.getFrofileColor());
		assertEquals(colour, ((ColorDrawable) profile.findViewById(R.id.profile_top_bg).getBackground()).getColor());
		// a photo from the gallery
		profile.findViewById(R.id.profile_avatar_setting).performClick();
		// The avatar button asks for any image through ACTION_GET_CONTENT.
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A 64 by 64 red bitmap; the preview is scaled down to 16 pixels wide, a quarter, and its
		// centre pixel (8, 8) stays red.
		final Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		final String path = new File(profile.getCacheDir(), "pick.png").getPath();
		// FakeProvider.row is the row the registered provider returns; the DATA column points to
		// the file written below.
		FakeProvider.row.put("document_id", "image:42");
		FakeProvider.row.put(MediaStore.Images.Media.DATA, path);
		FakeProvider.row.put("type", "image/png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registered under the "media" authority so the content URI handed back below resolves to
		// it.
		Robolectric.setupContentProvider(FakeProvider.class, "media");
		// Delivers the gallery's answer to the pick request that was just started.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/42")));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_avatar_preview).getVisibility());
		final Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_avatar_preview)).getDrawable()).getBitmap();
		assertEquals(16, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(8, 8));
		// Saving writes status, colour and avatar to the own contact and leaves edit mode.
		profile.findViewById(R.id.profile_edit_btn).performClick();
		assertEquals("편집", text(profile, R.id.profile_edit_text));
		final String avatar = contact(KIM).getAvatar();
		// The avatar is stored as text; more than 100 characters shows a real image was encoded.
		assertTrue(avatar.length() > 100);
		assertEquals("2", contact(KIM).getUserStatus());
		assertEquals("5", contact(KIM).getBgcolor());

		// description through ProfileEditActivity
		profile.findViewById(R.id.profile_edit_btn).performClick();
		// In edit mode the description row opens ProfileEditActivity.
		profile.findViewById(R.id.description_layout).performClick();
		final ProfileEditActivity edit = open(ProfileEditActivity.class, shadowOf(profile).getNextStartedActivity());
		TestHost.type(edit, R.id.profile_edit_text, "이번 주 휴가");
		edit.findViewById(R.id.description_complete).performClick();
		// Completing the edit stores the description on the own contact.
		assertEquals("이번 주 휴가", contact(KIM).getDescription());

		// lee's app (a second account of the same service) reads kim's vCard from the server
		final Account lee = new Account(Jid.fromString(LEE), "pw");
		// A second account on the same service logs in as lee and fetches kim's vCard from the
		// server.
		TestHost.login(service, lee);
		final Jid kim = Jid.fromString(KIM);
		// Polls lee's roster because the vCard arrives asynchronously.
		TestHost.waitFor(() -> "이번 주 휴가".equals(lee.getRoster().getContact(kim).getDescription()));
		assertEquals("2", lee.getRoster().getContact(kim).getUserStatus());
		assertEquals("5", lee.getRoster().getContact(kim).getBgcolor());
		// Compared with all whitespace removed, so line breaks added or dropped in transit do not
		// matter.
		assertEquals(avatar.replaceAll("\\s", ""), lee.getRoster().getContact(kim).getAvatar().replaceAll("\\s", ""));
	}

}
