/*
 * Draws one bitmap unscaled with its top-left corner at a fixed (x, y).
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageSprite {
	private Bitmap bitmap;
	private int x, y;

	public ImageSprite(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, null);
	}
}
