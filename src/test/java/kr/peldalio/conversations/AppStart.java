package kr.peldalio.conversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import chatserver.ChatServer;
import kr.peldalio.conversations.ui.indexActivity;
import kr.peldalio.conversations.ui.joinActivity;
import kr.peldalio.conversations.ui.loginActivity;

// The start (README): runs the launcher in Robolectric as the Android host would, against the
// chat server stand-in (-Dchat.port=PORT for one already running, else one started here), and
// saves a PNG of the screen it lands on (-Dscreen=FILE, default target/screen.png). The app's
// database and settings are kept in target/app-state between starts, like an installed app's.
// -Djoin=ID:PASSWORD:NAME and -Dlogin=ID:PASSWORD type into the join and login screens and tap
// their buttons, as a user would, before the picture is taken.
// Not a test: surefire runs it only when named (-Dtest=AppStart).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	private static final String[] KEPT = {"databases", "shared_prefs"};

	@Test
	public void start() throws Exception {
		final File state = new File("target/app-state");
		final File data = RuntimeEnvironment.getApplication().getDataDir();
		copy(state, data);
		ChatServer server = null;
		int port = Integer.getInteger("chat.port", 0);
		if (port == 0) {
			server = TestHost.startChatServer();
			port = server.getPort();
		}
		TestHost.startService(port);

		final indexActivity index = Robolectric.buildActivity(indexActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Activity shown = follow(index);
		if (System.getProperty("join") != null) {
			final String[] join = System.getProperty("join").split(":");
			shown = tap(Robolectric.buildActivity(joinActivity.class).setup().get(), R.id.join_btn,
					R.id.join_id, join[0], R.id.join_pw, join[1], R.id.join_pw_confirm, join[1], R.id.join_name, join[2]);
		}
		if (System.getProperty("login") != null) {
			final String[] login = System.getProperty("login").split(":");
			shown = tap(Robolectric.buildActivity(loginActivity.class).setup().get(), R.id.login_btn,
					R.id.login_id, login[0], R.id.login_pw, login[1]);
		}
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		final File png = new File(System.getProperty("screen", "target/screen.png"));
		save(shown.getWindow().getDecorView(), png);
		System.out.println("started " + shown.getClass().getSimpleName() + ", screen saved to " + png.getAbsolutePath());

		shown.finish();
		if (server != null) {
			server.stop();
		}
		copy(data, state);
	}

	// The screen the activity started, or the activity itself when it started none.
	private static Activity follow(final Activity activity) throws Exception {
		final Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) {
			return activity;
		}
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
	}

	// Types each (id, text) pair, taps the button and waits up to 10 s for the next screen.
	private static Activity tap(final Activity activity, final int button, final Object... fields) throws Exception {
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		activity.findViewById(button).performClick();
		try {
			TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		} catch (final AssertionError e) {
			System.out.println("no next screen: " + ShadowToast.getTextOfLatestToast());
		}
		return follow(activity);
	}

	private static void save(final View view, final File png) throws IOException {
		final int width = 720;
		final int height = 1280;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// Copies the kept folders of one app data directory into another, replacing what is there.
	private static void copy(final File from, final File to) throws IOException {
		for (final String name : KEPT) {
			final File[] files = new File(from, name).listFiles();
			if (files == null) {
				continue;
			}
			new File(to, name).mkdirs();
			for (final File file : files) {
				Files.copy(file.toPath(), new File(new File(to, name), file.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
