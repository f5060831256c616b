/*
 * Drives launch routing, registration and login end to end under Robolectric, against a chat
 * server started per test and the app's service pointed at its port. The server is created in
 * setUp and stopped in tearDown, so each test starts with no registered users. launchAndRoute
 * builds the launcher activity, runs the main looper for half a second and returns the class of
 * the activity it started, so the routing checks read only the started intent. join goes through
 * the registration screen and returns the intent it started, which is null when registration is
 * refused.
 */
package kr.peldalio.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import chatserver.ChatServer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;

// Launch, join and login through the real screens, XmppConnectionService and the chat server
// stand-in.
@RunWith(RobolectricTestRunner.class)
public class LaunchJoinLoginTest {

	/**
	 * A new server for every test, so registrations never carry over; tearDown stops it.
	 */
	private ChatServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		// Started after the server because the service needs the port the server was given.
		TestHost.startService(server.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Class<?> launchAndRoute() throws Exception {
		final indexActivity index = Robolectric.buildActivity(indexActivity.class).setup().get();
		// Idling 500 ms of main-looper time lets any callback the launcher posts run before the
		// started intent is read; a routing decision posted later than that would leave
		// getNextStartedActivity returning null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// getNextStartedActivity consumes the intent, so each call of this helper sees only the
		// launch it just made.
		final Intent next = shadowOf(index).getNextStartedActivity();
		return Class.forName(next.getComponent().getClassName());
	}

	@Test
	public void launchRoutesByLoginAndNotification() throws Exception {
		// With nothing stored yet the launcher goes to the join/login choice; after login status
		// "Y" it goes to the main screen; with the notification flag also set it goes to the chat
		// screen, so the flag takes precedence over the login status.
		assertEquals(logjoinActivity.class, launchAndRoute());
		final AmData amData = AmData.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		amData.setLoginStatus("Y");
		assertEquals(MessangerMainActivity.class, launchAndRoute());
		amData.setNoti(true);
		assertEquals(MessageActivity.class, launchAndRoute());
	}

	private static Intent join(final String id, final String password) throws Exception {
		// The intent is null when the registration screen started nothing, which is how a refused
		// id shows up in the callers.
		return shadowOf(TestHost.joinScreen(id, password, "김철수")).getNextStartedActivity();
	}

	@Test
	public void joinRegistersOnceAndRefusesATakenId() throws Exception {
		// A first registration moves on to the login screen and hands over the new id as the "id"
		// extra.
		final Intent next = join("kim", "secret");
		assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("kim", next.getStringExtra("id"));

		// Same id with a different password: only the id decides, and the screen stays put with
		// the id-taken toast.
		assertEquals(null, join("kim", "other"));
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.join_id_taken),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginStoresTheAccountAndOpensTheMainScreen() throws Exception {
		// Login needs a registered account, so the join result is ignored here.
		join("lee", "pw1234");
		final loginActivity login = TestHost.loginScreen("lee", "pw1234");
		// Login completes asynchronously; peek leaves the intent in place so the next assertion
		// can consume it.
		TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MessangerMainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Y", AmData.getInstance(login).getLoginStatus());
		// get(0) relies on the login having stored exactly this one account.
		assertEquals("lee@openfire.chat.example",
				DatabaseBackend.getInstance(login).getAccounts().get(0).getJid().toString());
		// A fresh main screen binds to the running service during setup.
		assertTrue(Robolectric.buildActivity(MessangerMainActivity.class).setup().get().xmppConnectionServiceBound);
		// starting the app again goes straight to the main screen
		assertEquals(MessangerMainActivity.class, launchAndRoute());
	}

	@Test
	public void loginRefusesAWrongPasswordAndAnEmailId() throws Exception {
		join("park", "right");
		final loginActivity wrong = TestHost.loginScreen("park", "wrong");
		// The refusal arrives asynchronously, so the test polls for any toast before reading its
		// text.
		TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(Common.wrongIdPassword, ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());
		// A refused login must store no account.
		assertTrue(DatabaseBackend.getInstance(wrong).getAccounts().isEmpty());

		// A full JID given as the id is refused with its own message; no wait is needed, so this
		// toast is expected before loginScreen returns.
		TestHost.loginScreen("park@openfire.chat.example", "right");
		assertEquals(Common.wrongEmailId, ShadowToast.getTextOfLatestToast());
	}
}
