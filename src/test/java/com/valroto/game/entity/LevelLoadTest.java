package com.valroto.game.entity;

import static com.valroto.game.base.LevelHost.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;

import com.utu.iio.R;
import com.valroto.game.base.LevelHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Loading a level: LevelScene builds lanes, markers, props, portals, the shooter's track, the
 * barrier and the exit area from lv/N.sc, runs the star wave under the title, rolls the chains in
 * and plays the music of the level's range.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LevelLoadTest {

	@Test
	public void levelFileBuildsTheSceneThenTheChainsRollIn() {
		LevelHost h = new LevelHost(19, 0);
		try {
			LevelScene s = h.scene;
			// lv/19.sc: 2 lanes ending at (110, 460) and (80, 390), 4 props (2 back, 3 under the
			// chains), 2 portals (the first one entering), a 2-stop track in mode 0, no barrier and
			// an exit area at (236, 164) 40 x 40. The 580-unit playfield takes y unshifted.
			Lane[] lanes = get(s, "lanes");
			assertEquals(2, lanes.length);
			assertEquals(871, lanes[0].getLength(), 1);
			assertEquals(522, lanes[1].getLength(), 1);
			Target[] markers = get(s, "markers");
			assertEquals(new Point(110, 460), new Point(markers[0].getX(), markers[0].getY()));
			assertEquals(new Point(80, 390), new Point(markers[1].getX(), markers[1].getY()));
			ImageSprite[] props = get(s, "props");
			assertEquals(4, props.length);
			assertEquals(2, (int) get(s, "backPropCount"));
			assertEquals(3, (int) get(s, "frontPropCount"));
			// The last prop, at (262, 300), in view pixels below the 100-pixel header.
			assertEquals(new Point(524, 710), new Point(get(props[3], "x"), get(props[3], "y")));
			assertArrayEquals(new short[] {0, 0, 80, 1, 122, 198}, get(s, "portals"));
			assertEquals(3, (int) get(s, "portalEnd"));
			ShooterEntity shooter = get(s, "shooter");
			assertEquals(0, (int) get(shooter, "mode"));
			assertArrayEquals(new Point[] {new Point(150, 330), new Point(240, 364)}, get(shooter, "points"));
			assertNull(get(s, "barrier"));
			assertEquals(new Rect(236, 164, 276, 204), get(s, "exitArea"));
			MediaPlayer music = h.host.players.get(h.host.players.size() - 1);
			assertEquals(R.raw.s2, shadowOf(music).getSourceResId());
			assertTrue(music.isPlaying());

			// The intro: the title, and a row of 28 stars 18 units apart along each lane.
			assertEquals("level 19", get(s, "title"));
			assertEquals(1, (int) get(s, "state"));
			h.frames(1);
			List<SlideSprite> effects = get(s, "effects");
			assertEquals(2 * 28, effects.size());
			double[] at = new double[3];
			for (Lane lane : lanes) {
				for (int k = 0; k < 28; k++) {
					lane.locate(k * 18 << 6, at);
					boolean star = false;
					for (SlideSprite e : effects) {
						Rect r = get(e, "dst");
						star |= r.centerX() == (int) at[0] && r.centerY() == (int) at[1];
					}
					assertTrue("star " + k, star);
				}
			}

			// Once the wave has run its lanes the chains roll in fast, then all hold beads and slow
			// to the speed of the level and difficulty.
			for (int i = 0; i < 100 && (int) get(s, "state") == 1; i++) h.frames(1);
			h.frames(1);
			BeadChain[] chains = get(s, "chains");
			int base = get(s, "baseSpeed");
			assertEquals(64 + 19 / 3, base);
			assertTrue(chains[0].getSpeed() > base + 384);
			h.play();
			assertTrue(get(s, "startLevel"));
			assertEquals(2, (int) get(s, "state"));
			assertNull(get(s, "title"));
			for (BeadChain c : chains) {
				assertTrue(c.getBeadCount() > 0);
				assertEquals(base, c.getSpeed());
			}
		} finally {
			h.close();
		}

		// lv/22.sc: both lanes end within 24 units of each other and share lane 0's marker; the
		// barrier stands halfway along its segment (124, 222) - (236, 222).
		h = new LevelHost(22, 0);
		try {
			Target[] markers = get(h.scene, "markers");
			assertEquals(2, markers.length);
			assertEquals(new Point(172, 404), new Point(markers[0].getX(), markers[0].getY()));
			assertNull(markers[1]);
			Monster barrier = get(h.scene, "barrier");
			assertEquals(new Point(180, 222), new Point(barrier.getX(), barrier.getY()));
			assertEquals(new Rect(160, 112, 200, 152), get(h.scene, "exitArea"));
		} finally {
			h.close();
		}
	}
}
