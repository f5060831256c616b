/*
 * Drives the settings, lock, version, test-room and contact-picker screens under Robolectric
 * against a chat server started for each test and a service connected to its port. Each test opens
 * real activities with TestHost.open, taps their views, then checks what AmData or the database
 * saved, or which activity was started next. The started helper drains the shadow activity's queue
 * of started intents until it finds the wanted class, so intents ahead of it are consumed and
 * unavailable to later calls. join, login, tap, dot and vibrated wrap TestHost and the Robolectric
 * shadows for account set-up, PIN entry and keypad feedback.
 */
package kr.peldalio.conversations.ui;

import static kr.peldalio.conversations.TestHost.open;
import static kr.peldalio.conversations.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;
import kr.peldalio.conversations.Peer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;

// The notification and lock settings (and the lock screen at start), the version screen, the test
// room and the contact picker through the real screens, the service and the chat server stand-in.
@RunWith(RobolectricTestRunner.class)
public class SettingsLockTest {

	/**
	 * Key view ids indexed by digit, so KEYS[c - '0'] maps '0'..'9' to its key; any other
	 * character indexes outside the array and throws.
	 */
	private static final int[] KEYS = { R.id.keypad_00, R.id.keypad_01, R.id.keypad_02,
			R.id.keypad_03, R.id.keypad_04, R.id.keypad_05, R.id.keypad_06, R.id.keypad_07,
			R.id.keypad_08, R.id.keypad_09 };

