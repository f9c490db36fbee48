/*
 * Drives the page browser that the viewer's pages menu opens. setUp loads the comic list, sets
 * five rows per page and opens "Daily Grind" at its latest strip. browse starts
 * PageChooserTabWidget from the intent the viewer started for a result and keeps that intent, so a
 * tab's result can be handed back to the viewer. allPages starts the All Pages tab from its spec
 * and waits for rows, and press clicks a paging button and waits for the expected first row. The
 * tabs return a chosen strip as the "newIndex" extra of a RESULT_OK result.
 */
package com.quanotec.dailycomix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of the page browser: all pages, favourite pages, its help, turning. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * The viewer every test starts from. Results from the browser are delivered to it.
	 */
	private ViewActivity view;
	/**
	 * Kept so that receiveResult can match a tab's result to the request the viewer made.
	 */
	private Intent browseIntent;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		Host.comics();
		// With five rows per page, the page holding the latest strip shows only two rows, while
		// the first page shows a full five.
		Preferences.setPageSize(5);
		view = Host.start(ViewActivity.class, new Intent().putExtra("name", "Daily Grind"));
		// Waits for the strip's bitmap so the viewer knows its current strip before the browser
		// opens.
		Host.await(() -> view.getBitmapJUnit() != null);
	}

	private PageChooserTabWidget browse() {
		shadowOf(view).clickMenuItem(R.id.menu_item_pages);
		ShadowActivity.IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		// The request code tells the viewer that the result comes from browsing pages.
		assertEquals(ViewActivity.BROWSE_PAGES, started.requestCode);
		browseIntent = started.intent;
		return Host.start(PageChooserTabWidget.class, browseIntent);
	}

	private static ActivityController<AllPagesTab> allPages(PageChooserTabWidget chooser) throws Exception {
		Intent intent = Host.spec(chooser, "all_pages").getContentAsIntent();
		ActivityController<AllPagesTab> controller = Robolectric.buildActivity(AllPagesTab.class, intent).setup();
		// Rows appear only after the tab's background load has been posted back to the main
		// looper, which Host.await idles.
		Host.await(() -> controller.get().getListViewJUnit().getCount() > 0);
		return controller;
	}

	private static void press(ChooserActivity tab, int button, String firstRow) throws Exception {
		tab.findViewById(button).performClick();
		// The rows are checked again on each poll because the old page stays in the list until the
		// new load replaces it.
		Host.await(() -> Host.rows(tab).length > 0 && Host.rows(tab)[0].equals(firstRow));
	}

	private static void assertEnabled(Activity tab, boolean first, boolean prev, boolean next, boolean last) {
		assertEquals(first, tab.findViewById(R.id.allpages_first_button).isEnabled());
		assertEquals(prev, tab.findViewById(R.id.allpages_prev_button).isEnabled());
		assertEquals(next, tab.findViewById(R.id.allpages_next_button).isEnabled());
		assertEquals(last, tab.findViewById(R.id.allpages_last_button).isEnabled());
	}

	@Test
	public void allPagesListsThePageOfTheCurrentStripAndMovesBetweenPages() throws Exception {
		PageChooserTabWidget chooser = browse();
		assertEquals("Browse Pages - Daily Grind", chooser.getTitle());
		// The favourite pages tab, tagged "recent", is the one shown first.
		assertEquals("recent", chooser.getTabHost().getCurrentTabTag());
		assertEquals("Favorite Pages", Host.spec(chooser, "recent").getIndicatorLabel());
		assertEquals("All Pages", Host.spec(chooser, "all_pages").getIndicatorLabel());

		AllPagesTab pages = allPages(chooser).get();
		// The opening page is the one holding the strip being viewed, which is its last page.
		assertArrayEquals(new String[] { "Reorg", "Monday Again, Again" }, Host.rows(pages));
		ListView list = pages.getListViewJUnit();
		TextView ordr = list.getAdapter().getView(1, null, list).findViewById(R.id.list_ordr);
		assertEquals("12", ordr.getText().toString());
		// The row of the strip being viewed, with order 12, gets the blue background rgb(0, 0,
		// 196). The other rows get colour 0.
		assertEquals(Color.rgb(0, 0, 196), ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
		// On the last page, first and previous are enabled while next and last are disabled. The
		// first page reverses this, and a middle page enables all four.
		assertEnabled(pages, true, true, false, false);

		press(pages, R.id.allpages_first_button, "Monday Again");
		assertEquals(5, Host.rows(pages).length);
		assertEnabled(pages, false, false, true, true);
		press(pages, R.id.allpages_next_button, "Budget Cuts");
		assertEnabled(pages, true, true, true, true);
		press(pages, R.id.allpages_last_button, "Reorg");
		press(pages, R.id.allpages_prev_button, "Budget Cuts");
		// The current-page button returns to the page holding the viewed strip, so the first row
		// is "Reorg" again.
		press(pages, R.id.allpages_curpage_button, "Reorg");
	}

	@Test
	public void tappingARowShowsThatStripAndLongPressAddsAFavoritePage() throws Exception {
		AllPagesTab pages = allPages(browse()).get();
		// The first item of the long-press dialog adds row 1, the viewed strip, to the viewer's
		// favourite pages.
		Host.longPress(pages, 1, 0);
		assertEquals("2010-01-29", view.getProviderJUnit().getFavIndices()[0].index());

		// A tap returns that row's index and finishes the tab. Delivering the result makes the
		// viewer load "Reorg".
		pages.getListViewJUnit().performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());
		Intent result = shadowOf(pages).getResultIntent();
		assertEquals("2010-01-27", result.getStringExtra("newIndex"));
		assertTrue(pages.isFinishing());
		shadowOf(view).receiveResult(browseIntent, Activity.RESULT_OK, result);
		Host.await(() -> view.getBitmapJUnit() != null);
		assertEquals("Daily Grind - Reorg", view.getTitle());
	}

	@Test
	public void pagesMenuRandomReloadSearchAndHelp() throws Exception {
		PageChooserTabWidget chooser = browse();
		AllPagesTab pages = allPages(chooser).get();
		Menu menu = new RoboMenu(pages);
		pages.onCreateOptionsMenu(menu);
		// The reload item is shown on All Pages but hidden on the favourites tab.
		assertTrue(menu.findItem(R.id.menu_item_reload_pages).isVisible());

		shadowOf(pages).clickMenuItem(R.id.menu_item_reload_pages);
		assertEquals("Loading Pages...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The reload shows its own dialog and hides it when done, leaving the same two rows.
		Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, Host.rows(pages).length);

		shadowOf(pages).clickMenuItem(R.id.menu_item_search);

		shadowOf(pages).clickMenuItem(R.id.menu_item_help2);
		Intent help = shadowOf(pages).getNextStartedActivity();
		assertEquals(HelpActivity.PAGES_HELP, help.getAction());
		TextView text = Host.start(HelpActivity.class, help).findViewById(R.id.help_text);
		assertTrue(text.getText().toString().startsWith("Browsing Pages"));

		// Random finishes the tab with some index of the strip's January dates.
		shadowOf(pages).clickMenuItem(R.id.menu_item_random2);
		assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());
		assertTrue(shadowOf(pages).getResultIntent().getStringExtra("newIndex").startsWith("2010-01-"));
		assertTrue(pages.isFinishing());

		FavoritePagesTab favorites = Host.tab(chooser, "recent");
		shadowOf(favorites).clickMenuItem(R.id.menu_item_help2);
		assertEquals(HelpActivity.PAGES_HELP, shadowOf(favorites).getNextStartedActivity().getAction());
		menu = new RoboMenu(favorites);
		favorites.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_item_reload_pages).isVisible());
	}

	@Test
	public void favoritePagesListTapAndRemove() throws Exception {
		// Marks the latest strip as a favourite, moves to the first strip, waits for it to load,
		// and marks that one too.
		shadowOf(view).clickMenuItem(R.id.menu_item_favorite);
		shadowOf(view).clickMenuItem(R.id.menu_item_first);
		Host.await(() -> view.getBitmapJUnit() != null);
		shadowOf(view).clickMenuItem(R.id.menu_item_favorite);

		FavoritePagesTab favorites = Host.tab(browse(), "recent");
		// The strip added first, "Monday Again, Again", is listed ahead of the first strip.
		assertArrayEquals(new String[] { "Monday Again, Again", "Monday Again" }, Host.rows(favorites));
		favorites.getListViewJUnit().performItemClick(null, 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(favorites).getResultCode());
		// A tap returns the first strip's index, 2010-01-04.
		assertEquals("2010-01-04", shadowOf(favorites).getResultIntent().getStringExtra("newIndex"));

		// The first long-press item removes row 0 from the favourite pages.
		Host.longPress(favorites, 0, 0);
		assertArrayEquals(new String[] { "Monday Again" }, Host.rows(favorites));
	}

	@Test
	public void turningKeepsThePage() throws Exception {
		ActivityController<AllPagesTab> controller = allPages(browse());
		press(controller.get(), R.id.allpages_first_button, "Monday Again");
		// recreate() rebuilds the activity as a configuration change does. The page that was moved
		// to and the state of the buttons survive it.
		controller.recreate();
		Host.await(() -> controller.get().getListViewJUnit().getCount() > 0);
		assertEquals("Monday Again", Host.rows(controller.get())[0]);
		assertEnabled(controller.get(), false, false, true, true);
	}

	/** Waits for the page load the tab has running. */
	private static void join(AllPagesTab pages) throws Exception {
		// The tab has no accessor for its thread, so the field is read through reflection. join
		// only waits for the thread itself; anything it posts still waits on the main looper.
		Field thread = AllPagesTab.class.getDeclaredField("_thread");
		thread.setAccessible(true);
		((Thread) thread.get(pages)).join();
	}

	@Test
	public void aCancelledLoadDoesNotAnswerForTheNextOne() throws Exception {
		AllPagesTab pages = allPages(browse()).get();
		shadowOf(pages).clickMenuItem(R.id.menu_item_reload_pages);
		// After the join, the reload has finished but its answer is still queued on the main
		// looper when the dialog is cancelled.
		join(pages);
		pages.onCancel(ShadowDialog.getLatestDialog());
		// Starts a second load for the first page. After idling, the first row is "Monday Again",
		// so the queued answer of the cancelled reload has not replaced it.
		pages.findViewById(R.id.allpages_first_button).performClick();
		join(pages);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Monday Again", Host.rows(pages)[0]);
	}

	@Test
	public void leavingWhileAPageLoadsClosesItsDialog() throws Exception {
		ActivityController<AllPagesTab> controller = allPages(browse());
		// The silent socket makes the reload hang, so the activity is destroyed with its dialog
		// still open. The next setUp's Host.fresh starts the service again.
		try (ServerSocket silent = Host.silentService()) {
			shadowOf(controller.get()).clickMenuItem(R.id.menu_item_reload_pages);
			Dialog dialog = ShadowDialog.getLatestDialog();
			controller.pause().stop().destroy();
			assertFalse(dialog.isShowing());
		}
	}
}
