package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class SlideSprite {
	private Bitmap bitmap;
	private Rect src, dst;

	private byte steps;
	private byte step;

	private boolean loop;

	public SlideSprite(Bitmap bitmap, int x, int y, int frame, boolean loop) {
		this.bitmap = bitmap;
		this.loop = loop;
		// frame must be positive. The bitmap holds that many frames side by side.
		src = new Rect(0, 0, bitmap.getWidth() / frame, bitmap.getHeight());
		dst = new Rect(src);
		dst.offsetTo(x - (src.width() / 2), y - (src.height() / 2));
		steps = (byte) frame;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, src, dst, null);
	}

	/**
	 * Without loop, this returns true once step reaches the frame count. With loop, it then holds
	 * the last frame for two calls and moves back one frame per call until step reaches twice the
	 * count, ending on the first frame.
	 */
	public boolean advance() {
		if (step >= steps && !loop) {
			return true;
		}
		if (step >= steps * 2) {
			return true;
		}
		step++;
		if (step > steps + 1) {
			src.offset(-src.width(), 0);
		} else if (step < steps) {
			src.offset(src.width(), 0);
		}
		return false;
	}
}
