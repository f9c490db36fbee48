package com.quanotec.dailycomix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

/** Jobs of the tabs: start, All Comics, search, favourites, description, recent, help. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startOpensThreeTabsFavoritesFirstAndLoadsAndSavesState() {
		prefs.edit().putString("timeout", "5").putString("favorites", "Daily Grind").commit();
		ActivityController<ChooserTabWidget> controller = Robolectric.buildActivity(ChooserTabWidget.class).setup();
		TabHost tabHost = controller.get().getTabHost();
		ShadowTabHost host = shadowOf(tabHost);
		assertEquals("favorites", tabHost.getCurrentTabTag());
		String[] labels = { "Favorites", "Recent", "All Comics" };
		String[] tags = { "favorites", "recent", "all_comics" };
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], shadowOf(host.getSpecByTag(tags[i])).getIndicatorLabel());
			assertNotNull(shadowOf(host.getSpecByTag(tags[i])).getIndicatorIcon());
		}
		assertEquals(5000, Preferences.getTimeout());
		assertArrayEquals(new String[] { "Daily Grind" }, ComicInfoProvider.getInstance(controller.get()).getFavorites());

		ComicInfoProvider.getInstance(controller.get()).addToFavorites("Alien Mail");
		Preferences.setTimeout(7000);
		controller.pause().stop();
		assertEquals("Alien Mail|Daily Grind", prefs.getString("favorites", null));
		assertEquals("7", prefs.getString("timeout", null));
	}
}
