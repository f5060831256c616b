package kr.peldalio.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
import kr.peldalio.conversations.ui.joinActivity;
import kr.peldalio.conversations.ui.loginActivity;
import kr.peldalio.conversations.xmpp.jid.Jid;

// The host's part that Robolectric lacks, shared by the tests and the start (AppStart): a fresh
// start of the process singletons, the server setting pointed at the chat server stand-in, and
// XmppConnectionService created and registered for bindService; and the steps on the screens
// that many tests share (join, log in, type, read a text).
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
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in 10 s");
	}

	// Runs what is queued on the main looper now.
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The activity created, started and resumed, as its screen shows.
	public static <T extends Activity> T open(final Class<T> type, final Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(final View root, final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(final Activity activity, final int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	// Fills the join screen (the password twice, group 개발부, position 과장, a phone number), taps
	// join and waits for its toast; the screen.
	public static joinActivity joinScreen(final String id, final String password, final String name)
			throws Exception {
		final joinActivity join = open(joinActivity.class, null);
		type(join, R.id.join_id, id);
		type(join, R.id.join_pw, password);
		type(join, R.id.join_pw_confirm, password);
		type(join, R.id.join_name, name);
		type(join, R.id.join_group, "개발부");
		type(join, R.id.join_position, "과장");
		type(join, R.id.join_phone, "01012345678");
		ShadowToast.reset();
		join.findViewById(R.id.join_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return join;
	}

	// Types the id and password on the login screen and taps log in (toasts reset first); the
	// screen, without waiting for the answer.
	public static loginActivity loginScreen(final String id, final String password) {
		final loginActivity login = open(loginActivity.class, null);
		type(login, R.id.login_id, id);
		type(login, R.id.login_pw, password);
		ShadowToast.reset();
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	// Logs the registered id in on the login screen (password "pw") and waits until it opens the
	// next screen.
	public static loginActivity loggedIn(final String id) throws Exception {
		final loginActivity login = loginScreen(id, "pw");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}
}
