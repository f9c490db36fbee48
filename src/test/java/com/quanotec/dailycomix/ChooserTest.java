/*
 * Drives the comic chooser through Robolectric. Each test resets the app with Host.fresh, starts
 * activities from intents or tab specs, waits on the loading threads with Host.await, and then
 * checks what the tabs show, store and start. The comic list comes from the local ComicService
 * that Host.fresh starts, so a test that reads rows first waits until AllComicsTab._thread is
 * null. State that is saved on pause and stop is checked by calling Host.fresh again and building
 * a new chooser, which acts as a restart.
 */
package com.quanotec.dailycomix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

import comicservice.ComicService;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the tabs: start, All Comics, search, favourites, description, recent, preferences, help. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
	/**
	 * Rows the All Comics tab should show: the service's comics sorted by name, with adult comics
	 * left out.
	 */
	private static final String[] NAMES = { "Alien Mail", "Bean Counters", "Daily Grind" };
	/**
	 * The default preferences of the test application, which is the same store the app writes
	 * "favorites" and "timeout" into.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs before every test so that no favourites, recents or settings held in static state leak
	 * from one test into the next.
	 */
	@Before
	public void setUp() throws Exception {
		// Drops the provider singleton and reloads Preferences, giving the app the state it has on
		// a first start.
		Host.fresh();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startOpensThreeTabsFavoritesFirstAndLoadsAndSavesState() {
		// The timeout is stored as a string of seconds and favourites as one string joined by "|".
		// These have to be written before the chooser is built, because it reads them when it
		// starts.
		prefs.edit().putString("timeout", "5").putString("favorites", "Daily Grind").commit();
		// setup() runs create, start and resume, so the tabs exist and the stored settings are
		// loaded by the time it returns.
		ActivityController<ChooserTabWidget> controller = Robolectric.buildActivity(ChooserTabWidget.class).setup();
		TabHost tabHost = controller.get().getTabHost();
		// The favourites tab is the current tab on start even though "All Comics" is also one of
		// the tabs.
		assertEquals("favorites", tabHost.getCurrentTabTag());
		String[] labels = { "Favorites", "Recent", "All Comics" };
		String[] tags = { "favorites", "recent", "all_comics" };
		// Checks each tag's label and its icon in the order of the two arrays.
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], Host.spec(controller.get(), tags[i]).getIndicatorLabel());
			assertNotNull(Host.spec(controller.get(), tags[i]).getIndicatorIcon());
		}
		// The stored "5" seconds is read back as 5000 ms.
		assertEquals(5000, Preferences.getTimeout());
		assertArrayEquals(new String[] { "Daily Grind" }, ComicInfoProvider.getInstance(controller.get()).getFavorites());

		// Changes made in memory reach the store only when the chooser pauses and stops. After
		// adding "Alien Mail" to "Daily Grind", the saved string is sorted as "Alien Mail|Daily
		// Grind", and 7000 ms is saved as "7".
		ComicInfoProvider.getInstance(controller.get()).addToFavorites("Alien Mail");
		Preferences.setTimeout(7000);
		controller.pause().stop();
		assertEquals("Alien Mail|Daily Grind", prefs.getString("favorites", null));
		assertEquals("7", prefs.getString("timeout", null));
	}

	@Test
	public void allComicsListsTheServiceComicsSortedWithoutAdultOnesAndKeepsThem() throws Exception {
		final AllComicsTab tab = Host.start(AllComicsTab.class, new Intent());
		// The progress dialog is checked right away, while the loading thread is still running.
		assertEquals("Loading Comics List...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The tab sets _thread to null once the load has finished.
		Host.await(() -> tab._thread == null);
		assertArrayEquals(NAMES, Host.rows(tab));
		// External storage is not mounted in this test, so the tab warns and every row falls back
		// to the no_icon drawable.
		assertEquals("Warning: External Storage does not exist. Icons will not show up", ShadowToast.getTextOfLatestToast());
		ListView list = tab.getListViewJUnit();
		ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.list_icon);
		assertEquals(R.drawable.no_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The names and the prefix can still be read after the provider singleton is dropped, so
		// the load has stored them beyond that instance.
		Host.fresh();
		assertArrayEquals(NAMES, ComicInfoProvider.getInstance(tab).getAllComicNames());
		assertEquals("grind", ComicInfoProvider.getInstance(tab).getPrefix("Daily Grind"));
	}

	@Test
	public void allComicsFetchesEachIconOnceWhereThereIsStorage() throws Exception {
		// With mounted storage, icons are fetched and saved as "<prefix>.gif" in the app's "icons"
		// directory, for example "grind.gif" for "Daily Grind".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AllComicsTab tab = Host.comics();
		File icon = new File(tab.getDir("icons", 0), "grind.gif");
		assertTrue(icon.length() > 0);
		ListView list = tab.getListViewJUnit();
		ImageView row = list.getAdapter().getView(2, null, list).findViewById(R.id.list_icon);
		assertTrue(row.getDrawable() instanceof BitmapDrawable);

		// Sets a known modification time and then reloads. Because the time is still 1000
		// afterwards, the existing file was not fetched again.
		icon.setLastModified(1000);
		shadowOf(tab).clickMenuItem(R.id.menu_item_reload_comics);
		Host.await(() -> tab._thread == null);
		assertEquals(1000, icon.lastModified());
	}

	@Test
	public void reloadMenuReloadsBehindADialogThatBackCancels() throws Exception {
		AllComicsTab tab = Host.comics();
		shadowOf(tab).clickMenuItem(R.id.menu_item_reload_comics);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading Comics List...", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());
		// Back cancels the dialog. Idling the main looper lets the cancel take effect before the
		// checks on the dialog and on _thread.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(tab._thread);
		// Even after the cancel, the list comes back to the full three names.
		Host.await(() -> Host.rows(tab).length == NAMES.length);
	}

	@Test
	public void leavingWhileTheComicsListLoadsClosesItsDialog() throws Exception {
		ActivityController<AllComicsTab> controller;
		// Host.silentService holds the service port with a socket that never answers, so the load
		// hangs while the activity is destroyed.
		try (ServerSocket silent = Host.silentService()) {
			controller = Robolectric.buildActivity(AllComicsTab.class).setup();
			Dialog dialog = ShadowDialog.getLatestDialog();
			controller.pause().stop().destroy();
			assertFalse(dialog.isShowing());
		}
		// Starts the service again once the silent socket is closed, and waits for the stuck
		// thread to clear before the next test runs.
		ComicService.start();
		Host.await(() -> controller.get()._thread == null);
	}

	@Test
	public void searchListsOnlyComicsWhoseNamesHoldTheQueryInAnyCase() throws Exception {
		// Loads the comic list first so that the search has names to match.
		Host.comics();
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "AI");
		AllComicsTab search = Host.start(AllComicsTab.class, intent);
		assertEquals("Search Results for 'AI'", search.getTitle());
		// The query "AI" matches "Alien Mail" and "dAIly Grind" in any case, but not "Bean
		// Counters".
		assertArrayEquals(new String[] { "Alien Mail", "Daily Grind" }, Host.rows(search));
	}

	@Test
	public void favoritesAreAddedListedSortedRemovedAndKeptAcrossRestarts() throws Exception {
		ActivityController<ChooserTabWidget> chooser = Robolectric.buildActivity(ChooserTabWidget.class).setup();
		AllComicsTab all = Host.tab(chooser.get(), "all_comics");
		Host.await(() -> all._thread == null);
		// The first item of the long-press dialog adds the row to favourites: row 2 ("Daily
		// Grind") is added first, then row 0 ("Alien Mail"). The favourites tab still lists them
		// sorted.
		Host.longPress(all, 2, 0);
		Host.longPress(all, 0, 0);
		FavoritesTab favorites = Host.tab(chooser.get(), "favorites");
		assertArrayEquals(new String[] { "Alien Mail", "Daily Grind" }, Host.rows(favorites));
		// On the favourites tab, the same first item removes row 0, which is "Alien Mail".
		Host.longPress(favorites, 0, 0);
		assertArrayEquals(new String[] { "Daily Grind" }, Host.rows(favorites));

		chooser.pause().stop();
		Host.fresh();
		ChooserTabWidget again = Robolectric.buildActivity(ChooserTabWidget.class).setup().get();
		assertArrayEquals(new String[] { "Daily Grind" }, Host.rows((FavoritesTab) Host.tab(again, "favorites")));
	}

	@Test
	public void viewDescriptionShowsTheComicsDetails() throws Exception {
		AllComicsTab all = Host.comics();
		// The second item of the long-press dialog on "Alien Mail" starts the description, which
		// HelpActivity shows.
		Host.longPress(all, 0, 1);
		TextView text = Host.start(HelpActivity.class, shadowOf(all).getNextStartedActivity()).findViewById(R.id.help_text);
		String shown = text.getText().toString();
		for (String part : new String[] { "Alien Mail", "Cy Sketch", "Daily", "Science Fiction", "Letters from far away." }) {
			assertTrue(part, shown.contains(part));
		}
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, shown.length(), URLSpan.class);
		// The comic's site appears in the text as a link.
		assertEquals("http://www.alienmail.example/", links[0].getURL());
	}

	@Test
	public void recentListsOpenedComicsNewestFirstOpensThemClearsAndIsKept() throws Exception {
		ActivityController<ChooserTabWidget> chooser = Robolectric.buildActivity(ChooserTabWidget.class).setup();
		AllComicsTab all = Host.tab(chooser.get(), "all_comics");
		Host.await(() -> all._thread == null);
		// Opens "Daily Grind", then "Alien Mail", then "Daily Grind" again, waiting for each strip
		// before the next click. The recent tab lists them newest first with no repeat.
		for (int position : new int[] { 2, 0, 2 }) {
			all.getListViewJUnit().performItemClick(null, position, 0);
			ViewActivity view = Host.start(ViewActivity.class, shadowOf(all).getNextStartedActivity());
			Host.await(() -> view.getBitmapJUnit() != null);
		}
		RecentTab recent = Host.tab(chooser.get(), "recent");
		assertArrayEquals(new String[] { "Daily Grind", "Alien Mail" }, Host.rows(recent));
		recent.getListViewJUnit().performItemClick(null, 1, 0);
		// A tap on a recent row starts the viewer with the comic's name in the "name" extra.
		assertEquals("Alien Mail", shadowOf(recent).getNextStartedActivity().getStringExtra("name"));

		chooser.pause().stop();
		Host.fresh();
		recent = Host.tab(Robolectric.buildActivity(ChooserTabWidget.class).setup().get(), "recent");
		assertArrayEquals(new String[] { "Daily Grind", "Alien Mail" }, Host.rows(recent));
		// The clear button empties the recent list.
		recent.findViewById(R.id.clear_recent_button_id).performClick();
		assertEquals(0, Host.rows(recent).length);
	}

	@Test
	public void preferencesApplyWhenLeftRejectNonNumbersClearTheCacheAndAreKept() throws Exception {
		ActivityController<ChooserTabWidget> chooser = Robolectric.buildActivity(ChooserTabWidget.class).setup();
		FavoritesTab tab = Host.tab(chooser.get(), "favorites");
		shadowOf(tab).clickMenuItem(R.id.menu_item_prefs);
		ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class, shadowOf(tab).getNextStartedActivity()).setup();
		Preferences p = screen.get();
		((EditTextPreference) p.findPreference("timeout")).setText("45");
		((EditTextPreference) p.findPreference("maxCacheSize")).setText("lots");
		((CheckBoxPreference) p.findPreference("enableZoom")).setChecked(true);
		((ListPreference) p.findPreference("pageSize")).setValue("5");
		File cached = new File(p.getCacheDir(), "grind_strip.png");
		assertTrue(cached.createNewFile());
		Preference clear = p.findPreference("clearCachePref");
		// The clear-cache preference deletes files in the cache directory as soon as it is
		// clicked.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertFalse(cached.exists());
		screen.pause();
		assertEquals(45000, Preferences.getTimeout());
		assertEquals(Preferences.DEFAULT_MAX_CACHE, Preferences.getMaxCacheSize());
		// "lots" is rejected with a toast and the cache size keeps its old value of 10485760,
		// which here is the default.
		assertEquals("Error: \"lots\" is not a valid number for field Cache Size. Using old value: 10485760", ShadowToast.getTextOfLatestToast());
		assertTrue(Preferences.getEnableZoom());
		assertEquals(5, Preferences.getPageSize());

		// The values are changed in memory after they were stored and are not saved again, so
		// Host.fresh brings back the stored 45 seconds, zoom and page size 5.
		chooser.pause().stop();
		Preferences.setTimeout(1000);
		Preferences.setEnableZoom(false);
		Preferences.setPageSize(100);
		Host.fresh();
		assertEquals(45000, Preferences.getTimeout());
		assertTrue(Preferences.getEnableZoom());
		assertEquals(5, Preferences.getPageSize());
	}

	@Test
	public void helpMenuShowsTheTabHelp() throws Exception {
		AllComicsTab tab = Host.comics();
		// The help menu starts HelpActivity with the TAB_HELP action, and that activity shows the
		// text about the All Comics tab.
		shadowOf(tab).clickMenuItem(R.id.menu_item_help1);
		Intent help = shadowOf(tab).getNextStartedActivity();
		assertEquals(HelpActivity.TAB_HELP, help.getAction());
		TextView text = Host.start(HelpActivity.class, help).findViewById(R.id.help_text);
		assertTrue(text.getText().toString().contains("All supported comics are listed in the All"));
	}
}
