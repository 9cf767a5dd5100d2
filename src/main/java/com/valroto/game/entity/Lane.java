/*
 * Joins curve segments into one path and turns a bead index into a point on it. locate shifts the
 * index right by 6 to get a distance in path units and walks the segments, clamping to the end of
 * the last one. build also derives gap from the total length and the level.
 */
package com.valroto.game.entity;

import android.graphics.Point;

public class Lane {
  public int headPos;
  public int gap;
  private CurvePath[] segments;
  private double length;
  
  public Lane(Point[] points, int level) {
    this.build(points, level);
  }
  
  private void build(Point[] points, int level) {
    if (points.length < 3) {
      this.segments = new CurvePath[0];
    } else {
      // Neighbouring segments share an end point, so 7 points give 3 segments, and 8 points also
      // give 3, leaving the last point unused.
      this.segments = new CurvePath[(points.length - 1) / 2];

      for (int j = 0; j < this.segments.length; ++j) {
        Point point = points[2 * j];
        Point point2 = points[2 * j + 1];
        Point point3 = points[2 * j + 2];
        this.segments[j] = new CurvePath(point.x, point.y, point2.x, point2.y, point3.x, point3.y);
        this.length += this.segments[j].getLength();
      }

      // Capped at 5/6 of the length. Length 1000 at level 0 gives about 444, stored << 6.
      double gap = (Math.pow(this.length, 1.48) + level * 2.5) / 62.0;
      if (gap > this.length * 5.0 / 6.0) {
        gap = this.length * 5.0 / 6.0;
      }

      this.gap = (int)gap << 6;
    }

  }
  
  public double getLength() {
    return this.length;
  }
  
  public void locate(int index, double[] out) {
    double d = (double)(index >> 6);

    for (int j = 0; j < this.segments.length; ++j) {
      if (d < this.segments[j].getLength()) {
        this.segments[j].pointAt(d, out);
        return;
      }

      d -= this.segments[j].getLength();
    }

    this.segments[this.segments.length - 1].pointAt(this.segments[this.segments.length - 1].getLength(), out);
  }
}
