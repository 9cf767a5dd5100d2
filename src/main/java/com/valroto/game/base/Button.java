/*
 * A rectangular image button with an optional centred text label. draw paints a highlight
 * rectangle under the image when its id equals the marked id passed in, then the image, then the
 * label. contains hit-tests a point against the image bounds.
 */
package com.valroto.game.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valroto.game.entity.BallAssets;

/**
 * 
 *按钮,在界面一个方形的图标
 *
 */
public class Button {

	private boolean enabled = true;
	private Bitmap image;
	private int buttonId;//按钮的id,标识按钮
	private String label;//按钮的标志

	private int x;
	private int y;
	
	private BitmapFont font;

	/**
	 * 构造函数，使用给定的标识、图片、文字、位置和字体生成按钮
	 *
	 * @param id 按钮标识
	 * @param img 按钮图片
	 */
	public Button(int id, Bitmap img, String lab, int row, int col, int x, int y, BitmapFont f) {

		buttonId = id;
		label = lab;
		this.x = x;
		this.y = y;
		font = f;
		setImage(img);

	}

	public int getButtonId() {
		return buttonId;
	}

	public void setButtonId(byte id) {
		buttonId = id;
	}

	public void setImage(Bitmap img) {
		image = img;
	}

	public void draw(Canvas g2, int currentMarkedId) {

		if (buttonId == currentMarkedId) {
			g2.drawRect(x, y, x + image.getWidth(), y + image.getHeight(), BallAssets.glowPaint);
		}
		g2.drawBitmap(image, x, y, null);
		if (label != null) {
			int w = font.getTextWidth(label, 0);
			int h = font.getCharHeight('0');
			// The label is centred on the image. For example, a 100-pixel-wide image with 40-pixel
			// text gives tx = x + 30.
			int tx = x + (image.getWidth() - w) / 2;
			int ty = y + (image.getHeight() - h) / 2;
			font.drawText(g2, label, tx, ty, 0);														
		}
	}	

	/**
	 * 设置按钮是否激活；
	 * @param b按钮激活为true
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}



	public boolean contains(float x0,float y0){
		// The left, top and right edges count as inside; the bottom edge does not.
		return x0 >= this.x 
		&& y0 >= this.y 
		&& x0 <= this.x + image.getWidth() 
		&& y0 < this.y + image.getHeight();
	}

	public boolean isEnabled() {
		return enabled;
	}
}
