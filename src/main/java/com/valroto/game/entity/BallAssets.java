/*
 * Loads the shared images and fonts for balls: 5 groups of 15 frames, 5 combo sprite sheets, two
 * effect images and 8 bitmap fonts. load must run before a Ball draws or a FrameAnimation is
 * built, since both index these arrays directly.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

import com.valroto.game.base.BitmapFont;
import com.valroto.game.base.GameUtils;

/**
 * 游戏球的精灵属性类
 */
public class BallAssets {
	public static Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		// Configured once at class load as a yellow, blurred, round-capped 18-pixel stroke shared
		// by all users.
		BlurMaskFilter filter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		glowPaint.setMaskFilter(filter);
		glowPaint.setColor(0xffffff00);
		glowPaint.setStrokeWidth(18);
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public Bitmap[][] ballFrames;
	public Bitmap[] comboFrames;
	public Bitmap starImage;
	public Bitmap glowImage;
	public BitmapFont[] fonts = new BitmapFont[8];

	/**
	 * 加载每种球的各帧图像
	 */
	public void loadBallFrames() {
		ballFrames = new Bitmap[5][15];
		for (int i = 0; i < ballFrames.length; i++) {
			for (int j = 0; j < ballFrames[i].length; j++) {
				// Paths follow ball/b<group>/b<frame>.png; the inner length 15 is the count
				// Ball.advanceFrame wraps on.
				ballFrames[i][j] = GameUtils.loadBitmap("ball/b" + i + "/b" + j + ".png");
			}
		}
	}

	/**
	 * 加载五张序列帧图像
	 */
	public void loadComboFrames() {
		comboFrames = new Bitmap[5];
		for (int i = 0; i < comboFrames.length; i++) {
			comboFrames[i] = GameUtils.loadBitmap("ball/c/" + i + ".png");
		}
	}

	/**
	 * 加载图像和字体
	 */
	public void load() {
		starImage = GameUtils.loadBitmap("eff/s.png");
		glowImage = GameUtils.loadBitmap("eff/b.png");
		loadBallFrames();
		loadComboFrames();

		for (int i = 0; i < fonts.length; ++i) {
			fonts[i] = new BitmapFont("font/" + i + ".fnt");
		}
	}

}
