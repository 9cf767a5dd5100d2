package com.valroto.game.entity;

import static com.valroto.game.base.LevelHost.get;
import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.valroto.game.base.GameUtils;
import com.valroto.game.base.LevelHost;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The barrier of level 7 (lv/7.sc: one lane, a mode-1 track from (90, 480) to (322, 480) that
 * shoots straight up, a barrier walking (100, 374) - (240, 374) below the chain): it walks, throws,
 * stops shots, dies, halves the score target, and does not outlive its level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BarrierTest {

	@Test
	public void barrierWalksThrowsStopsShotsAndDiesAfterFourHits() throws Exception {
		Field random = GameUtils.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(7)); // the monster's choices, the same on every run
		LevelHost h = new LevelHost(7, 0);
		try {
			LevelScene s = h.scene;
			Lane[] lanes = get(s, "lanes");
			ScoreBoard scorer = get(s, "scorer");
			int sum = (int) lanes[0].getLength();
			assertEquals((int) (Math.pow(7, 1.1) * 10 + sum / 12 + 60) >> 1, scorer.targetScore);
			h.play();

			// It walks along its segment until a throw reaches the shooter, which spins.
			ShooterEntity shooter = get(s, "shooter");
			Set<Integer> xs = new HashSet<>();
			boolean spun = false;
			for (int i = 0; i < 400 && !(spun && xs.size() > 2); i++) {
				h.frames(1);
				Monster m = get(s, "barrier");
				assertEquals(374, m.getY());
				assertTrue(m.getX() >= 100 && m.getX() <= 240);
				xs.add(m.getX());
				spun |= (Boolean) get(shooter, "spinning");
			}
			assertTrue(spun);
			assertTrue(xs.size() > 2);

			// Shots aimed at it go no further; four hits kill it.
			Monster m = get(s, "barrier");
			List<Shot> shots = get(s, "shots");
			int hits = 0;
			for (int i = 0; i < 60 && hits < 4; i++) {
				int hp = get(m, "hp");
				h.touch(MotionEvent.ACTION_DOWN, m.getX(), 500);
				h.touch(MotionEvent.ACTION_UP, m.getX(), 500);
				if (shots.isEmpty()) {
					h.frames(1); // spinning or too soon after the last shot
					continue;
				}
				for (int f = 0; f < 8 && !shots.isEmpty(); f++) h.frames(1);
				assertTrue(shots.isEmpty());
				assertNoShotInChains((BeadChain[]) get(s, "chains"));
				assertEquals(hp - 4, (int) get(m, "hp"));
				hits++;
				h.frames(5); // a hit shields it for five frames
			}
			assertEquals(4, hits);
			assertTrue(m.isDead());

			// Bursts go up around it, then the scene drops it.
			Object glow = ((BallAssets) get(s, "res")).glowImage;
			boolean burst = false;
			for (Object e : (List<?>) get(s, "effects")) burst |= get(e, "bitmap") == glow;
			assertTrue(burst);
			h.frames(40);
			assertNull(get(s, "barrier"));
		} finally {
			h.close();
			random.set(null, new Random());
		}
	}

	/** A shot that reached a chain hangs on a bead as its parent until it is rolled in. */
	static void assertNoShotInChains(BeadChain[] chains) {
		for (BeadChain c : chains) {
			for (; c != null; c = c.next) {
				for (Ball b : c.getBeads()) assertNull(b.getParent());
			}
		}
	}

	@Test
	public void nextLevelWithoutABarrierHasNone() {
		LevelHost h = new LevelHost(7, 0);
		try {
			h.play();
			assertNotNull(get(h.scene, "barrier"));
			h.scene.onClick(11); // the result dialog's "next"
			assertEquals(8, LevelScene.levelNumber);
			assertEquals(1790, ((Lane[]) get(h.scene, "lanes"))[0].getLength(), 1);
			assertNull(get(h.scene, "barrier"));
		} finally {
			h.close();
		}
	}
}
