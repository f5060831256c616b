package kr.peldalio.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import chatserver.ChatServer;
import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.ui.XmppActivity;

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
