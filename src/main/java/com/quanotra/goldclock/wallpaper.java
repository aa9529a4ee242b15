/*
 * Runs the live wallpaper. Each engine keeps the surface holder it is given, creates its Renderer
 * on the first surface size and re-inits it on later sizes. While the engine is visible, it draws
 * a frame and then reposts itself every 40 ms on the main looper. Touches go straight to the
 * renderer. Hiding the wallpaper cancels the pending frame, and losing the surface or the engine
 * also calls the renderer's Destroy().
 */
package com.quanotra.goldclock;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper. Each engine hands its frames, touches and visibility to a Renderer.
 */
public class wallpaper extends WallpaperService {
	/** About 25 frames a second. */
	private static final long FRAME_DELAY = 40;

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	class WallpaperEngine extends Engine {
		/**
		 * Frames are posted to the main looper, and each removeCallbacks below cancels only this
		 * engine's pending frame.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable drawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private SurfaceHolder holder;
		private Renderer renderer;
		private boolean visible;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
			holder = surfaceHolder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			super.onSurfaceChanged(surfaceHolder, format, width, height);
			holder = surfaceHolder;
			// Renderer ignores previewWal.
			if (renderer == null)
				renderer = new Renderer(wallpaper.this, width, height, false);
			else
				renderer.init();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// The pending frame is cleared first, so repeated visible calls never leave two chains
			// of frames running.
			handler.removeCallbacks(drawFrame);
			if (visible && renderer != null) {
				// Renderer's state is shared by every engine: init() re-arms it after another
				// engine's Destroy().
				renderer.init();
				Renderer.onVisible();
				drawFrame();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (renderer != null)
				renderer.onTouch(event);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			stop();
			super.onSurfaceDestroyed(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			stop();
			super.onDestroy();
		}

		private void stop() {
			visible = false;
			handler.removeCallbacks(drawFrame);
			if (renderer != null)
				renderer.Destroy();
		}

		private void drawFrame() {
			// holder is set whenever renderer is, because both come from onSurfaceChanged.
			// lockCanvas gives null while the surface is not ready, and then the frame is skipped
			// but the chain goes on.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					renderer.onDraw(canvas);
				} finally {
					// The finally block posts the canvas even if onDraw throws, so the surface is
					// never left locked.
					holder.unlockCanvasAndPost(canvas);
				}
			}
			if (visible)
				handler.postDelayed(drawFrame, FRAME_DELAY);
		}
	}
}
