/*
 * Runs the wallpaper with native graphics and checks the drawn pixels. The cases are the portrait
 * clock panel, the centred panel in landscape, dust that a touch stroke wipes, settings that show
 * on the next frame, redrawing after another engine's teardown, and recovery from an
 * OutOfMemoryError. Colours are compared with the top-left pixel of the drawable art.
 */
package com.quanotra.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private final DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	private final int w = screen.widthPixels, h = screen.heightPixels;
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(Renderer.SHARED_PREFS_NAME, 0);

	private Bitmap showFor(long millis) {
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Start.showWallpaper(frame);
		run(millis);
		return frame;
	}

	private static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int art(int drawable) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
				.getPixel(0, 0);
	}

	private static void assertColor(int expected, int actual) {
		String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
		// Alpha is not compared, and each of red, green and blue may differ by up to 10.
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 10
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= 10
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 10);
	}

	/** Whether light clock text is drawn somewhere in this part of the frame. */
	private static boolean lit(Bitmap frame, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++) {
				int c = frame.getPixel(x, y);
				// A pixel counts as lit when its smallest channel is over 150. For example,
				// 200,180,160 is lit, but 255,140,0 is not.
				if (Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))) > 150)
					return true;
			}
		return false;
	}

	@Test
	public void portraitFrameShowsTheBackgroundAndTheFullWidthClockPanel() {
		// 46 frames: the AM/PM glyph shows from the 41st frame of each cycle.
		Bitmap frame = showFor(1800);
		// For example, with h = 470, panelH is (int) 114.6 = 114 and top is 28. hourLine is 28 +
		// 44 + 2 = 74, dateLine is 28 + 74 + 2 = 104, and dayLine is 28 + 96 + 2 = 126.
		int panelH = (int) (h * 0.243902f), top = panelH / 4, hourLine = top + (int) (panelH * 0.39f) + 2;
		int dateLine = top + (int) (panelH * 0.65f) + 2, dayLine = top + (int) (panelH * 0.85f) + 2;
		int background = art(R.drawable.back39);
		assertColor(background, frame.getPixel(w / 2, h - 5));
		assertColor(background, frame.getPixel(2, top - 3));
		// Near the panel's bottom left, red must be under half the background's, which shows that
		// the panel reaches x = 2 and so spans the full width.
		assertTrue(Color.red(frame.getPixel(2, top + panelH - 3)) < Color.red(background) / 2);
		assertTrue("hour", lit(frame, w / 4 - 30, top, w / 4 + 30, hourLine));
		assertTrue("AM/PM", lit(frame, w / 2 - 20, top, w / 2 + 20, hourLine));
		assertTrue("minute", lit(frame, 3 * w / 4 - 30, top, 3 * w / 4 + 30, hourLine));
		assertTrue("day", lit(frame, w / 4 - 30, hourLine, w / 4 + 30, dateLine));
		assertTrue("month", lit(frame, w / 2 - 20, hourLine, w / 2 + 20, dateLine));
		assertTrue("year", lit(frame, 3 * w / 4 - 30, hourLine, 3 * w / 4 + 30, dateLine));
		assertTrue("weekday", lit(frame, w / 2 - 30, dateLine, w / 2 + 30, dayLine));
	}

	@Test
	public void turnedToLandscapeThePanelKeepsItsOwnSizeInTheMiddle() {
		WallpaperService.Engine engine = Start.showWallpaper(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		run(100);
		// setQualifiers changes only the configuration, and the engine learns the new size from
		// onSurfaceChanged with width and height swapped.
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap frame = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(Start.holderOn(frame), PixelFormat.RGBA_8888, h, w);
		run(100);
		Bitmap panel = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.gl_panel_frame);
		// The panel is expected at its drawable's own width and centred, so left is half the
		// landscape width less half the panel. Pixels three outside each side show background.
		int left = h / 2 - panel.getWidth() / 2, top = panel.getHeight() / 4, background = art(R.drawable.back39);
		assertColor(background, frame.getPixel(left - 3, top + 5));
		assertColor(background, frame.getPixel(h - left + 3, top + 5));
		assertTrue(Color.red(frame.getPixel(left + 3, top + 5)) < Color.red(background) / 2);
		assertColor(background, frame.getPixel(h / 2, top + panel.getHeight() + 3));
		assertColor(background, frame.getPixel(h - 5, w - 5));
		assertTrue("hour", lit(frame, left, top, h / 2 - 10, top + panel.getHeight()));
	}

	@Test
	public void dustFadesInAndATouchStrokeWipesIt() {
		// commit() writes at once, before the engine and its Renderer are created.
		prefs.edit().putBoolean("DustOnOffPref", true).putString("DustPref", "1").commit();
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = Start.showWallpaper(frame);
		int background = art(R.drawable.back39), fog = art(R.drawable.fog2), y = 3 * h / 4;
		assertColor(background, frame.getPixel(w / 2, y));

		run(6000);
		int a = Color.alpha(fog);
		// The expected colour is the fog's top-left pixel blended over the background, channel by
		// channel. For example, fog red 255 at alpha 128 over background red 0 gives 255 * 128 /
		// 255 = 128.
		int dusty = Color.rgb((Color.red(fog) * a + Color.red(background) * (255 - a)) / 255,
				(Color.green(fog) * a + Color.green(background) * (255 - a)) / 255,
				(Color.blue(fog) * a + Color.blue(background) * (255 - a)) / 255);
		assertColor(dusty, frame.getPixel(w / 2, y));

		// This is a horizontal stroke from a quarter to three quarters of the width. Its middle
		// must return to background, while points h/8 above it and at the right edge stay dusty.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 4, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 3 * w / 4, y, 0));
		run(200);
		engine.onTouchEvent(MotionEvent.obtain(0, 210, MotionEvent.ACTION_UP, 3 * w / 4, y, 0));
		run(200);
		assertColor(background, frame.getPixel(w / 2, y));
		assertColor(dusty, frame.getPixel(w / 2, y - h / 8));
		assertColor(dusty, frame.getPixel(w - 5, y));
	}

	@Test
	public void aSettingsChangeShowsOnTheNextFrame() {
		Bitmap frame = showFor(100);
		// Background "5" must show bg6, and the clock is turned off so that no panel covers the
		// sample at h/8.
		prefs.edit().putString("BackgroundPref", "5").putBoolean("ClockOnOffPref", false).commit();
		run(80);
		assertColor(art(R.drawable.bg6), frame.getPixel(w / 2, h / 8));
		assertColor(art(R.drawable.bg6), frame.getPixel(w / 2, h - 5));
	}

	@Test
	public void anEngineDrawsAgainAfterAnotherEnginesDestroy() {
		Bitmap home = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine homeEngine = Start.showWallpaper(home);
		run(100);
		// The home engine is hidden while a preview engine runs, and then the preview is torn down
		// fully, which calls Renderer's Destroy().
		homeEngine.onVisibilityChanged(false);

		WallpaperService.Engine preview = Start.showWallpaper(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		run(100);
		preview.onVisibilityChanged(false);
		preview.onSurfaceDestroyed(null);
		preview.onDestroy();

		// The bitmap is erased first, so the opaque background check passes only if the home
		// engine draws again.
		home.eraseColor(Color.TRANSPARENT);
		homeEngine.onVisibilityChanged(true);
		run(100);
		assertColor(art(R.drawable.back39), home.getPixel(w / 2, h - 5));
		assertEquals(255, Color.alpha(home.getPixel(w / 2, h - 5)));
	}

	@Test
	public void aFrameThatRunsOutOfMemoryDecodingIsSkippedAndTheNextFrameLoads() {
		boolean[] full = {false};
		// The Renderer is built with working resources. getResources then throws only once after
		// full is set, so only the first onDraw fails.
		Renderer renderer = new Renderer(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				if (full[0]) {
					full[0] = false;
					throw new OutOfMemoryError();
				}
				return super.getResources();
			}
		}, w, h, false);
		full[0] = true;
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		renderer.onDraw(new Canvas(frame));
		renderer.onDraw(new Canvas(frame));
		assertColor(art(R.drawable.back39), frame.getPixel(w / 2, h - 5));
	}
}
