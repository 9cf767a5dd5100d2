/*
 * Draws a target at a fixed point: a shadow circle, an inner image that can rise inside a circular
 * clip, and an outer ring on top, both rotated by the target's angle. draw turns a height value
 * into a lift of up to 24 pixels and plays a sound once each time a lift starts.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import com.valroto.game.base.GameUtils;
import com.valroto.game.base.SoundManager;

/**
 * 目标对象类
 */
public class Target {
	private int x;
	private int y;
	private Bitmap outerImage;
	private Bitmap innerImage;
	private float angle;

	private Paint paint;
	private Matrix matrix = new Matrix();

	private Path clipPath;
	private boolean clipped;
	private Rect clipBounds = new Rect();

	/**
	 * 构造一个目标圆
	 * 
	 * @param center
	 *            目标中心位置
	 * @param angle
	 *            目标位置旋转角度
	 */
	public Target(Point center, double angle) {
		paint = new Paint();
		paint.setColor(0xaa000000);
		this.x = center.x;
		this.y = center.y;
		this.angle = (float) (180 * angle / Math.PI + 90);

		outerImage = GameUtils.loadBitmap("entity/dst0.png");
		innerImage = GameUtils.loadBitmap("entity/dst1.png");
		clipPath = new Path();
		// Clip circle is 10 pixels smaller in radius than the inner image, so the lifted image is
		// cut at its edge.
		clipPath.addCircle(x, y, innerImage.getWidth() / 2 - 10,
				Path.Direction.CW);
	}

	public int getX() {
		return x;
	}

	/**
	 * 绘制目标
	 * 
	 * @param canvas
	 *            画布
	 * @param height
	 *            用于计算跳起高度的值
	 */
	public void draw(Canvas canvas, int height) {
		int jump_height = 24;
		canvas.drawCircle(x, y, 30 - 4, paint);
		int diff = 0;
		if (height < 320) {
			// Height 200 gives diff 120, yoff 15 and a 15-pixel lift; height 100 gives yoff 27,
			// capped at 24; 320 or more gives none.
			diff = 320 - height;
		}
		int yoff = diff >> 3;
		if (yoff < 0) {
			jump_height = 0;
		} else if (yoff <= 24) {
			jump_height = yoff;
		}
		if (jump_height > 0) {
			if (!clipped) {
				// Plays the sound once per lift; the flag resets when the lift returns to zero.
				clipped = true;
				SoundManager.playSoundOnce(SoundManager.SOUND_UFO);
			}
			// Bounds are saved so the REPLACE below undoes the circle clip before the outer ring
			// is drawn.
			canvas.getClipBounds(clipBounds);
			canvas.clipPath(clipPath);
		} else {
			clipped = false;
		}

		// Lift is applied before rotating, so the image rises along the target's rotated axis.
		matrix.setTranslate(x - (innerImage.getWidth() / 2),
				y - (innerImage.getHeight() / 2) - jump_height);
		matrix.postRotate(angle, x, y);
		canvas.drawBitmap(innerImage, matrix, null);

		if (jump_height > 0) {
			canvas.clipRect(clipBounds, Region.Op.REPLACE);
		}

		matrix.setTranslate(x - (outerImage.getWidth() / 2),
				y - (outerImage.getHeight() / 2));
		matrix.postRotate(angle, x, y);
		canvas.drawBitmap(outerImage, matrix, null);
	}

	public int getY() {
		return y;
	}
}
