/*
 * Drives whole levels through LevelHost the way a player would: a host is built for a level number
 * and mode, play() starts it, touches and taps are sent in level units, frames() advances the
 * game, and private scene fields are read or written by reflection with get and set. The static
 * helpers fetch lane 0's chain, the shooter, the scorer and the open dialog, tap dialog items by
 * recomputing their layout, and poll frames until a condition holds. Prefs, SoundManager's statics
 * and LevelScene.levelNumber outlive a host, so each test closes its host in finally and the level
 * tests reset levelNumber.
 */
package com.valroto.game.entity;

import static com.valroto.game.base.LevelHost.get;
import static com.valroto.game.base.LevelHost.set;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.utu.iio.R;
import com.valroto.game.base.LevelHost;
import com.valroto.game.base.MenuJobsTest;
import com.valroto.game.base.MenuPanel;
import com.valroto.game.base.Prefs;
import com.valroto.game.base.SoundManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * A level's jobs as a player does them: aim and shoot, match, win, lose and pause. Places are
 * level units (360 across, gameHeight 580 down, below the header), sent through LevelHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LevelJobsTest {
	/**
	 * Short names for the MotionEvent actions passed to h.touch.
	 */
	static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

	/**
	 * Only the first chain of lane 0; chains split off by pops are reached through its next links.
	 */
	static BeadChain chain(LevelHost h) {
		return ((BeadChain[]) get(h.scene, "chains"))[0];
	}

	static ShooterEntity shooter(LevelHost h) {
		return (ShooterEntity) get(h.scene, "shooter");
	}

	static ScoreBoard scorer(LevelHost h) {
		return (ScoreBoard) get(h.scene, "scorer");
	}

	static MenuPanel dialog(LevelHost h) {
		return (MenuPanel) get(h.scene, "dialog");
	}

	/**
	 * Reads a private static field by reflection; get(null) works because no instance is needed,
	 * which is how SoundManager's soundPool and music are reached.
	 */
	static Object staticField(Class<?> c, String name) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Taps a dialog's item or sub item where MenuPanel lays it out (title, lines, items, subs). */
	static void click(LevelHost h, int id) {
		MenuPanel p = dialog(h);
		int x = (Integer) get(p, "originX"), w = (Integer) get(p, "totalWidth");
		String[] lines = (String[]) get(p, "lines");
		int[] items = (int[]) get(p, "itemIds"), subs = (int[]) get(p, "subIds");
		// The first item's centre row: originY plus fixed offsets plus 30 per text line; with
		// originY 100 and two lines it is 100 + 74 + 48 + 60 + 17 = 299.
		int y = (Integer) get(p, "originY") + 74 + 48 + 30 * (lines == null ? 0 : lines.length) + 17;
		// Each following item sits 34 lower, so when no item matches, y has moved past the last
		// item and the sub items are tapped 8 below that.
		for (int i = 0; items != null && i < items.length; i++, y += 34) {
			if (items[i] == id) {
				h.tap(x + w / 2, y);
				return;
			}
		}
		for (int i = 0; subs != null && i < subs.length; i++) {
			if (subs[i] == id) {
				// Sub items share one row, spaced evenly across the panel: with width 300 and two
				// subs, w / 3 is 100, so they are tapped at x + 100 and x + 200.
				h.tap(x + (i + 1) * (w / (subs.length + 1)), y + 8);
				return;
			}
		}
		// An id that is in neither list fails the test at once instead of tapping nothing.
		fail("no item " + id);
	}

	/**
	 * Polls at most 500 frames and stops as soon as the condition holds; the final assert turns a
	 * timeout into a failure named by what.
	 */
	static void until(LevelHost h, String what, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) h.frames(1);
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * Sums beads over the split chains too, so a pop that cuts the chain does not lower the count
	 * by the beads that moved.
	 */
	static int beadCount(LevelHost h) {
		int n = 0;
		for (BeadChain c = chain(h); c != null; c = c.next) n += c.getBeadCount();
		return n;
	}

	@Test
	public void pressDragAndReleaseAimAndShoot() {
		LevelHost h = new LevelHost(1, 0); // mode 0, one point at (212, 290)
		try {
			h.play();
			ShooterEntity t = shooter(h);
			List<?> shots = (List<?>) get(h.scene, "shots");
			// Tapping straight above the shooter gives an angle of -180 and straight below gives
			// 0, as the asserts check.
			h.touch(DOWN, 212, 100);
			assertEquals(-180f, (Float) get(t, "angle"), 0.01f);
			h.touch(MOVE, 212, 500);
			assertEquals(0f, (Float) get(t, "angle"), 0.01f);
			Shot loaded = (Shot) get(t, "ball");
			// Adding one modulo 5 always picks a colour different from the loaded one, so the
			// later asserts can tell the two apart.
			int colour = loaded.getColorIndex(), preview = (colour + 1) % 5;
			t.setColor(preview);
			h.touch(UP, 212, 500);
			assertTrue("fired", shots.contains(loaded));
			assertEquals(colour, loaded.getColorIndex());
			Shot next = (Shot) get(t, "ball");
			assertEquals("the preview loads", preview, next.getColorIndex());

			// Three frames after firing a tap is ignored, and after a fourth it fires, so the
			// refire gap is checked on both sides.
			h.frames(3);
			h.tap(212, 500);
			assertSame("no second shot within 4 frames", next, get(t, "ball"));
			h.frames(1);
			h.tap(212, 500);
			assertTrue(shots.contains(next));

			// A grab released on the shooter swaps the loaded and preview colours and fires nothing.
			h.frames(4);
			Shot ball = (Shot) get(t, "ball");
			int a = ball.getColorIndex(), b = (a + 1) % 5;
			t.setColor(b);
			// The tap lands on the shooter's own point, which swaps the two colours instead of
			// firing.
			h.tap(212, 290);
			assertSame(ball, get(t, "ball"));
			assertFalse(shots.contains(ball));
			assertEquals(b, ball.getColorIndex());
			assertEquals(a, (int) get(t, "colorIndex"));
		} finally {
			h.close();
		}

		h = new LevelHost(5, 0); // mode 0, three stop points
		try {
			h.play();
			ShooterEntity t = shooter(h);
			// The shooter must stand still before a tap on another stop moves it; the index plus
			// one wraps from the last stop to the first.
			until(h, "still", () -> !(Boolean) get(t, "moving"));
			Point[] stops = (Point[]) get(t, "points");
			Point to = stops[((Integer) get(t, "pointIndex") + 1) % stops.length];
			h.tap(to.x, to.y);
			h.frames(8);
			assertEquals(to.x, t.getX());
			assertEquals(to.y, t.getY());
		} finally {
			h.close();
		}

		h = new LevelHost(2, 0); // mode 1, the segment (44, 104) - (44, 440)
		try {
			h.play();
			ShooterEntity t = shooter(h);
			float angle = (Float) get(t, "angle");
			// A touch off the track moves the shooter to the nearest end of its segment: y 20
			// clamps to 104 and y 560 to 440.
			h.touch(DOWN, 300, 20);
			assertEquals(44, t.getX());
			assertEquals(104, t.getY());
			h.touch(MOVE, 300, 560);
			assertEquals(44, t.getX());
			assertEquals(440, t.getY());
			assertEquals("sliding keeps the direction", angle, (Float) get(t, "angle"), 0f);
		} finally {
			h.close();
		}
	}

	@Test
	public void shotMakingThreePopsSplitsAndTheEndsMerge() {
		LevelHost h = new LevelHost(1, 0);
		try {
			h.play();
			ScoreBoard sc = scorer(h);
			sc.targetScore = 0; // no more beads come, so the colours below stay
			BeadChain c = chain(h);
			List<Ball> beads = c.getBeads();
			// The bead on the bottom row straight below the shooter, and the one after it, are 3;
			// a 2 on each side, 0 and 1 alternating elsewhere.
			int k = -1;
			// Stopping three short of the end keeps k + 2 inside the list.
			for (int i = 0; i < beads.size() - 3; i++) {
				Ball b = beads.get(i);
				// Chooses the bottom-row bead whose x is nearest the shooter's 212.
				if (b.getY() == 480 && (k < 0 || Math.abs(b.getX() - 212) < Math.abs(beads.get(k).getX() - 212))) k = i;
			}
			List<Integer> left = new ArrayList<>();
			for (int i = 0; i < beads.size(); i++) {
				// Beads k and k + 1 become 3 with a 2 on each side, the rest alternate 0 and 1 by
				// index, so the shot 3 makes a run of three whose removal leaves only the 2s
				// meeting.
				int g = i == k || i == k + 1 ? 3 : i == k - 1 || i == k + 2 ? 2 : i % 2;
				Ball b = new Ball((BallAssets) get(h.scene, "res"), g);
				// Each replacement keeps its old position, so only the colours change.
				b.setIndex(beads.get(i).getIndex());
				beads.set(i, b);
				if (g != 3) left.add(g);
			}
			((Shot) get(shooter(h), "ball")).setColorIndex(3);
			h.frames(1);
			int n = beads.size();
			h.tap((int) beads.get(k).getX(), 480);
			// The shot adds one bead and the pop removes three, so the count ends at n - 2.
			until(h, "three popped", () -> beadCount(h) == n - 2);
			assertEquals("bursts", 3, ((List<?>) get(h.scene, "bursts")).size());
			assertTrue(sc.score > 0 && sc.bonus > 0);
			assertEquals("a score popup", 1, ((List<?>) get(sc, "popups")).size());
			assertNotNull("split", c.next);
			// least is a one-element array so the lambda can record the smallest offset the front
			// part reaches before merging.
			int split = c.next.offset, least[] = {split};
			until(h, "merged", () -> {
				if (c.next != null) least[0] = Math.min(least[0], c.next.offset);
				return c.next == null;
			});
			assertTrue("the front part pulled back", least[0] < split);
			List<Integer> groups = new ArrayList<>();
			for (Ball b : c.getBeads()) groups.add(b.getGroup());
			assertEquals(left, groups);
		} finally {
			h.close();
		}
	}

	/** No more beads, the lanes empty: runs the bonus walk until the result shows. */
	static void win(LevelHost h) {
		h.play();
		// Reaching the target stops new beads from coming; emptying every chain, split ones
		// included, then ends the level.
		scorer(h).bonus = scorer(h).targetScore;
		for (BeadChain c : (BeadChain[]) get(h.scene, "chains")) {
			for (; c != null; c = c.next) c.getBeads().clear();
		}
		until(h, "result", () -> dialog(h) != null);
		// Tag 10 is the result dialog in these tests.
		assertEquals(10, dialog(h).getTag());
	}

	@Test
	public void clearedLevelScoresTheWalkSavesAndUnlocks() {
		LevelHost h = new LevelHost(1, 0);
		try {
			h.play();
			ScoreBoard sc = scorer(h);
			BeadChain c = chain(h);
			sc.bonus = sc.targetScore;
			// With the target reached the bead count stays while the tail keeps advancing.
			int n = c.getBeadCount(), tail = c.getTail();
			h.frames(10);
			assertEquals("no more beads", n, c.getBeadCount());
			assertTrue(c.getTail() > tail);

			sc.bestCombo = 3;
			sc.bestChain = 5;
			c.getBeads().clear();
			h.frames(3);
			// Clearing level 1 stores 2 as the unlocked level.
			assertEquals("next level unlocked", 2, Prefs.getInt(Prefs.levelKey, 0));
			BallAssets res = (BallAssets) get(h.scene, "res");
			boolean glow = false;
			for (Object s : (List<?>) get(h.scene, "effects")) glow |= get(s, "bitmap") == res.glowImage;
			assertTrue("glow along the lane", glow);
			// Three frames into the bonus walk the score is positive and a whole multiple of 100.
			assertTrue(sc.score > 0 && sc.score % 100 == 0);
			until(h, "result", () -> dialog(h) != null);
			int s = sc.score;
			assertEquals(10, dialog(h).getTag());
			assertArrayEquals(new String[] {"Score : " + s, "Best Score : " + s, "Max Combo : 3", "Max Chain : 5"},
					(String[]) get(dialog(h), "lines"));
			assertEquals(s, Prefs.getInt("bs1", 0));

			// Item 12 replays the same level, back in state 1 with the score reset.
			click(h, 12); // again
			assertNull(dialog(h));
			assertEquals(1, LevelScene.levelNumber);
			assertEquals(1, (int) get(h.scene, "state"));
			assertEquals(0, sc.score);

			// A better best and a higher unlock stay.
			Prefs.putInt(Prefs.levelKey, 10);
			Prefs.putInt("bs1", s + 500);
			win(h);
			assertEquals(10, Prefs.getInt(Prefs.levelKey, 0));
			assertEquals(s + 500, Prefs.getInt("bs1", 0));
			assertEquals("Best Score : " + (s + 500), ((String[]) get(dialog(h), "lines"))[1]);
			click(h, 11); // next
			assertNull(dialog(h));
			assertEquals(2, LevelScene.levelNumber);
			assertEquals("level 2", get(h.scene, "title"));
		} finally {
			h.close();
		}

		LevelHost last = new LevelHost(60, 0);
		try {
			win(last);
			// On level 60 the result offers quit (item 9) in place of next, which leads to screen
			// 3.
			click(last, 9); // quit, in place of next
			assertEquals(3, last.host.view.nextScreen);
		} finally {
			last.close();
			// levelNumber is static and was moved to 2 above, so it is put back for the tests that
			// follow.
			LevelScene.levelNumber = 1;
		}
	}

	@Test
	public void chainPastTheEndDrainsSpinsAndTryAgainRestarts() throws Exception {
		LevelHost h = new LevelHost(1, 0);
		try {
			h.play();
			ShadowSoundPool sounds = shadowOf((SoundPool) staticField(SoundManager.class, "soundPool"));
			assertFalse(sounds.wasResourcePlayed(R.raw.ufo1));
			set(h.scene, "baseSpeed", 1280);
			double end = ((Lane[]) get(h.scene, "lanes"))[0].getLength();
			// Positions are fixed point, 64 to a unit, so shifting by 6 compares units: near the
			// end means within 64 units of the lane's length.
			until(h, "near the end", () -> chain(h).getTail() >> 6 > end - 64);
			assertTrue("the end marker lifted as the chain came", sounds.wasResourcePlayed(R.raw.ufo1));
			until(h, "past the end", () -> (Boolean) get(h.scene, "reachedEnd"));
			assertTrue(sounds.wasResourcePlayed(R.raw.fail));
			ShooterEntity t = shooter(h);
			float angle = (Float) get(t, "angle");
			h.frames(20);
			assertNull(dialog(h));
			// Once past the end the chain's target speed rises to 2176 so the rest drains out.
			assertEquals("drains", 2176, chain(h).targetSpeed);
			assertTrue("spins away", (t.getX() != 212 || t.getY() != 290) && (Float) get(t, "angle") > angle);

			until(h, "game over", () -> dialog(h) != null);
			assertEquals(11, dialog(h).getTag());
			assertEquals("Game over.", ((String[]) get(dialog(h), "lines"))[0]);
			BeadChain old = chain(h);
			// Try again rebuilds the chains empty and returns the shooter to its start point.
			click(h, 12); // try again
			assertNull(dialog(h));
			assertEquals(1, (int) get(h.scene, "state"));
			assertFalse((Boolean) get(h.scene, "reachedEnd"));
			assertNotSame(old, chain(h));
			assertEquals(0, chain(h).getBeadCount());
			assertEquals(212, t.getX());
			assertEquals(290, t.getY());
		} finally {
			h.close();
		}
	}

	@Test
	public void pauseButtonBackKeyAndActivityPauseOpenThePauseMenu() throws Exception {
		LevelHost h = new LevelHost(1, 0);
		try {
			h.play();
			int gh = LevelScene.gameHeight;
			// The pause button sits 24 units above the bottom edge at x 30.
			h.tap(30, gh - 24);
			assertEquals(3, dialog(h).getTag());
			assertArrayEquals(new int[] {100, 101, 102, 103}, (int[]) get(dialog(h), "itemIds"));
			// An unchanged frameCount over five frames shows the level is frozen under the menu.
			int frame = (Integer) get(h.scene, "frameCount");
			h.frames(5);
			assertEquals("frozen", frame, (int) get(h.scene, "frameCount"));
			h.tap(30, gh - 24); // the button again continues
			assertNull(dialog(h));
			h.frames(2);
			assertEquals(frame + 2, (int) get(h.scene, "frameCount"));

			h.host.back();
			h.frames(3);
			assertEquals(3, dialog(h).getTag());
			assertEquals(frame + 2, (int) get(h.scene, "frameCount"));
			// The labels array is read once; the asserts after each toggle show the same array
			// updated in place.
			String[] labels = (String[]) get(dialog(h), "itemLabels");
			click(h, 102);
			assertFalse(SoundManager.enabled);
			assertEquals("SOUND OFF", labels[2]);
			click(h, 102);
			assertTrue(SoundManager.enabled);
			assertEquals("SOUND ON", labels[2]);
			// Item 101 opens the tag 4 confirmation; 8 returns to the pause menu and 9 confirms.
			click(h, 101);
			assertEquals(4, dialog(h).getTag());
			click(h, 8); // no
			assertEquals(3, dialog(h).getTag());
			click(h, 100); // RESUME
			assertNull(dialog(h));

			// The activity's pause freezes the level under its pause menu and stops the music.
			MediaPlayer music = (MediaPlayer) staticField(SoundManager.class, "music");
			assertTrue(music.isPlaying());
			// Pausing the activity sets state 3 and opens the pause menu; resuming with 100 sets
			// state 2.
			h.host.controller.pause();
			assertEquals(3, (int) get(h.scene, "state"));
			assertEquals(3, dialog(h).getTag());
			assertFalse(music.isPlaying());
			click(h, 100);
			assertEquals(2, (int) get(h.scene, "state"));
			assertTrue(music.isPlaying());

			h.host.back();
			h.frames(1);
			click(h, 101);
			click(h, 9); // yes
			assertEquals("level select", 3, h.host.view.nextScreen);
		} finally {
			h.close();
		}
	}

	/** Job 4 from a level: QUIT, then "yes", pauses the music and ends the process. */
	@Test
	public void quitThenYesPausesTheMusicAndExits() throws Exception {
		LevelHost h = new LevelHost(1, 0);
		try {
			h.play();
			MediaPlayer music = (MediaPlayer) staticField(SoundManager.class, "music");
			h.tap(30, LevelScene.gameHeight - 24);
			click(h, 103);
			assertEquals(4, dialog(h).getTag());
			assertTrue(music.isPlaying());
			// exitStatus captures the process exit that the final "yes" click causes; the status
			// must be 0 and the music paused before it.
			assertEquals(0, MenuJobsTest.exitStatus(() -> click(h, 7)));
			assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
		} finally {
			h.close();
		}
	}
}
