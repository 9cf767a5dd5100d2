package com.valroto.game.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.valroto.game.entity.LevelScene;

import java.lang.reflect.Field;

/**
 * Builds a level from its real file as ScreenLoader does, on the 720 x 1280 screen of GameHost's
 * activity, and steps it one frame at a time as GameThread does, without the game's own thread, so
 * that a test decides what happens between frames. Touches go through GameView.dispatchEvent.
 */
public class LevelHost {
	public final GameHost host = new GameHost();
	public final LevelScene scene;
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));

	public LevelHost(int level, int difficulty) {
		// surfaceCreated's order: the long side is the width.
		host.view.screenWidth = 1280;
		host.view.screenHeight = 720;
		Prefs.init();
		// As a fresh process reads it when SoundManager loads; the class outlives a test.
		SoundManager.enabled = Prefs.getBoolean("s", true);
		SoundManager.loadSounds();
		LevelScene.levelNumber = level;
		LevelScene.difficulty = difficulty;
		scene = new LevelScene(host.view, null);
		host.view.currentScreen = scene;
	}

	/** n frames of GameThread.run: the back key when pressed, update, draw, the touch areas. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			if (host.view.backPressed) {
				host.view.backPressed = false;
				scene.onBackPressed();
			}
			scene.update();
			canvas.setMatrix(null);
			scene.draw(canvas);
			scene.drawTouchAreas(canvas);
		}
	}

	/** Runs frames until the level's intro and fast roll-in are over (startLevel). */
	public void play() {
		for (int i = 0; i < 2000 && !(Boolean) get(scene, "startLevel"); i++) frames(1);
	}

	/** A touch at level units (x, y), y below the header, as the view passes it on. */
	public void touch(int action, int x, int y) {
		host.view.dispatchEvent(action, (int) (x * scene.scale), (int) (y * scene.scaleY) + 100, 0);
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void close() {
		host.close();
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
