package kr.peldalio.conversations;

import java.lang.reflect.Field;

import kr.peldalio.conversations.persistance.DatabaseBackend;
import kr.peldalio.conversations.preference.AmData;

// The host's part that the tests share. DatabaseBackend and AmData are process singletons that
// keep the context of their first caller, so each test starts them again on its own context.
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
}
