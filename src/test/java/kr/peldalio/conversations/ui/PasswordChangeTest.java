/*
 * Drives the password-change form end to end against a locally started chat server and the real
 * connection service. Each test starts with account "kim" registered and logged in with "pw".
 * Refusals are checked through the alert each bad submission raises and through the stored
 * password staying "pw". A successful change is checked in the local database, in the success
 * alert that logs out, and by logging in again. The static XmppConnectionService.success flag is
 * shared between the service and the tests, so setUp clears it, the tests poll it, and one test
 * sets it.
 */
package kr.peldalio.conversations.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import chatserver.ChatServer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;

// The password change through SettingPwChagneActivity, XmppConnectionService and the chat server
// stand-in.
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

	private ChatServer server;
	private XmppConnectionService service;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		// The flag is static, so a value left by an earlier test would otherwise satisfy the waits
		// and assertions here.
		XmppConnectionService.success = false;
		assertEquals("ok", TestHost.register(service, "kim"));
		assertTrue(login("pw"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Logs kim in on the login screen: true when the main screen opens, false on the refusal toast.
	private static boolean login(final String password) throws Exception {
		final loginActivity login = TestHost.loginScreen("kim", password);
		// Either outcome ends the wait: a finishing login screen counts as success and any toast
		// counts as refusal.
		TestHost.waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		if (login.isFinishing()) {
			assertEquals(MessangerMainActivity.class.getName(),
					shadowOf(login).getNextStartedActivity().getComponent().getClassName());
			return true;
		}
		// Only the wrong id/password toast counts as a refusal; any other toast text fails the
		// test.
		assertEquals(Common.wrongIdPassword, ShadowToast.getTextOfLatestToast());
		return false;
	}

	// Types the three fields, taps confirm and returns the alert shown.
	private static AlertDialog submit(final SettingPwChagneActivity form, final String current,
			final String password, final String again) {
		TestHost.type(form, R.id.setting_pwchange_curr_edit, current);
		TestHost.type(form, R.id.setting_pwchange_new_edit, password);
		TestHost.type(form, R.id.setting_pwchange_reconfirm_edit, again);
		form.findViewById(R.id.confirm_btn).performClick();
		// If the click shows no new alert, this returns the previous alert, so a missing alert
		// shows up as a wrong message rather than as null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(final AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void theFormRefusesEmptyWrongMismatchedAndUnchangedPasswords() throws Exception {
		final SettingPwChagneActivity form = Robolectric.buildActivity(SettingPwChagneActivity.class).setup().get();
		// Each row is paired by index with the alert below, and the rows follow the order of the
		// checks. For example, the second row fails only because "pw2" is not the stored "pw". The
		// last row fails because the new password equals the current one.
		final String[][] tries = { { "", "new1", "new1" }, { "pw2", "new1", "new1" }, { "pw", "", "" },
				{ "pw", "new1", "" }, { "pw", "new1", "new2" }, { "pw", "pw", "pw" } };
		final int[] alerts = { R.string.setting_pwchange_current_empty, R.string.setting_pwchange_current_wrong,
				R.string.setting_pwchange_new_empty, R.string.setting_pwchange_reconfirm_empty,
				R.string.setting_pwchange_not, R.string.setting_pwchange_equal };
		for (int i = 0; i < tries.length; i++) {
			final AlertDialog alert = submit(form, tries[i][0], tries[i][1], tries[i][2]);
			assertEquals(form.getString(alerts[i]), message(alert));
			// Each alert is dismissed so that the next submission's alert becomes the latest one.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// nothing was sent
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(300);
		assertFalse(XmppConnectionService.success);
		assertEquals("pw", DatabaseBackend.getInstance(form).getAccounts().get(0).getPassword());
	}

	@Test
	public void anUnansweredChangeWaitsUnderOneDialogUntilCancelled() throws Exception {
		final SettingPwChagneActivity form = Robolectric.buildActivity(SettingPwChagneActivity.class).setup().get();
		// With the server gone, the change request is never answered, so the form can only keep
		// waiting.
		server.stop();
		// This is a baseline, because dialogs from earlier setup steps are already counted.
		final int shown = ShadowDialog.getShownDialogs().size();
		submit(form, "pw", "new1", "new1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Exactly one new dialog after three seconds: the waiting dialog, with no second dialog
		// stacked on it.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		// the user stops waiting: a late answer opens nothing
		ShadowDialog.getLatestDialog().cancel();
		// This imitates an answer that arrives after the cancel; the unchanged count shows the
		// cancelled wait ignores it.
		XmppConnectionService.success = true;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void changedOnTheServerThenOnlyTheNewPasswordLogsIn() throws Exception {
		final SettingPwChagneActivity form = Robolectric.buildActivity(SettingPwChagneActivity.class).setup().get();
		submit(form, "pw", "new1", "new1");
		TestHost.waitFor(() -> XmppConnectionService.success);
		final DatabaseBackend db = DatabaseBackend.getInstance(form);
		// The local account takes the new password as soon as the server accepts it, before any
		// dialog is shown.
		assertEquals("new1", db.getAccounts().get(0).getPassword());
		// the screen looks after a second, says so, and OK logs out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.setting_pwchange_success), message(done));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the logout that the OK click posts.
		shadowOf(Looper.getMainLooper()).idle();
		// Logout sets the login status to "N" and removes the stored account, so the next login
		// has to store it again.
		assertEquals("N", AmData.getInstance(form).getLoginStatus());
		assertTrue(db.getAccounts().isEmpty());

		// The server now refuses the old password; the new one logs in and is stored once more.
		assertFalse(login("pw"));
		assertTrue(login("new1"));
		assertEquals("new1", db.getAccounts().get(0).getPassword());
	}
}
