/*
 * Plays a combo sprite sheet of 7 side-by-side frames centred on a point, one frame per nextFrame
 * call.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * 动画对象
 */
public class FrameAnimation {
	private Bitmap sheet;
	private byte step;
	private Rect src, dst;

	/*
	 * 多帧动画帧数
	 */
	private static final byte steps = 7;

	public FrameAnimation(BallAssets assets, int x, int y, int index) {
		sheet = assets.comboFrames[index];
		src = new Rect(0, 0, sheet.getWidth() / steps, sheet.getHeight());
		dst = new Rect(src);
		dst.offsetTo(x - (src.width() / 2), y - (src.height() / 2));
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(sheet, src, dst, null);
	}

	public boolean nextFrame() {
		src.offsetTo(step * src.width(), 0);
		// Calls 1 to 7 select frames 0 to 6 and return false; the 8th call returns true.
		return step++ >= steps;
	}
}
