/*
 * Checks directly the rules the jobs rest on, without going through the tabs: error translation,
 * logging and the reports sent to the service, cutting and cleaning page text, moving between
 * indices at the ends of a comic, the limits on recent lists, saving comic and provider state in
 * preferences, trimming the cache, and reading settings that are not numbers. Every test starts
 * from Host.fresh, and the ones that need the comic list call Host.comics.
 */
package com.quanotec.dailycomix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotec.dailycomix.provider.ComicIndex;
import com.quanotec.dailycomix.provider.ComicInfo;
import com.quanotec.dailycomix.provider.ComicInfoProvider;
import com.quanotec.dailycomix.provider.ProviderUtil;

import comicservice.ComicService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a ComicInfo that has only a name and short fixed strings, with false as its boolean
	 * argument. It is enough for the recent lists and the preference round trips.
	 */
	private static ComicInfo comic(String name) {
		return new ComicInfo(name, "p", "w", "a", "u", "g", "d", "k", "1", "u", false, RuntimeEnvironment.getApplication());
	}

	@Test
	public void errorTranslatorShowsOwnMessagesAndMapsConnectionAndOtherErrors() {
		// A ReportableException's own message passes through unchanged.
		assertEquals("Index not found: 9", ErrorTranslator.translate(new ReportableException("Index not found: 9")));
		// IOException and its subclasses, as well as HttpException, all map to the connect
		// message, while other errors map to the internal one. The constructor that takes a cause
		// uses that same translation.
		assertEquals(ErrorTranslator.CONNECT_ERROR, ErrorTranslator.translate(new IOException()));
		assertEquals(ErrorTranslator.CONNECT_ERROR, ErrorTranslator.translate(new SocketTimeoutException()));
		assertEquals(ErrorTranslator.CONNECT_ERROR, ErrorTranslator.translate(new HttpException()));
		assertEquals(ErrorTranslator.INTERNAL_ERROR, ErrorTranslator.translate(new IllegalStateException()));
		assertEquals(ErrorTranslator.CONNECT_ERROR, new ReportableException(new ConnectException()).getMessage());
	}

	@Test
	public void loggerShowsReportableErrorsAndReportsOnlyChangedSitesAndOtherErrors() {
		// Counts are taken relative to "before" because the reports list may already hold entries
		// from earlier tests.
		int before = ComicService.reports().size();
		// A ReportableException with no cause is shown to the user as "Error: " plus its message,
		// and nothing is reported.
		Logger.getLogger().logException(new ReportableException("Index not found: 9"), app, "Daily Grind", "9");
		assertEquals("Error: Index not found: 9", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ComicService.reports().size());

		// A reportable error whose cause carries NULL_FETCH is reported with its message, comic,
		// index and version. The cause's message appears in the stack trace after "Caused By:".
		Logger.getLogger().logException(new ReportableException(LoadingUtil.NULL_FETCH, new Exception("address was null")), app,
				"Daily Grind", "9");
		List<Map<String, String>> reports = ComicService.reports();
		assertEquals(before + 1, reports.size());
		Map<String, String> report = reports.get(before);
		assertEquals(LoadingUtil.NULL_FETCH, report.get("message"));
		assertEquals("Daily Grind", report.get("comic"));
		assertEquals("9", report.get("index"));
		assertEquals(Preferences.VERSION, report.get("version"));
		assertTrue(report.get("stacktrace").contains("Caused By:\naddress was null\n"));

		// An InternalException and a plain runtime error are both reported. Without comic
		// arguments, the report has no "comic" entry.
		Logger.getLogger().logException(new InternalException(new NumberFormatException("x")), app);
		Logger.getLogger().logException(new IllegalStateException("y"), app);
		reports = ComicService.reports();
		assertEquals(before + 3, reports.size());
		assertNull(reports.get(before + 2).get("comic"));
		assertEquals("y", reports.get(before + 2).get("message"));
	}

	@Test
	public void unreachableServiceFailsWithTheConnectMessage() {
		// With the service stopped, fetching a comic fails with the connect message. post returns
		// null instead of throwing.
		ComicService.stop();
		ReportableException e = assertThrows(ReportableException.class,
				() -> ProviderUtil.getComic("Daily Grind", "2010-01-04"));
		assertEquals(ErrorTranslator.CONNECT_ERROR, e.getMessage());
		assertNull(LoadingUtil.post("http://www.comics-service.example/errorreport.php", "message=x"));
	}

	@Test
	public void needlesAndExtraTextAreCutAndCleaned() {
		// getNeedle finds each start marker in turn and returns the text up to the end marker
		// after them, here "x".
		assertEquals("x", ProviderUtil.getNeedle("<a><b>x</b>", new String[] { "<a>", "<b>" }, "</b>"));
		// It returns null when a start marker is missing, when the end marker is missing, or when
		// the text is null.
		assertNull(ProviderUtil.getNeedle("<a>x</a>", new String[] { "<b>" }, "</a>"));
		assertNull(ProviderUtil.getNeedle("<a>x", new String[] { "<a>" }, "</a>"));
		assertNull(ProviderUtil.getNeedle(null, new String[] { "<a>" }, "</a>"));
		// cleanupExtra decodes entities, turns "</p><br/>" into a blank line, turns &nbsp; into a
		// space and &copy; into "(c)", and drops both the unknown &#999; and any leftover tags.
		assertEquals("Tom & Jerry's \"show\"\n\nPart 2 (c)",
				ProviderUtil.cleanupExtra("<p>Tom &amp; Jerry&#8217;s &quot;show&quot;</p><br/>Part&nbsp;2 &copy;&#999;<i>"));
		assertNull(ProviderUtil.cleanupExtra(null));
	}

	@Test
	public void comicInfoStaysAtItsEndsAndRejectsUnknownIndices() throws Exception {
		Host.comics();
		ComicInfo info = ComicInfoProvider.getInstance(app).getComicInfo("Bean Counters");
		// At the latest strip there is no next index, and goToNext stays at "107". At the first
		// strip there is no previous index, and goToPrevious stays at "101".
		info.goToLatest();
		assertNull(info.getNextIndexJUnit());
		assertEquals(6, info.getNewestKnownIndex());
		info.goToNext();
		assertEquals("107", info.getIndex());
		info.goToFirst();
		assertNull(info.getPrevIndexJUnit());
		assertEquals("102", info.getNextIndexJUnit());
		info.goToPrevious();
		assertEquals("101", info.getIndex());
		// An index the comic does not know is rejected with "Index not found: " plus the index.
		ReportableException e = assertThrows(ReportableException.class, () -> info.goToIndex("999"));
		assertEquals("Index not found: 999", e.getMessage());
	}

	@Test
	public void recentListsKeepTenNewestFirstWithoutRepeats() {
		ComicInfoProvider provider = ComicInfoProvider.getInstance(app);
		ComicInfo info = comic("C");
		// Visits c0 through c11 and then c5 again. Each list keeps 10 entries, newest first, with
		// c5 moved to the front instead of repeated: c5, c11, c10, c9, c8, c7, c6, c4, c3, c2.
		// That drops c0 and c1.
		for (int i = 0; i < 12; i++) {
			provider.notifyVisitedComic("c" + i);
			info.notifyVisitedIndex(new ComicIndex(i, "t" + i, "i" + i));
		}
		provider.notifyVisitedComic("c5");
		info.notifyVisitedIndex(new ComicIndex(5, "t5", "i5"));
		String[] recent = provider.getRecentlyVisitedComics();
		ComicIndex[] indices = info.getRecentlyVisitedIndices();
		assertEquals(10, recent.length);
		assertEquals(10, indices.length);
		assertArrayEquals(new String[] { "c5", "c11", "c10" }, new String[] { recent[0], recent[1], recent[2] });
		assertEquals("c2", recent[9]);
		assertEquals("i5", indices[0].index());
		assertEquals("i2", indices[9].index());
	}

	@Test
	public void comicInfoPrefsKeepPagesWhoseTitleOrIndexHoldsSeparators() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ComicInfo info = comic("Alien Mail");
		// The same favourite page is added twice, but only one copy is kept.
		info.addFavIndex(new ComicIndex(2, "Postage Due", "id=3"));
		info.addFavIndex(new ComicIndex(2, "Postage Due", "id=3"));
		info.notifyVisitedIndex(new ComicIndex(0, "First Contact", "id=1"));
		// A title holding "|" and an index holding "=" must come back unchanged after the save and
		// load.
		info.notifyVisitedIndex(new ComicIndex(4, "1+1=2 | Sums", "id=5"));
		info.setNewestKnownIndex(6);
		info.saveToPrefs(prefs);

		ComicInfo back = comic("Alien Mail");
		back.loadPrefs(prefs);
		assertEquals(1, back.getFavIndices().length);
		assertEquals("id=3", back.getFavIndices()[0].index());
		assertEquals("Postage Due", back.getFavIndices()[0].title());
		assertEquals(2, back.getFavIndices()[0].ordr());
		ComicIndex sums = back.getRecentlyVisitedIndices()[0];
		assertEquals("1+1=2 | Sums", sums.title());
		assertEquals("id=5", sums.index());
		assertEquals(4, sums.ordr());
		assertEquals("id=1", back.getRecentlyVisitedIndices()[1].index());
		assertEquals(6, back.getNewestKnownIndex());
		// Favourite pages can be removed by title alone.
		back.removeFavIndexByTitle("Postage Due");
		assertEquals(0, back.getFavIndices().length);
	}

	@Test
	public void providerSavesAndLoadsItsStateAndKeepsAdultComicsOutAfterARestart() throws Exception {
		Host.comics();
		ComicInfoProvider provider = ComicInfoProvider.getInstance(app);
		provider.addToFavorites("Daily Grind");
		provider.notifyVisitedComic("Alien Mail");
		provider.getComicInfo("Alien Mail").goToIndex("id=3");
		// Saves the provider's favourites and recent comics and the comic's position into
		// preferences.
		provider.saveTo(app);

		Host.fresh();
		provider = ComicInfoProvider.getInstance(app);
		// After a restart, the adult comic "Night Shift" is left out of the names but still has a
		// ComicInfo.
		assertArrayEquals(new String[] { "Alien Mail", "Bean Counters", "Daily Grind" }, provider.getAllComicNames());
		assertNotNull(provider.getComicInfo("Night Shift"));
		// Loading favourites and recents takes an explicit loadFrom call; Host.fresh does not do
		// it.
		provider.loadFrom(app);
		assertArrayEquals(new String[] { "Daily Grind" }, provider.getFavorites());
		assertArrayEquals(new String[] { "Alien Mail" }, provider.getRecentlyVisitedComics());
		ComicInfo info = provider.getComicInfo("Alien Mail");
		// initialize brings back the saved index and its title. The link is the site link with
		// "?id=" and the index appended.
		info.initialize();
		assertEquals("id=3", info.getIndex());
		assertEquals("Postage Due", info.getTitle());
		assertEquals("http://www.alienmail.example/?id=id=3", info.getComicLink().getLink());
	}

	@Test
	public void trimCacheDeletesTheOldestFilesUntilUnderTheMaximum() throws Exception {
		File dir = app.getCacheDir();
		String[] names = { "new", "old", "middle" };
		long[] times = { 3000000L, 1000000L, 2000000L };
		for (int i = 0; i < 3; i++) {
			File file = new File(dir, names[i]);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[100]);
			}
			file.setLastModified(times[i]);
		}
		// Three 100-byte files make 300 bytes. With a maximum of 250, only the oldest file, "old",
		// is deleted, leaving 200 bytes.
		Preferences.setMaxCacheSize(250);
		Preferences.trimCache(dir);
		assertFalse(new File(dir, "old").exists());
		assertTrue(new File(dir, "middle").exists());
		assertTrue(new File(dir, "new").exists());
		// With a maximum of 100, "middle" is deleted next, leaving only "new" at exactly 100
		// bytes. A total equal to the maximum is allowed.
		Preferences.setMaxCacheSize(100);
		Preferences.trimCache(dir);
		assertArrayEquals(new String[] { "new" }, dir.list());
	}

	@Test
	public void loadingSettingsThatAreNoNumbersFallsBackToTheDefaults() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maxCacheSize", "big")
				.putString("timeout", "soon").commit();
		Preferences.setTimeout(1000);
		Preferences.setMaxCacheSize(1);
		// Stored values that are not numbers fall back to the defaults, not to the 1000 and 1 set
		// in memory just before. The last toast is the one for the timeout, which gives its
		// default of 30 seconds.
		Preferences.loadFrom(app);
		assertEquals(Preferences.DEFAULT_TIMEOUT, Preferences.getTimeout());
		assertEquals(Preferences.DEFAULT_MAX_CACHE, Preferences.getMaxCacheSize());
		assertEquals("Error: \"soon\" is not a valid number, defaulting to 30", ShadowToast.getTextOfLatestToast());
	}
}
