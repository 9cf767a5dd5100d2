package com.valroto.game.base;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Hosts DragonPearlActivity under Robolectric as a phone would: launches it, gives its GameView a
 * surface whose canvas draws into a bitmap, and passes on touches, the back key and the activity's
 * lifecycle. Robolectric's SurfaceView never creates a surface, so this holder stands in for it.
 * Tests using it run with native graphics, so frames are real pixels.
 */
public class GameHost implements SurfaceHolder {
	public final ActivityController<DragonPearlActivity> controller;
	public final DragonPearlActivity activity;
	public final GameView view;
	/** Every MediaPlayer the game created, oldest first. */
	public final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());

	private Bitmap back; // drawn by the game thread between lock and post
	private Bitmap front; // the last posted frame, one bitmap for the whole run
	// One canvas on each: a new one every frame holds native memory that the collector frees too seldom.
	private final Canvas backCanvas = new Canvas();
	private Canvas frontCanvas;
	private int frames;
	private long downTime;

	public GameHost() {
		// Robolectric's MediaPlayer.create gives null for a source without media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(DragonPearlActivity.class).setup();
		activity = controller.get();
		view = find(activity.getWindow().getDecorView());
	}

	private static GameView find(View v) {
		if (v instanceof GameView) return (GameView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GameView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The surface appears at the view's size: the view gets this holder and starts its thread. */
	public GameHost surface() {
		back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		back.eraseColor(Color.BLACK);
		front = back.copy(Bitmap.Config.ARGB_8888, true);
		frontCanvas = new Canvas(front);
		view.holder = this;
		view.surfaceCreated(this);
		return this;
	}

	/** The surface goes (which stops the game thread), and the sounds with the process. */
	public void close() {
		if (back != null) view.surfaceDestroyed(this);
		SoundManager.releaseAll();
	}

	public synchronized int frames() {
		return frames;
	}

	/** A copy of the last posted frame. */
	public synchronized Bitmap frame() {
		return front.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Waits until n more frames are posted, idling the main looper meanwhile. */
	public void waitFrames(int n) {
		int until = frames() + n;
		int seen = frames();
		long stall = System.currentTimeMillis();
		while (frames() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this) {
				try {
					if (frames < until) wait(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			if (frames() != seen) {
				seen = frames();
				stall = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stall > 10000) {
				throw new AssertionError("no frame for 10 s, at frame " + seen + " of " + until);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch in screen pixels, as the view gets it. */
	public void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Down, a frame later up: a finger rests about that long. */
	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFrames(1);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** The back key, down and up, through the activity to the focused view. */
	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	public Screen screen() {
		return view.currentScreen;
	}

	public String screenName() {
		Screen s = screen();
		return s == null ? "none" : s.getClass().getSimpleName();
	}

	/** The last posted frame as a PNG. */
	public void png(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// SurfaceHolder: each lock resets the one canvas on the same buffer, as a surface does.

	@Override
	public Canvas lockCanvas() {
		return lockCanvas(null);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		backCanvas.setBitmap(back);
		return backCanvas;
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		synchronized (this) {
			frontCanvas.drawBitmap(back, 0, 0, null);
			frames++;
			notifyAll();
		}
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, back.getWidth(), back.getHeight());
	}

	@Override
	public Surface getSurface() {
		return view.getHolder().getSurface();
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
