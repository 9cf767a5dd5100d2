/*
 * Holds one ball's position, angle, animation frame and path state, and draws it centred on (x, y)
 * using its group's frames from BallAssets. setStage drives a shrink-and-fade sequence that draw
 * renders, while advanceFrame and rotate change its look step by step.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 游戏里球的实体类
 */
public class Ball {
	/**
	 * Shared by every ball; draw resets colour, style and matrix on each call before use.
	 */
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Matrix mx = new Matrix();

	private float x;
	private float y;
	private int group;
	private float angle;

	private int frame;
	private BallAssets assets;
	private int gap;
	private int direction;
	private double progress;

	private boolean active;
	// 是否被击中
	private boolean hit;

	private Ball parent;
	private int index;

	private boolean visible = true;
	private boolean shrinking;
	private float scale;

	/**
	 * 构造一个具体{@link BallAssets}属性的球的实体对象
	 * 
	 * @param assets
	 *            球实体属性对象
	 * @param group
	 *            球的分组数字
	 */
	public Ball(BallAssets assets, int group) {
		this.group = group;
		this.assets = assets;
	}

	public int getIndex() {
		return index;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public void setPose(double x, double y, double angle) {
		// Rounds half up to whole pixels for non-negative input, e.g. 3.6 becomes 4.
		this.x = (int) (x + 0.5);
		this.y = (int) (y + 0.5);
		// Converts radians to degrees minus 90, so a path angle of π/2 gives 0 degrees.
		this.angle = (float) (180 * angle / Math.PI - 90);
	}

	public void setX(float x) {
		this.x = x;
	}

	public void advanceFrame(int step) {
		if (step > 0) {
			frame = (frame + step) % assets.ballFrames[group].length;
		} else if (step < 0) {
			// Adding the frame count keeps the result non-negative for steps down to minus that
			// count: with 15 frames, frame 0 and step -1 give 14.
			frame = (frame + step + assets.ballFrames[group].length)
					% assets.ballFrames[group].length;
		}

	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw(Canvas canvas) {
		if (!visible) {
			return;
		}
		Bitmap bitmap = assets.ballFrames[group][frame];
		float fx = x;
		float fy = y;
		// Top-left corner that centres the bitmap on (x, y); the rotation is then applied about
		// that centre.
		float tx = fx - (float) bitmap.getWidth() / 2f;
		float ty = fy - (float) bitmap.getHeight() / 2f;
		// 球的外圈
		paint.setColor(0x88000000);
		paint.setStrokeWidth(1.5f);
		paint.setStyle(Paint.Style.STROKE);
		mx.setTranslate(tx, ty);
		mx.postRotate(angle, fx, fy);

		if (shrinking) {
			canvas.drawCircle(fx, fy,
					((float) bitmap.getWidth() / 2f) * scale, paint);
			mx.postScale(scale, scale, fx, fy);
			canvas.drawBitmap(bitmap, mx, null);
			// Fill alpha rises as the ball shrinks, e.g. scale 0.5 gives alpha 127, darkening the
			// shrunken image toward black.
			paint.setColor(((int) (255 - 255 * scale)) << 24);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(fx, fy, (float) bitmap.getWidth() * scale / 2f,
					paint);
		} else {
			canvas.drawCircle(fx, fy, (float) bitmap.getWidth() / 2f, paint);
			canvas.drawBitmap(bitmap, mx, null);
		}
	}

	public void setParent(Ball parent) {
		this.parent = parent;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getGap() {
		return gap;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public int getGroup() {
		return group;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}

	public void setDirection(int dir) {
		this.direction = dir;
	}

	public boolean isActive() {
		return active;
	}

	public float getX() {
		return x;
	}

	public void setStage(int stage) {
		// Stage below 0 or from 18 up hides the ball, 0 shows it at full size, and 1 to 17 shrink
		// it to (22 - stage) / 22, e.g. stage 11 gives 0.5.
		shrinking = stage > 0;
		visible = 0 <= stage && stage < 18;
		if (visible && shrinking) {
			scale = (22 - stage) / 22f;
		}
	}

	public float getY() {
		return y;
	}

	public int getDirection() {
		return direction;
	}

	public Ball getParent() {
		return parent;
	}

	public double getProgress() {
		return progress;
	}

	public boolean isHit() {
		return hit;
	}

	public void rotate() {
		// Direction 0 turns by +0.1 degree per call and any other value by -0.1.
		angle += direction == 0 ? 0.1f : -0.1f;
	}

	public void reset() {
		// Scale is left as is; draw ignores it until setStage turns shrinking on again.
		shrinking = false;
		visible = true;
	}
}
