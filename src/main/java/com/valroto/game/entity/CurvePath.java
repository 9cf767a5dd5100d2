/*
 * Models a segment from a start to an end point via a control point, either as a straight line or
 * as a quadratic Bézier curve, and maps distance travelled along it to a position and heading. The
 * constructor picks the case and precomputes the length; pointAt works by arc length, so equal
 * distance steps are evenly spaced along a curve.
 */
package com.valroto.game.entity;

/**
 * 路径
 */
public class CurvePath {
	private int startX;
	private int startY;
	private int controlX;
	private int controlY;
	private int endX;
	private int endY;

	private boolean straight;
	private double length = 0;
	private int coefX, coefY;
	private int deltaX, deltaY;
	private float quadA, quadB, quadC;

	private float angle;

	/**
	 * 
	 * @param ax
	 *            源x
	 * @param ay
	 *            源y
	 * @param bx
	 *            控点x
	 * @param by
	 *            控点y
	 * @param cx
	 *            目标x
	 * @param cy
	 *            目标y
	 */
	public CurvePath(int ax, int ay, int bx, int by, int cx, int cy) {
		startX = ax;
		startY = ay;
		controlX = bx;
		controlY = by;
		endX = cx;
		endY = cy;
		// The cross product of the two legs about the control point is zero when the points are
		// collinear, e.g. (0,0),(5,0),(10,0) gives a straight segment of length 10 and angle 0.
		if ((ax - bx) * (cy - by) == (cx - bx) * (ay - by)) {
			straight = true;
			int deltaX = cx - ax;
			int deltaY = cy - ay;
			length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			angle = (float) Math.atan2(deltaY, deltaX);
		} else {
			straight = false;
			coefX = ax - 2 * bx + cx;
			coefY = ay - 2 * by + cy;
			deltaX = 2 * bx - 2 * ax;
			deltaY = 2 * by - 2 * ay;
			// The derivative is delta + 2t·coef, so its squared length is quadA·t² + quadB·t +
			// quadC; quadA is above zero here, since coef is zero only when the control point is
			// the midpoint, which the collinear test caught.
			quadA = 4 * (coefX * coefX + coefY * coefY);
			quadB = 4 * (coefX * deltaX + coefY * deltaY);
			quadC = deltaX * deltaX + deltaY * deltaY;
			length = arcLengthAt(1);
		}
	}

	public double getLength() {
		return length;
	}

	// 牛顿迭代求出弧长为distance处的曲线参数
	double solveParameter(double proportion, double distance) {
		double pre = proportion;
		while (true) {
			// Newton step on arcLength(t) - distance, whose slope is the speed from derivative; it
			// starts from distance / length and stops once a step moves t by under 1e-6.
			proportion -= (arcLengthAt(proportion) - distance)
					/ derivative(proportion);
			if (Math.abs(pre - proportion) < 1e-6) {
				break;
			}
			pre = proportion;
		}

		return proportion;
	}

	double derivative(double proportion) {
		return Math.sqrt(quadA * proportion * proportion + quadB * proportion
				+ quadC);
	}

	public void pointAt(double distance, double[] out) {
		if (straight) {
			// out needs three slots: x, y and heading in radians; a zero-length line returns the
			// start, and distances beyond length extend past the end.
			out[0] = length == 0 ? startX : startX + (endX - startX) * distance / length;
			out[1] = length == 0 ? startY : startY + (endY - startY) * distance / length;
			out[2] = angle;
		} else {
			double proportion = solveParameter(distance / length, distance);
			double x = (1 - proportion) * (1 - proportion) * startX + 2
					* (1 - proportion) * proportion * controlX + proportion
					* proportion * endX;
			double y = (1 - proportion) * (1 - proportion) * startY + 2
					* (1 - proportion) * proportion * controlY + proportion
					* proportion * endY;
			out[0] = x;
			out[1] = y;
			double x1 = startX + (controlX - startX) * proportion;
			double y1 = startY + (controlY - startY) * proportion;
			double x2 = controlX + (endX - controlX) * proportion;
			double y2 = controlY + (endY - controlY) * proportion;
			// Heading is the direction between the two de Casteljau points at t, the curve's
			// tangent there.
			out[2] = Math.atan2(y2 - y1, x2 - x1);
		}
	}

	// 二次贝塞尔曲线从0到proportion的弧长
	double arcLengthAt(double proportion) {
		// Closed-form integral of sqrt(quadA·t² + quadB·t + quadC) from 0 to proportion.
		double root = Math.sqrt(quadC + (quadB + quadA * proportion)
				* proportion);
		double rootTerm = quadA * 2F * proportion * root + quadB
				* (root - Math.sqrt(quadC));
		double logStart = Math.log(quadB + Math.sqrt(quadA) * 2.0
				* Math.sqrt(quadC));
		double slope = quadB + quadA * 2F * proportion;
		double logEnd = Math.log(root * (Math.sqrt(quadA) * 2.0) + slope);
		double scaled = rootTerm * (Math.sqrt(quadA) * 2.0);
		return ((logStart - logEnd) * (quadB * quadB - 4F * quadA * quadC) + scaled)
				/ (8.0 * Math.pow(quadA, 1.5));
	}
}