	/**
	 * A new server is started for every test by setUp and stopped again in tearDown.
	 */
	private ChatServer server;
	private XmppConnectionService service;
	/**
	 * AmData for the application context; the tests read the settings saved by the screens through
	 * it.
	 */
	private AmData amData;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		// The service is built on the server's port, so the server has to be running first.
		service = TestHost.startService(server.getPort());
		amData = AmData.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Pops started intents off the activity's shadow queue until one names the given class. Every
	 * intent skipped on the way is consumed, so callers must ask in the order the activities were
	 * started. Throws AssertionError once the queue is empty.
	 */
	private static Intent started(final Activity from, final Class<?> type) {
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (next.getComponent().getClassName().equals(type.getName())) {
				return next;
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	private static void join(final String id, final String name) throws Exception {
		// Passes the id, a fixed password and the display name to TestHost.joinScreen and requires
		// that screen to start loginActivity.
		started(TestHost.joinScreen(id, "pw", name), loginActivity.class);
	}

	private static void login(final String id) throws Exception {
		// Logs the id in through TestHost and requires AmData, read through the returned context,
		// to report login status "Y".
		assertEquals("Y", AmData.getInstance(TestHost.loggedIn(id)).getLoginStatus());
	}

	// Taps the keypad's digit keys, as a user types a PIN.
	private static void tap(final Activity lock, final String digits) {
		for (final char c : digits.toCharArray()) {
			// Each character's digit picks its key from KEYS, e.g. '3' clicks keypad_03.
			lock.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private static int dot(final Activity lock, final int id) {
		// Resource id the dot's background drawable was created from: passcode_02 for a filled dot
		// and passcode_01 for an empty one, as the PIN tests check.
		return shadowOf(lock.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static long vibrated() {
		// Total milliseconds the shadow Vibrator recorded; a wrong PIN is expected to add 500.
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication()
				.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void screensOpenedForAnAccountThatIsGoneStayOpen() {
		// Every screen gets a jid extra naming an account that does not exist.
		final List<Class<? extends Activity>> screens = java.util.Arrays.asList(lockInsertActivity.class,
				lockConfirmActivity.class, lockChangeActivity.class, lockActivity.class, lockScreenActivity.class,
				SettingLockActivity.class, SettingNotiActivity.class, logjoinActivity.class, indexActivity.class);
		for (final Class<? extends Activity> screen : screens) {
			final Activity activity = open(screen, new Intent().putExtra("jid", "gone@openfire.chat.example"));
			// Drains posted work on the main looper so a screen that closes itself would already
			// be destroyed when it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(screen.getSimpleName(), activity.isDestroyed());
		}
	}

	@Test
	public void notificationTogglesAreSavedInAmData() {
		// Notifications start off, with the sound row hidden.
		SettingNotiActivity noti = open(SettingNotiActivity.class, null);
		final ToggleButton main = noti.findViewById(R.id.setting_noti_message_toogle);
		assertFalse(main.isChecked());
		assertEquals(View.GONE, noti.findViewById(R.id.setting_noti_sound).getVisibility());

		main.performClick();
		// Turning the main toggle on sets the main, sound and vibration flags together and reveals
		// the sub-rows.
		assertTrue(amData.getMainNoti() && amData.getNotiSound() && amData.getNotiVibration());
		assertEquals(View.VISIBLE, noti.findViewById(R.id.setting_noti_sound).getVisibility());
		noti.findViewById(R.id.setting_noti_sound_toogle).performClick();
		// The sound toggle clears only the sound flag.
		assertFalse(amData.getNotiSound());

		// the screen opened again shows what was saved
		noti = open(SettingNotiActivity.class, null);
		assertTrue(((ToggleButton) noti.findViewById(R.id.setting_noti_message_toogle)).isChecked());
		assertFalse(((ToggleButton) noti.findViewById(R.id.setting_noti_sound_toogle)).isChecked());
		assertTrue(((ToggleButton) noti.findViewById(R.id.setting_noti_vibration_toogle)).isChecked());
		// Turning the main toggle off clears all three flags and hides the rows, even though
		// vibration was still on.
		noti.findViewById(R.id.setting_noti_message_toogle).performClick();
		assertFalse(amData.getMainNoti() || amData.getNotiSound() || amData.getNotiVibration());
		assertEquals(View.GONE, noti.findViewById(R.id.setting_noti_vibration).getVisibility());
	}

	@Test
	public void pinSetLocksTheNextStartAndUnlocksAfterOneWrongTry() throws Exception {
		join("kim", "김철수");
		login("kim");
		final SettingLockActivity setting = open(SettingLockActivity.class, null);
		// With the lock off, the change-PIN row is hidden.
		assertEquals(View.GONE, setting.findViewById(R.id.setting_lock_change).getVisibility());
		setting.findViewById(R.id.setting_lock_switch_toogle).performClick();

		// Turning the switch on starts lockInsertActivity, which is opened with that same intent.
		final lockInsertActivity insert = open(lockInsertActivity.class, started(setting, lockInsertActivity.class));
		tap(insert, "12");
		assertEquals(R.drawable.lockscreen_passcode_02, dot(insert, R.id.password_02));
		insert.findViewById(R.id.keypad_back).performClick();
		// The back key empties the second dot again, so the entry is "1" and the next "234"
		// completes "1234".
		assertEquals(R.drawable.lockscreen_passcode_01, dot(insert, R.id.password_02));
		tap(insert, "234");
		// The fourth digit ends entry: the insert screen finishes and passes the PIN on in the
		// "password" extra.
		assertTrue(insert.isFinishing());
		final Intent confirmIntent = started(insert, lockConfirmActivity.class);
		assertEquals("1234", confirmIntent.getStringExtra("password"));
		final lockConfirmActivity confirm = open(lockConfirmActivity.class, confirmIntent);
		tap(confirm, "1234");
		assertTrue(confirm.isFinishing());
		// Typing the same PIN again stores it and sets the lock flag to "Y".
		assertEquals("Y", amData.getLockPass());
		assertEquals("1234", amData.getLockPassword());
		final SettingLockActivity again = open(SettingLockActivity.class, null);
		assertTrue(((ToggleButton) again.findViewById(R.id.setting_lock_switch_toogle)).isChecked());
		// With the lock on, the switch shows checked and the change-PIN row appears.
		assertEquals(View.VISIBLE, again.findViewById(R.id.setting_lock_change).getVisibility());

		// the app started again: launcher → main screen → lock screen
		TestHost.startService(server.getPort());
		final indexActivity index = open(indexActivity.class, null);
		// Advances the main looper by 500 ms so the index screen's posted work runs and starts
		// MessangerMainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final MessangerMainActivity main = open(MessangerMainActivity.class,
				started(index, MessangerMainActivity.class));
		final lockScreenActivity lock = open(lockScreenActivity.class, started(main, lockScreenActivity.class));
		// A wrong PIN keeps the lock screen open, vibrates for 500 ms, clears the field and
		// empties the fourth dot.
		tap(lock, "1111");
		assertFalse(lock.isFinishing());
		assertEquals(500, vibrated());
		assertEquals("", text(lock, R.id.et_password0));
		assertEquals(R.drawable.lockscreen_passcode_01, dot(lock, R.id.password_04));
		tap(lock, "1234");
		assertTrue(lock.isFinishing());
		// the settings tab shows the lock on, and its row asks for the PIN first
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.setting_on), text(main, R.id.setting_app_lock));
		main.findViewById(R.id.setting_lock).performClick();
		// With the lock on, the settings row must start lockActivity, so the PIN is asked for
		// first.
		started(main, lockActivity.class);
	}

	@Test
	public void changePinKeepsTheLockOffUntilTheNewPinIsConfirmedThenTurnsItOff() {
		// Seeds lock "Y" with PIN 1234 in AmData without going through the setting screens.
		amData.setLockPassword("1234");
		amData.setLockPass("Y");
		final lockActivity lock = open(lockActivity.class, null);
		tap(lock, "4321");
		assertFalse(lock.isFinishing());
		assertEquals(500, vibrated());
		// The correct PIN closes the check and starts SettingLockActivity.
		tap(lock, "1234");
		final SettingLockActivity setting = open(SettingLockActivity.class, started(lock, SettingLockActivity.class));
		// The change row finishes the settings screen and starts lockChangeActivity, which asks
		// for the current PIN.
		setting.findViewById(R.id.setting_lock_change).performClick();
		assertTrue(setting.isFinishing());

		final lockChangeActivity change = open(lockChangeActivity.class, started(setting, lockChangeActivity.class));
		tap(change, "0000");
		// 0000 is not the current PIN, so the subtitle switches to the mismatch text; 1234 then
		// moves on to entering a new PIN.
		assertEquals(change.getString(R.string.lock_confirm_miss), text(change, R.id.lock_subtitle));
		tap(change, "1234");
		final lockInsertActivity insert = open(lockInsertActivity.class, started(change, lockInsertActivity.class));
		tap(insert, "5678");
		final lockConfirmActivity confirm = open(lockConfirmActivity.class, started(insert, lockConfirmActivity.class));
		assertEquals(confirm.getString(R.string.lock_confirm), text(confirm, R.id.lock_subtitle));
		tap(confirm, "5670");
		// a mismatch: try again, and the lock is off until a new PIN is confirmed
		assertFalse(confirm.isFinishing());
		assertEquals(confirm.getString(R.string.lock_confirm_miss), text(confirm, R.id.lock_subtitle));
		// While the change is pending the flag reads "N" and the old PIN is still stored; only the
		// confirmed 5678 sets both.
		assertEquals("N", amData.getLockPass());
		assertEquals("1234", amData.getLockPassword());
		tap(confirm, "5678");
		assertTrue(confirm.isFinishing());
		assertEquals("Y", amData.getLockPass());
		assertEquals("5678", amData.getLockPassword());

		final SettingLockActivity off = open(SettingLockActivity.class, null);
		// Turning the switch off clears the flag, hides the change row and resets the status text.
		off.findViewById(R.id.setting_lock_switch_toogle).performClick();
		assertEquals("N", amData.getLockPass());
		assertEquals(View.GONE, off.findViewById(R.id.setting_lock_change).getVisibility());
		assertEquals(off.getString(R.string.setting_lock_switch), text(off, R.id.lock_status));
	}

	@Test
	public void versionScreenAndTestRoom() throws Exception {
		final SettingVersionActivity version = open(SettingVersionActivity.class, null);
		// The version screen shows the fixed text "V.1.0".
		assertEquals("V.1.0", text(version, R.id.setting_version_text));

		join("kim", "김철수");
		login("kim");
		final SettingTestRoomActivity room = open(SettingTestRoomActivity.class, null);
		// The test-room screen finishes at once and starts MessageActivity for the room.
		assertTrue(room.isFinishing());
		final Intent chat = started(room, MessageActivity.class);
		final List<Conversation> ordered = new ArrayList<>();
		service.populateWithOrderedConversations(ordered);
		// The "Parcelable" extra is an index into the service's ordered conversation list, which
		// must resolve to the group conversation at TEST_ROOM.
		final Conversation test = ordered.get(chat.getIntExtra("Parcelable", -1));
		assertEquals(SettingTestRoomActivity.TEST_ROOM, test.getJid().toString());
		assertEquals(Conversation.MODE_MULTI, test.getMode());
		assertEquals(test, open(MessageActivity.class, chat).getSelectedConversation());
		// a colleague opens it next: both are in
		try (Peer lee = Peer.join(server.getPort(), "lee", "이영희")) {
			// A raw MUC join presence for the occupant "lee"; kim's user list reaching two and
			// lee's member query returning two both show the room holds the two of them.
			lee.raw("<presence to='" + test.getJid() + "/lee'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
			TestHost.waitFor(() -> test.getMucOptions().getUsers().size() == 2);
			assertEquals(2, lee.members(test.getJid().toString()).size());
		}
	}

	@Test
	public void contactPickerSearchesAndReturnsTheChosenContact() throws Exception {
		join("kim", "김철수");
		join("lee", "이영희");
		join("park", "박민수");
		login("kim");
		// The roster must list the other two accounts before the main screen opens.
		TestHost.waitFor(() -> service.getAccounts().get(0).getRoster().getContacts().size() >= 2);
		open(MessangerMainActivity.class, null);
		final DatabaseBackend db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());
		// The database must find each contact by display name before the picker is opened.
		TestHost.waitFor(() -> db.searchUser("이영희", "").size() == 1 && db.searchUser("박민수", "").size() == 1);

		final Intent request = new Intent(RuntimeEnvironment.getApplication(), ChooseContactActivity.class)
				.putExtra("conversation", "c-1");
		final ChooseContactActivity picker = open(ChooseContactActivity.class, request);
		// With no search text, every contact in the database is listed; the partial name "이영"
		// leaves one row.
		assertEquals(db.getContacts().size(), picker.getListView().getAdapter().getCount());
		picker.getSearchEditText().setText("이영");
		assertEquals(1, picker.getListView().getAdapter().getCount());
		// Tapping the row finishes the picker with RESULT_OK and returns the contact's bare JID.
		shadowOf(picker.getListView()).performItemClick(0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		final Intent result = shadowOf(picker).getResultIntent();
		assertEquals("lee@openfire.chat.example", result.getStringExtra("contact"));
		assertEquals("c-1", result.getStringExtra("conversation"));
	}
}
