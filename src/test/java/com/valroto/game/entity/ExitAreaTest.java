package com.valroto.game.entity;

import static com.valroto.game.base.LevelHost.get;
import static org.junit.Assert.*;

import android.graphics.Rect;

import com.valroto.game.base.LevelHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The exit area of level 19 (lv/19.sc: 40 x 40 at (236, 164), between the shooter at (240, 364)
 * and lane 0's chain behind it at y 120): a shot into it is consumed with an animation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExitAreaTest {

	@Test
	public void shotIntoTheExitAreaIsConsumedWithAnAnimation() {
		LevelHost h = new LevelHost(19, 0);
		try {
			LevelScene s = h.scene;
			h.play();
			h.frames(3); // the shooter settles on its stop
			List<Shot> shots = get(s, "shots");
			h.tap(256, 184);
			assertEquals(1, shots.size());
			for (int f = 0; f < 10 && !shots.isEmpty(); f++) h.frames(1);
			assertTrue(shots.isEmpty());
			BarrierTest.assertNoShotInChains((BeadChain[]) get(s, "chains"));

			// The animation stands where the shot went in: in the area or its 16-unit margin.
			boolean inArea = false;
			for (FrameAnimation a : (List<FrameAnimation>) get(s, "bursts")) {
				Rect at = get(a, "dst");
				inArea |= new Rect(220, 148, 292, 220).contains(at.centerX(), at.centerY());
			}
			assertTrue(inArea);
		} finally {
			h.close();
		}
	}
}
