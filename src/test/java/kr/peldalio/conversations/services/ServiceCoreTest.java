/*
 * Checks XmppConnectionService's account handling against a chat server that is started fresh for
 * each test, with the service pointed at its port. The register and login helpers return the
 * server's answer string, which is "ok" on success. Tests cover the roster after login, a new
 * service connecting accounts stored in the database, the disabled option, a login with nothing
 * listening, and activities getting the running service.
 */
package kr.peldalio.conversations.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import chatserver.ChatServer;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.entities.Contact;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.ui.SettingLockActivity;
import kr.peldalio.conversations.xmpp.jid.Jid;

@RunWith(RobolectricTestRunner.class)
// The service's own rules behind launch, join and login: roster after login, stored accounts
// connected on create, the disabled option, no server, and XmppActivity's binding.
public class ServiceCoreTest {

	private ChatServer server;
	private XmppConnectionService service;

	@Before
	public void setUp() throws Exception {
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String register(String id, String name, String group) throws Exception {
		return TestHost.register(service, id, name, group);
	}

	private String login(Account a) throws Exception {
		return TestHost.login(service, a);
	}

	@Test
	public void loginFillsRosterAndRestartReconnects() throws Exception {
		assertEquals("ok", register("kim", "김철수", "개발부"));
		assertEquals("ok", register("lee", "이영희", "영업부"));
		// Registering a taken id gives err0, and so does a wrong password at login.
		assertEquals("err0", register("lee", "x", "y"));
		Account kim = new Account(Jid.fromString("kim@openfire.chat.example"), "pw");
		assertEquals("ok", login(kim));
		assertTrue(service.getAccounts().contains(kim));
		// Kim's roster holds only the other registered user, lee, so it has one contact.
		TestHost.waitFor(() -> kim.getRoster().getContacts().size() == 1);
		Contact lee = kim.getRoster().getContacts().get(0);
		assertEquals("lee@openfire.chat.example", lee.getJid().toString());
		assertEquals("이영희", lee.getName());
		assertEquals("영업부", lee.getGroup());
		assertTrue(lee.getOption(Contact.OPTION_IN_ROSTER));
		assertEquals("err0", login(new Account(Jid.fromString("kim@openfire.chat.example"), "bad")));

		// stored account: a new service connects it on create
		DatabaseBackend.getInstance(RuntimeEnvironment.getApplication()).createAccount(kim);
		service.onDestroy();
		XmppConnectionService second = Robolectric.setupService(XmppConnectionService.class);
		assertEquals(1, second.getAccounts().size());
		Account stored = second.getAccounts().get(0);
		TestHost.waitFor(() -> stored.getStatus() == Account.State.ONLINE);
		// disable: disconnects
		stored.setOption(Account.OPTION_DISABLED, true);
		// Disabling takes effect synchronously, since the status is asserted without waiting.
		// Re-enabling reconnects asynchronously, so that case has to wait for ONLINE.
		second.updateAccount(stored);
		assertEquals(Account.State.DISABLED, stored.getStatus());
		stored.setOption(Account.OPTION_DISABLED, false);
		second.updateAccount(stored);
		TestHost.waitFor(() -> stored.getStatus() == Account.State.ONLINE);
		second.onDestroy();
	}

	@Test
	public void noServerGivesError1() throws Exception {
		// nothing listens on port 1
		service.getPreferences().edit().putString("server_port", "1").commit();
		assertEquals("err1", login(new Account(Jid.fromString("kim@openfire.chat.example"), "pw")));
	}

	@Test
	public void activityBindsRegistersAndKeepsService() throws Exception {
		SettingLockActivity first = Robolectric.buildActivity(SettingLockActivity.class).setup().get();
		// Idling the main looper lets the binding callback run before the bound flag and the
		// instance are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.xmppConnectionServiceBound);
		assertSame(service, first.xmppConnectionService);
		// a later activity has the service in onCreate already
		org.robolectric.android.controller.ActivityController<SettingLockActivity> c = Robolectric.buildActivity(SettingLockActivity.class);
		// The field already holds the running service before any lifecycle call on this activity.
		assertSame(service, c.get().xmppConnectionService);
		c.setup();
		assertNull(service.getPgpEngine());
	}
}
