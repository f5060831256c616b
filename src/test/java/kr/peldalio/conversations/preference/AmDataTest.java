/*
 * Checks AmData, the preferences singleton, on a new instance in each test: values never written
 * read back as empty strings, false, zero or a set colour rather than null. Lists keep their order
 * through a write and read, and a shorter list fully replaces a longer one. Single values land in
 * the pref.setting preferences file.
 */
package kr.peldalio.conversations.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import kr.peldalio.conversations.TestHost;

@RunWith(RobolectricTestRunner.class)
public class AmDataTest {

	private Context context;
	private AmData amData;

	@Before
	public void setUp() throws Exception {
		// Without the reset, getInstance would hand back the instance bound to an earlier test's
		// application.
		TestHost.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		amData = AmData.getInstance(context);
	}

	@Test
	public void absentValuesReadAsEmptyNeverNull() {
		assertEquals("", amData.getLoginStatus());
		assertEquals("", amData.getLockPass());
		assertEquals("", amData.getNotiConversation("c1"));
		assertFalse(amData.getMainNoti());
		assertFalse(amData.getLoginContact());
		assertEquals(0, amData.getNotiNum());
		assertEquals(0L, amData.getCounting("c1"));
		assertEquals(0xff3eacd5, amData.getFrofileColor());

		final ArrayList<String> favorites = amData.getFavorite();
		assertTrue(favorites.isEmpty());
		favorites.add("lee@openfire.chat.example");
		amData.setFavorite(favorites);
		// A list written through setFavorite reads back equal.
		assertEquals(favorites, amData.getFavorite());
	}

	@Test
	public void listsKeepTheirOrderAndValuesLiveInPrefSetting() {
		amData.setFavoriteList(new ArrayList<>(Arrays.asList("c", "a", "b")));
		assertEquals(Arrays.asList("c", "a", "b"), amData.getFavoriteList());
		// The shorter second list leaves no trace of the first one's "a".
		amData.setFavoriteList(new ArrayList<>(Arrays.asList("b", "c")));
		assertEquals(Arrays.asList("b", "c"), amData.getFavoriteList());

		amData.setLoginStatus("Y");
		amData.setMainNoti(true);
		amData.setCounting("c1", 7);
		// The login status is stored under the key Login in pref.setting.
		assertEquals("Y", context.getSharedPreferences("pref.setting", Context.MODE_PRIVATE).getString("Login", null));
		assertTrue(amData.getMainNoti());
		assertEquals(7L, amData.getCounting("c1"));
	}
}
