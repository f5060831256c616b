package kr.peldalio.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import chatserver.ChatServer;
import kr.peldalio.conversations.entities.Account;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.UiCallback;
import kr.peldalio.conversations.ui.XmppActivity;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The host's part that Robolectric lacks, shared by the tests and the start (AppStart): a fresh
// start of the process singletons, the server setting pointed at the chat server stand-in, and
// XmppConnectionService created and registered for bindService.
public final class TestHost {

	private TestHost() {
	}

	public static void resetSingletons() throws Exception {
		final Field database = DatabaseBackend.class.getDeclaredField("instance");
		database.setAccessible(true);
		if (database.get(null) != null) {
			((DatabaseBackend) database.get(null)).close();
		}
		database.set(null, null);
		clear(AmData.class, "mInstance");
	}

	private static void clear(final Class<?> type, final String name) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	public static ChatServer startChatServer() throws Exception {
		final ChatServer server = new ChatServer(0);
		server.start();
		return server;
	}

	// Points the app at the chat server on this machine and makes bindService hand out a real
	// XmppConnectionService, as the Android host would.
	public static XmppConnectionService startService(final int port) throws Exception {
		resetSingletons();
		clear(XmppActivity.class, "boundService");
		final Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_host", "127.0.0.1")
				.putString("server_port", Integer.toString(port))
				.commit();
		final XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, XmppConnectionService.class), service.onBind(null));
		return service;
	}

	// Registers id@openfire.chat.example with password "pw" and the profile fields in the order
	// name, group, team, position, phone, tel, email (fewer leave the rest unset). Returns "ok",
	// or "err" and the error code.
	public static String register(final XmppConnectionService service, final String id,
			final String... fields) throws Exception {
		final String[] keys = { "name", "group", "team", "position", "phone", "tel", "email" };
		final HashMap<String, String> profile = new HashMap<>();
		for (int i = 0; i < fields.length; i++) {
			profile.put(keys[i], fields[i]);
		}
		final Result result = new Result();
		service.register(new Account(Jid.fromString(id + "@openfire.chat.example"), "pw"), profile, result);
		waitFor(() -> result.value.get() != null);
		return result.value.get();
	}

	// Logs the account in through the service: "ok", or "err" and the error code.
	public static String login(final XmppConnectionService service, final Account account) throws Exception {
		final Result result = new Result();
		service.login(account, result);
		waitFor(() -> result.value.get() != null);
		return result.value.get();
	}

	private static class Result implements UiCallback<Account> {
		final AtomicReference<String> value = new AtomicReference<>();

		public void success(final Account account) {
			value.set("ok");
		}

		public void error(final int code, final Account account) {
			value.set("err" + code);
		}

		public void userInputRequried(final android.app.PendingIntent pi, final Account account) {
		}
	}

	// Runs the main looper until the condition holds; the connection's callbacks reach the
	// screens through it.
	public static void waitFor(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in 10 s");
	}
}
