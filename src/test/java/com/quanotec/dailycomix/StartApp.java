package com.quanotec.dailycomix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (mvn -q test -Dtest=StartApp; the plain test run leaves it out): runs the web service
 * stand-in, starts the launcher under Robolectric on a device with storage, opens each tab from the intent its TabHost
 * holds and prints what it shows, then opens the first comic of All Comics.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * The tab variable is reassigned on each pass, so the lambda needs this final copy.
	 */
	@Test
	public void start() throws Exception {
		Host.fresh();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChooserTabWidget chooser = Robolectric.buildActivity(ChooserTabWidget.class).setup().get();
		ChooserActivity tab = null;
		for (String tag : new String[] { "favorites", "recent", "all_comics" }) {
			tab = Host.tab(chooser, tag);
			final ChooserActivity shown = tab;
			// Rows are read only after the tab's loading thread has cleared _thread, so the list
			// is complete.
			Host.await(() -> shown._thread == null);
			System.out.println(Host.spec(chooser, tag).getIndicatorLabel() + ":");
			for (String row : Host.rows(tab)) {
				System.out.println("  " + row);
			}
		}
		// After the loop, tab is All Comics, so position 0 is its first comic.
		tab.getListViewJUnit().performItemClick(null, 0, 0);
		// Robolectric records the intent but does not start the activity, so Host starts it.
		Intent intent = shadowOf(tab).getNextStartedActivity();
		final ViewActivity view = Host.start(ViewActivity.class, intent);
		Host.await(() -> view.getBitmapJUnit() != null);
		System.out.println("ViewActivity: " + view.getTitle());
	}
}
