/*
 * Drives the app under Robolectric the way Android would. It builds the launcher and settings
 * activities and draws each window's decor view into a bitmap. It then starts a wallpaper engine
 * on a fake surface and advances the main looper so the frames draw. Each image is written as a
 * PNG under target/. The tests reuse showWallpaper and holderOn to drive engines the same way.
 */
package com.quanotra.goldclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric standing in for Android, doing the host's part and no more: it
 * opens the launcher and the settings screen and runs the live wallpaper for a few seconds, saving
 * what each shows in target/. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws IOException {
		save(Robolectric.buildActivity(Winterlivewallpaper.class).setup().get(), "launcher");
		save(Robolectric.buildActivity(WallpaperPreference.class).setup().get(), "settings");

		// 720 by 1280 is the pixel size of the 360 by 640 dp screen in @Config at xhdpi, which is
		// two pixels per dp.
		Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		showWallpaper(frame);
		// Four seconds at the 40 ms frame delay is about 100 frames, all drawn onto the same
		// bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		write(frame, "wallpaper");
	}

	/** Creates a wallpaper engine and hands it a visible surface that draws on frame. */
	static WallpaperService.Engine showWallpaper(Bitmap frame) {
		SurfaceHolder holder = holderOn(frame);
		WallpaperService.Engine engine = Robolectric.setupService(wallpaper.class).onCreateEngine();
		// The calls keep the system's order, since onSurfaceChanged creates the Renderer and
		// onVisibilityChanged only starts drawing once a Renderer exists.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, frame.getWidth(), frame.getHeight());
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** A surface as the system hands it to an engine: each lockCanvas draws on frame. */
	static SurfaceHolder holderOn(Bitmap frame) {
		// All other methods do nothing and return null, so unlockCanvasAndPost is a no-op and the
		// bitmap keeps whatever was drawn.
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(frame) : null);
	}

	private static void save(Activity activity, String name) throws IOException {
		View view = activity.getWindow().getDecorView();
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		write(shown, name);
	}

	private static void write(Bitmap bitmap, String name) throws IOException {
		// The path is relative to the working directory, and FileOutputStream throws if target/
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: saved target/" + name + ".png");
	}
}
