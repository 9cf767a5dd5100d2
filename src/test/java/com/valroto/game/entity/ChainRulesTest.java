package com.valroto.game.entity;

import static com.valroto.game.base.LevelHost.get;
import static org.junit.Assert.*;

import android.graphics.Point;

import com.valroto.game.base.GameUtils;
import com.valroto.game.base.Prefs;
import com.valroto.game.base.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules under matching: where popMatches cuts a chain, when touching chains merge, and how
 * registerMatch scores inside and after the combo window. Chains lie on a straight 1000-unit lane.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChainRulesTest {
	BallAssets res = new BallAssets();
	Lane lane;
	ScoreBoard scorer;
	List<FrameAnimation> bursts = new ArrayList<>();

	@Before
	public void setUp() {
		GameUtils.context = RuntimeEnvironment.getApplication();
		Prefs.init();
		SoundManager.loadSounds();
		res.load();
		lane = new Lane(new Point[] {new Point(0, 100), new Point(500, 100), new Point(1000, 100)}, 1);
		scorer = new ScoreBoard(res);
	}

	/** A chain of groups from the rear, its front bead at index front. */
	BeadChain chain(int front, int... groups) {
		BeadChain c = new BeadChain(res, lane, 0);
		for (int i = groups.length - 1; i >= 0; i--) {
			Ball b = new Ball(res, groups[i]);
			b.setIndex(front);
			c.addBead(b);
		}
		return c;
	}

	static List<Integer> groups(BeadChain c) {
		List<Integer> g = new ArrayList<>();
		for (Ball b : c.getBeads()) g.add(b.getGroup());
		return g;
	}

	Ball bead(BeadChain c, int i) {
		return c.getBeads().get(i);
	}

	@Test
	public void popMatchesAtTheEndsOfAChain() {
		// A run at bead 0: all of it goes, the rest moves to a new chain that the next update takes.
		BeadChain c = chain(40000, 1, 1, 1, 2, 3);
		int rest = bead(c, 3).getIndex();
		bead(c, 1).setHit(true);
		c.popMatches(bursts, scorer);
		assertEquals(0, c.getBeadCount());
		assertEquals(Arrays.asList(2, 3), groups(c.next));
		assertEquals(rest, c.offset);
		assertEquals(3, bursts.size());
		c.update(null);
		assertEquals(Arrays.asList(2, 3), groups(c));
		assertNull(c.next);

		// A run at the last bead: no split.
		c = chain(40000, 2, 3, 1, 1, 1);
		bead(c, 4).setHit(true);
		c.popMatches(bursts, scorer);
		assertEquals(Arrays.asList(2, 3), groups(c));
		assertNull(c.next);
		assertEquals(6, bursts.size());

		// A run of two stays, and its hit is checked only once.
		c = chain(40000, 2, 1, 1);
		bead(c, 2).setHit(true);
		c.popMatches(bursts, scorer);
		assertEquals(Arrays.asList(2, 1, 1), groups(c));
		assertFalse(bead(c, 2).isHit());
		assertEquals(6, bursts.size());
	}

	@Test
	public void updateMergesAChainThatTouchesTheOneBehind() {
		for (int gap : new int[] {2000, 2700}) {
			BeadChain rear = chain(20000, 1, 2);
			BeadChain front = chain(40000, 3, 4);
			front.offset = 20000 + gap;
			rear.next = front;
			rear.update(null);
			if (gap <= 2048) {
				assertNull(rear.next);
				assertEquals(Arrays.asList(1, 2, 3, 4), groups(rear));
				assertEquals(20000 + 2048, bead(rear, 2).getIndex());
				assertEquals(20000 + 4096, bead(rear, 3).getIndex());
				assertTrue("the joint is checked for a match", bead(rear, 1).isHit());
			} else {
				assertSame(front, rear.next);
				assertEquals(Arrays.asList(1, 2), groups(rear));
			}
		}
	}

	String label() {
		List<?> popups = (List<?>) get(scorer, "popups");
		return (String) get(popups.get(popups.size() - 1), "text");
	}

	@Test
	public void registerMatchScoresCombosOnlyWithinTheWindow() {
		scorer.registerMatch(0, 3, 100, 100);
		assertEquals(30, scorer.score);
		assertEquals(10, scorer.bonus);
		assertNull(label());
		for (int i = 0; i < 63; i++) scorer.update();
		// The same colour again: 4 beads, combo 2, bonus x6.
		scorer.registerMatch(0, 4, 100, 100);
		assertEquals(30 + 40 * 6, scorer.score);
		assertEquals(10 + 16, scorer.bonus);
		assertEquals("bonus x6", label());
		scorer.update();
		// Another colour: combo 3.
		scorer.registerMatch(1, 3, 100, 100);
		assertEquals(270 + 30 * 3, scorer.score);
		assertEquals(26 + 14, scorer.bonus);
		assertEquals("combo x3", label());
		assertEquals(3, scorer.bestCombo);
		assertEquals(4, scorer.bestChain);

		for (int i = 0; i < 64; i++) scorer.update();
		scorer.registerMatch(1, 3, 100, 100);
		assertEquals(360 + 30, scorer.score);
		assertEquals(40 + 10, scorer.bonus);
		assertNull(label());

		// A popup for beads below the board's last 24 units rises from there.
		LevelScene.gameHeight = 580;
		scorer.registerMatch(2, 3, 100, 600);
		List<?> popups = (List<?>) get(scorer, "popups");
		assertEquals(556, (int) get(popups.get(popups.size() - 1), "y"));
	}
}
