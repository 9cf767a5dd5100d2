package com.valroto.game.entity;

import static org.junit.Assert.*;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules lanes rest on: a CurvePath's length and the point and heading at a distance along it,
 * and Lane joining pieces, clamping past its end and capping its roll-in gap. (Robolectric for
 * android.graphics.Point, in the level tests' sandbox.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PathRulesTest {
	final double[] at = new double[3];

	@Test
	public void straightPieceMeasuresAndLocatesAlongItsLine() {
		// A control point on the line makes a straight piece: 6-8-10, twice the 3-4-5 triangle.
		CurvePath p = new CurvePath(0, 0, 3, 4, 6, 8);
		assertEquals(10, p.getLength(), 1e-9);
		p.pointAt(5, at);
		assertArrayEquals(new double[] {3, 4, Math.atan2(4, 3)}, at, 1e-6);
		p.pointAt(10, at);
		assertArrayEquals(new double[] {6, 8, Math.atan2(4, 3)}, at, 1e-6);
	}

	@Test
	public void curvedPieceMeasuresItsArcAndLocatesByDistance() {
		CurvePath p = new CurvePath(0, 0, 50, 100, 100, 0);
		// The arc, summed over 100000 short chords of the quadratic Bezier, and where it passes a
		// quarter of the piece's length.
		double quarter = p.getLength() / 4;
		double arc = 0;
		double px = 0, py = 0;
		double[] q = null;
		for (int i = 1; i <= 100000; i++) {
			double t = i / 100000.0;
			double x = 2 * (1 - t) * t * 50 + t * t * 100;
			double y = 2 * (1 - t) * t * 100;
			arc += Math.hypot(x - px, y - py);
			if (q == null && arc >= quarter) q = new double[] {x, y};
			px = x;
			py = y;
		}
		assertEquals(arc, p.getLength(), 1e-3);
		assertTrue(p.getLength() > 100 && p.getLength() < 2 * Math.hypot(50, 100));
		p.pointAt(quarter, at);
		assertArrayEquals(q, new double[] {at[0], at[1]}, 1e-2);

		p.pointAt(0, at);
		assertArrayEquals(new double[] {0, 0, Math.atan2(100, 50)}, at, 1e-6);
		// Halfway along a symmetric piece is its apex, heading level.
		p.pointAt(p.getLength() / 2, at);
		assertArrayEquals(new double[] {50, 50, 0}, at, 1e-6);
		p.pointAt(p.getLength(), at);
		assertArrayEquals(new double[] {100, 0, Math.atan2(-100, 50)}, at, 1e-6);
	}

	@Test
	public void laneJoinsItsPiecesClampsPastItsEndAndCapsItsGap() {
		// Five points, two pieces sharing (60, 80): 100 units down a slope, then 50 straight down.
		Lane lane = new Lane(new Point[] {new Point(0, 0), new Point(30, 40), new Point(60, 80),
				new Point(60, 105), new Point(60, 130)}, 1);
		assertEquals(150, lane.getLength(), 1e-9);
		lane.locate(120 << 6, at);
		assertArrayEquals(new double[] {60, 100}, new double[] {at[0], at[1]}, 1e-6);
		lane.locate(1000 << 6, at);
		assertArrayEquals(new double[] {60, 130}, new double[] {at[0], at[1]}, 1e-6);
		// Positions are fixed point, 64 to a unit.
		lane.locate((50 << 6) + 63, at);
		assertArrayEquals(new double[] {30, 40}, new double[] {at[0], at[1]}, 1e-6);
		// The roll-in gap follows the length, up to 5/6 of it: 5000 units would give about 4800.
		assertEquals((int) ((Math.pow(150, 1.48) + 2.5) / 62) << 6, lane.gap);
		Lane longLane = new Lane(new Point[] {new Point(0, 0), new Point(0, 2500), new Point(0, 5000)}, 60);
		assertEquals(5000 * 5 / 6 << 6, longLane.gap);
		// An even count leaves its last point out: four points make one piece.
		assertEquals(100, new Lane(new Point[] {new Point(0, 0), new Point(30, 40), new Point(60, 80),
				new Point(60, 130)}, 1).getLength(), 1e-9);
	}
}
