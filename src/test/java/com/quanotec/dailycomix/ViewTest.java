package com.quanotec.dailycomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import comicservice.ComicService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the comic viewer: view, navigate, extra text, favourite page, zoom, errors, turning. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	/**
	 * Title of the newest Daily Grind strip, the one the viewer shows when no remembered strip
	 * applies.
	 */
	private static final String LATEST = "Daily Grind - Monday Again, Again";

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		Host.comics();
	}

	/**
	 * setup() runs the activity through create, start and resume, but loading goes on afterwards,
	 * so viewShowsLatestStripScaledToFitAndCachesIt can still see the first progress message right
	 * after this returns.
	 */
	private static ActivityController<ViewActivity> build(String name) {
		return Robolectric.buildActivity(ViewActivity.class, new Intent().putExtra("name", name)).setup();
	}

	/**
	 * Waits on a non-null bitmap so that callers can read the title and provider of a loaded
	 * strip.
	 */
	private static ViewActivity open(String name) throws Exception {
		final ViewActivity view = build(name).get();
		Host.await(() -> view.getBitmapJUnit() != null);
		return view;
	}

	/**
	 * Casts the latest dialog to ProgressDialog, so it fails if the latest dialog is of another
	 * kind or there is none.
	 */
	private static String dialogMessage() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * MSCALE_X is the x scale factor in the nine matrix values; the tests compare only this one
	 * factor.
	 */
	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Sends one pointer at (x, 100), with down and event time 0 and no meta state.
	 */
	private static void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	/**
	 * Pointers 0 and 1 sit at 160 - spread and 160 + spread on y 100, so they are 2 * spread
	 * apart: spread 50 gives 110 and 210, spread 100 gives 60 and 260.
	 */
	private static MotionEvent pinch(int action, float spread) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = 160 + (i == 0 ? -spread : spread);
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Drags the image by dx and lets go; returns whether the arrow of that side showed. */
	private static boolean drag(ViewActivity activity, float dx) throws Exception {
		ImageView image = activity.findViewById(R.id.main_img);
		touch(image, MotionEvent.ACTION_DOWN, 160);
		touch(image, MotionEvent.ACTION_MOVE, 160 + dx);
		// The arrow is read between MOVE and UP, while the finger is still down; a drag to the
		// right (dx > 0) checks the previous arrow, a drag to the left checks the next one.
		boolean shown = activity.findViewById(dx > 0 ? R.id.prev_image : R.id.next_image).getVisibility() == View.VISIBLE;
		touch(image, MotionEvent.ACTION_UP, 160 + dx);
		Host.await(() -> activity.getBitmapJUnit() != null);
		return shown;
	}

	@Test
	public void viewShowsLatestStripScaledToFitAndCachesIt() throws Exception {
		final ViewActivity view = build("Daily Grind").get();
		// Read right after build, before the strip has been found.
		assertEquals("Finding Comic...", dialogMessage());
		Host.await(() -> "Loading Image...".equals(dialogMessage()));
		Host.await(() -> view.getBitmapJUnit() != null);
		assertEquals(LATEST, view.getTitle());
		ImageView image = view.findViewById(R.id.main_img);
		// Fit to height: the scale times the bitmap height must match the view height within half
		// a pixel.
		assertEquals(image.getHeight(), scale(image) * view.getBitmapJUnit().getHeight(), 0.5f);

		File cached = new File(view.getCacheDir(), "grind_http:__www.comics-service.example_images_yellow.png");
		assertTrue(cached.exists());
		// Overwrites the cached file with red.png, so the width tells where the next image came
		// from: 60 means the cached file was read, 240 means the service was asked.
		Files.copy(new File("stubs/comicservice/images/red.png").toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertEquals(60, open("Daily Grind").getBitmapJUnit().getWidth());
		Preferences.setEnableCache(false);
		assertEquals(240, open("Daily Grind").getBitmapJUnit().getWidth());
	}

	@Test
	public void opensAtRememberedStripOnlyWhenRememberIsOn() throws Exception {
		ViewActivity view = open("Daily Grind");
		shadowOf(view).clickMenuItem(R.id.menu_item_first);
		// Opening again lands on the strip chosen from the menu, because remembering is on by
		// default here.
		assertEquals("Daily Grind - Monday Again", open("Daily Grind").getTitle());
		Preferences.setEnableRemember(false);
		assertEquals(LATEST, open("Daily Grind").getTitle());
	}

	@Test
	public void dragAndMenuNavigate() throws Exception {
		ViewActivity view = open("Daily Grind");
		// A 200 pixel drag to the right shows the previous arrow and moves to the strip before the
		// latest.
		assertTrue(drag(view, 200));
		assertEquals("Daily Grind - Reorg", view.getTitle());
		assertTrue(drag(view, -600));
		assertEquals(LATEST, view.getTitle());
		// A 20 pixel drag shows no arrow and keeps the strip.
		assertFalse(drag(view, 20));
		assertEquals(LATEST, view.getTitle());

		shadowOf(view).clickMenuItem(R.id.menu_item_first);
		Host.await(() -> view.getBitmapJUnit() != null);
		assertEquals("Daily Grind - Monday Again", view.getTitle());
		shadowOf(view).clickMenuItem(R.id.menu_item_latest);
		Host.await(() -> view.getBitmapJUnit() != null);
		assertEquals(LATEST, view.getTitle());
		shadowOf(view).clickMenuItem(R.id.menu_item_random);
		Host.await(() -> view.getBitmapJUnit() != null);
		// Holds only if every Daily Grind index the service serves starts with 2010-01-.
		assertTrue(view.getProviderJUnit().getIndex().startsWith("2010-01-"));
	}

	@Test
	public void tapOrMenuShowsExtraTextAndMenuHidesItWhenThereIsNone() throws Exception {
		ViewActivity view = open("Daily Grind");
		ImageView image = view.findViewById(R.id.main_img);
		// A press and release at the same x counts as a tap and opens the extra text of the latest
		// strip.
		touch(image, MotionEvent.ACTION_DOWN, 100);
		touch(image, MotionEvent.ACTION_UP, 100);
		assertEquals("It is Friday.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Menu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_item_showextra).isVisible());

		shadowOf(view).clickMenuItem(R.id.menu_item_first);
		Host.await(() -> view.getBitmapJUnit() != null);
		shadowOf(view).clickMenuItem(R.id.menu_item_showextra);
		assertEquals("The coffee machine is broken.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// From the first strip, a drag to the left moves to the next one, Meetings, which has no
		// extra text, so the menu item is hidden.
		drag(view, -600);
		assertEquals("Daily Grind - Meetings", view.getTitle());
		// A new RoboMenu is filled each time, so visibility comes from the current strip and not
		// from an earlier call.
		menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_item_showextra).isVisible());
	}

	@Test
	public void favoriteMenuTogglesTheStripAndFollowsIt() throws Exception {
		ViewActivity view = open("Alien Mail");
		Menu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_item_favorite);
		// onMenuOpened is called by hand because the title and icon of the favourite item are set
		// there, not when the item is clicked.
		view.onMenuOpened(0, menu);
		assertEquals("Set Favorite", item.getTitle());
		shadowOf(view).clickMenuItem(R.id.menu_item_favorite);
		// The stored favourite index is the index of the strip shown.
		assertEquals("id=7", view.getProviderJUnit().getFavIndices()[0].index());
		view.onMenuOpened(0, menu);
		assertEquals("Unset Favorite", item.getTitle());
		assertEquals(R.drawable.ic_menu_favorite_remove, shadowOf(item.getIcon()).getCreatedFromResId());
		shadowOf(view).clickMenuItem(R.id.menu_item_favorite);
		assertEquals(0, view.getProviderJUnit().getFavIndices().length);
		view.onMenuOpened(0, menu);
		assertEquals("Set Favorite", item.getTitle());
	}

	@Test
	public void pinchAndZoomButtonsZoom() throws Exception {
		// Zoom is turned on before open, because the zoom buttons' visibility is set when the
		// viewer is built, as the last check shows.
		Preferences.setEnableZoom(true);
		ViewActivity view = open("Daily Grind");
		ImageView image = view.findViewById(R.id.main_img);
		View zoomIn = view.findViewById(R.id.zoom_in_button);
		View zoomOut = view.findViewById(R.id.zoom_out_button);
		float fit = scale(image);
		assertEquals(View.VISIBLE, zoomIn.getVisibility());
		assertFalse(zoomOut.isEnabled());
		zoomIn.performClick();
		// Each press of zoom in multiplies the scale by 1.5.
		assertEquals(fit * 1.5f, scale(image), 0.01f);
		assertTrue(zoomOut.isEnabled());
		zoomOut.performClick();
		// At the fit scale zoom out is disabled, so one press back restores the fit.
		assertFalse(zoomOut.isEnabled());

		// The first finger goes down at 110, the spot where pinch places pointer 0 for a spread of
		// 50.
		touch(image, MotionEvent.ACTION_DOWN, 110);
		// The pointer index 1 is shifted into the action bits to mark the second finger going
		// down.
		image.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		image.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
		// The finger gap grows from 100 to 200, so the scale doubles from the fit.
		assertEquals(scale(image), fit * 2, 0.01f);

		Preferences.setEnableZoom(false);
		assertEquals(View.GONE, open("Daily Grind").findViewById(R.id.zoom_in_button).getVisibility());
	}

	@Test
	public void failedConnectionShowsErrorAndFailedImageHidesTheView() throws Exception {
		// With the service stopped, connecting fails, and the viewer shows a toast but stays open.
		ComicService.stop();
		ViewActivity view = build("Daily Grind").get();
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error: " + ErrorTranslator.CONNECT_ERROR, ShadowToast.getTextOfLatestToast());
		assertFalse(view.isFinishing());

		ComicService.start();
		final ViewActivity next = build("Bean Counters").get();
		// Polls up to 500 times 20 ms, about 10 s, until the comic URL is known, then stops the
		// service so that fetching the image fails.
		for (int i = 0; i < 500 && next.getProviderJUnit().getComicUrl() == null; i++) {
			Thread.sleep(20);
		}
		ComicService.stop();
		ImageView image = next.findViewById(R.id.main_img);
		Host.await(() -> image.getVisibility() == View.INVISIBLE);
		assertNull(next.getBitmapJUnit());
	}

	/** A viewer that tells which thread showed it its strip. */
	public static class Watched extends ViewActivity {
		Thread shownOn;

		@Override
		public void loadedImage(Bitmap bm) {
			// Records the thread before the parent shows the bitmap.
			shownOn = Thread.currentThread();
			super.loadedImage(bm);
		}
	}

	@Test
	public void turningKeepsTheStrip() throws Exception {
		ActivityController<Watched> controller = Robolectric.buildActivity(Watched.class,
				new Intent().putExtra("name", "Daily Grind")).setup();
		Host.await(() -> controller.get().getBitmapJUnit() != null);
		drag(controller.get(), 200);
		// recreate() replaces the activity, so controller.get() returns a new Watched whose bitmap
		// must be delivered on the main looper thread.
		controller.recreate();
		Host.await(() -> controller.get().shownOn != null);
		assertSame(Looper.getMainLooper().getThread(), controller.get().shownOn);
		assertEquals("Daily Grind - Reorg", controller.get().getTitle());
		// The index of the Reorg strip reached by the drag is kept across the recreation.
		assertEquals("2010-01-27", controller.get().getProviderJUnit().getIndex());
	}

	@Test
	public void anInterruptedImageLoadCallsNoOneBack() throws Exception {
		ViewActivity view = open("Daily Grind");
		ImageLoadingThread load = new ImageLoadingThread(view.getProviderJUnit().getComicUrl(), "cancelled", view.getCacheDir(), view, true);
		// The thread is interrupted before it starts and is joined; idling the main looper then
		// runs anything it posted, and the image must still be visible.
		load.interrupt();
		load.start();
		load.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.findViewById(R.id.main_img).getVisibility());
	}
}
