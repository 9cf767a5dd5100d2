/*
 * Loads twelve frame bitmaps for theme i from assets t<i>/f0.png through f11.png; any failed load
 * leaves a null entry.
 */
package com.valroto.game.base;

import android.graphics.Bitmap;

/**
 *菜单面板的主题图片
 *
 */
public class ThemeImages {
	/**
	 * 主题图片
	 */
	public Bitmap[] images = new Bitmap[12];

	public ThemeImages(int i) {
		for (int j = 0; j < images.length; j++) {
			images[j] = GameUtils.loadBitmap("t" + i + "/f" + j + ".png");
		}
	}
}
