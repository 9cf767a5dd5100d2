package com.valroto.game.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.valroto.game.entity.LevelScene;
import com.valroto.game.entity.LevelSelectScreen;
import com.valroto.game.entity.MenuScreen;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The menu's jobs as a player does them: difficulty, sound, quit and picking a level. Places are
 * screen pixels, twice the 360-unit layout of the menu and level select.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuJobsTest {
	static final int[] PLAY = {330, 994}; // menu button 3
	static final int[] EASY = {564, 516};
	static final int[] MEDIUM = {564, 664};
	static final int[] SOUND = {54, 1230};
	static final int[] EXIT = {666, 1230};
	static final int[] BACK = {68, 1224};
	static final int[] NEXT_PAGE = {440, 1224};

	/** Level n's place on its page: 6 columns 106 px apart, 5 rows 190 px apart. */
	static int[] level(int n) {
		int slot = (n - 1) % 30;
		return new int[] {94 + slot % 6 * 106, 304 + slot / 6 * 190};
	}

	/** A pixel at the left side of level n's icon, clear of its number. */
	static int icon(GameHost host, int n) {
		int[] at = level(n);
		return host.frame().getPixel(at[0] - 36, at[1]);
	}

	static void tap(GameHost host, int[] at) {
		host.tap(at[0], at[1]);
		host.waitFrames(2);
	}

	static void until(GameHost host, String what, BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) host.waitFrames(1);
		assertTrue(what + ", on " + host.screenName(), done.getAsBoolean());
		host.waitFrames(1);
	}

	/** Sound on, as a first start reads it ("s" unset); SoundManager is static, so tests share it. */
	static GameHost soundOn(GameHost host) {
		Prefs.init();
		SoundManager.enabled = true;
		return host;
	}

	static void openLevelSelect(GameHost host) {
		tap(host, PLAY);
		tap(host, EASY);
		until(host, "level select", () -> host.screen() instanceof LevelSelectScreen);
	}

	@Test
	public void difficultyRowAnswersOnceThePanelShows() {
		LevelScene.difficulty = 0;
		Prefs.levelKey = "lv_e";
		GameHost host = new GameHost().surface();
		try {
			host.waitFrames(2);
			int bare = host.frame().getPixel(MEDIUM[0], MEDIUM[1]);
			tap(host, MEDIUM);
			assertTrue(host.screen() instanceof MenuScreen);
			assertEquals(0, LevelScene.difficulty);
			assertEquals("lv_e", Prefs.levelKey);

			tap(host, PLAY);
			host.waitFrames(8);
			assertNotEquals("the panel slid in", bare, host.frame().getPixel(MEDIUM[0], MEDIUM[1]));
			tap(host, MEDIUM);
			until(host, "level select", () -> host.screen() instanceof LevelSelectScreen);
			assertEquals(1, LevelScene.difficulty);
			assertEquals("lv_m", Prefs.levelKey);
		} finally {
			host.close();
			LevelScene.difficulty = 0;
			Prefs.levelKey = "lv_e";
		}
	}

	@Test
	public void soundButtonTogglesSavesAndPausesTheMusic() {
		GameHost host = soundOn(new GameHost()).surface();
		try {
			host.waitFrames(2);
			MediaPlayer music = host.players.get(host.players.size() - 1);
			assertTrue(music.isPlaying());
			int on = host.frame().getPixel(72, 1240);

			tap(host, SOUND);
			assertFalse(SoundManager.enabled);
			assertFalse(Prefs.getBoolean("s", true));
			assertFalse(music.isPlaying());
			assertNotEquals("the x icon", on, host.frame().getPixel(72, 1240));

			tap(host, SOUND);
			assertTrue(SoundManager.enabled);
			assertTrue(Prefs.getBoolean("s", false));
			assertTrue(music.isPlaying());
			assertEquals(on, host.frame().getPixel(72, 1240));
		} finally {
			host.close();
			SoundManager.enabled = true;
		}
	}

	/** Records System.exit instead of ending the JVM; the exit's thread dies of the exception. */
	static class ExitTrap extends SecurityManager {
		final CountDownLatch exited = new CountDownLatch(1);
		volatile int status = Integer.MIN_VALUE;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			exited.countDown();
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void exitButtonAndBackKeyReleaseTheSoundsAndExit() throws Exception {
		quitBy(host -> host.tap(EXIT[0], EXIT[1]));
		quitBy(GameHost::back);
	}

	private void quitBy(Consumer<GameHost> step) throws InterruptedException {
		GameHost host = soundOn(new GameHost()).surface();
		try {
			host.waitFrames(2);
			assertNotEquals(-1, SoundManager.playSound(SoundManager.SOUND_CHIME, 0));
			MediaPlayer music = host.players.get(host.players.size() - 1);
			assertEquals(0, exitStatus(() -> step.accept(host)));
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
			assertEquals(-1, SoundManager.playSound(SoundManager.SOUND_CHIME, 0));
		} finally {
			host.close();
		}
	}

	/** Runs step under an exit trap and gives the status that the game ended with. */
	@SuppressWarnings("removal")
	public static int exitStatus(Runnable step) throws InterruptedException {
		SecurityManager old = System.getSecurityManager();
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			try {
				step.run();
			} catch (SecurityException exit) {
				// System.exit on this thread
			}
			assertTrue("no exit", trap.exited.await(5, TimeUnit.SECONDS));
		} finally {
			System.setSecurityManager(old);
		}
		return trap.status;
	}

	@Test
	public void levelSelectOpensOnlyUnlockedLevels() {
		GameHost host = new GameHost().surface();
		try {
			host.waitFrames(1);
			// Nothing recorded: levels 1-3 are open.
			openLevelSelect(host);
			int open = icon(host, 1);
			assertEquals(open, icon(host, 3));
			assertNotEquals(open, icon(host, 4));
			host.back();
			until(host, "menu after the back key", () -> host.screen() instanceof MenuScreen);

			// Five recorded for the difficulty: 1-5 open, 6 locked and a tap on it does nothing.
			Prefs.putInt("lv_e", 5);
			openLevelSelect(host);
			assertEquals(open, icon(host, 5));
			assertNotEquals(open, icon(host, 6));
			tap(host, level(6));
			assertTrue(host.screen() instanceof LevelSelectScreen);

			// Page 2 puts levels 31-60 in the same places; level 1 is gone from under the finger.
			tap(host, NEXT_PAGE);
			assertNotEquals(open, icon(host, 31));
			tap(host, level(31));
			assertTrue(host.screen() instanceof LevelSelectScreen);
			tap(host, BACK);
			until(host, "menu after the back button", () -> host.screen() instanceof MenuScreen);

			openLevelSelect(host);
			host.tap(level(5)[0], level(5)[1]);
			Screen next = null;
			for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end;) {
				Screen s = host.screen();
				if (s != null && !(s instanceof LevelSelectScreen)) next = s;
				else Thread.yield();
			}
			assertTrue("blank while loading, not " + next, next instanceof BlankScreen);
			until(host, "level", () -> host.screen() instanceof LevelScene);
			assertEquals(5, LevelScene.levelNumber);
		} finally {
			host.close();
			LevelScene.levelNumber = 1;
		}
	}
}
