package com.quanotec.dailycomix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quanotec.dailycomix.provider.ComicInfoProvider;

import comicservice.ComicService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part for the start and the tests: the web service stand-in, a fresh app state, the
 * tab activities a TabHost starts, and waiting for the loading threads.
 */
public class Host {
	/** Starts the service stand-in and gives the app the state of a first start. */
	public static void fresh() throws Exception {
		ComicService.start();
		// Nulling the private _provider field makes the next getInstance build a new provider, as
		// on a new app start.
		Field provider = ComicInfoProvider.class.getDeclaredField("_provider");
		provider.setAccessible(true);
		provider.set(null, null);
		Preferences.loadFrom(RuntimeEnvironment.getApplication());
	}

	/** Stops the service stand-in and takes its port with a socket that never answers. */
	public static ServerSocket silentService() throws IOException {
		ComicService.stop();
		// Binds the port the service freed; with backlog 5, connections wait unaccepted, so
		// requests hang until their timeout instead of failing to connect.
		return new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"));
	}

	/** Loads the comics list as the All Comics tab does on a first start. */
	public static AllComicsTab comics() throws Exception {
		final AllComicsTab tab = start(AllComicsTab.class, new Intent());
		await(() -> tab._thread == null);
		return tab;
	}

	/** The spec a TabHost holds for a tab: its label, icon and intent. */
	public static ShadowTabHost.ShadowTabSpec spec(TabActivity host, String tag) {
		return shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag));
	}

	/** Starts the activity of a tab as the TabHost does, from the intent its spec holds. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(TabActivity host, String tag) throws Exception {
		Intent intent = spec(host, tag).getContentAsIntent();
		// The class comes from the spec's intent, so the unchecked cast holds only if the caller
		// expects that tab's class.
		return (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The rows a list tab shows: its names, or the titles of its pages. */
	public static String[] rows(ChooserActivity tab) {
		ListView list = tab.getListViewJUnit();
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			Object row = list.getItemAtPosition(i);
			// Page lists hold maps with a "title" key; name lists hold the names themselves.
			rows[i] = String.valueOf(row instanceof Map ? ((Map<?, ?>) row).get("title") : row);
		}
		return rows;
	}

	/** Long-presses a row and picks an item of the dialog that shows. */
	public static void longPress(ChooserActivity tab, int position, int choice) {
		ListView list = tab.getListViewJUnit();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** Runs the main looper until the loading threads have brought about what is awaited. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper so results posted by
		// the threads are handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
