/*
 * Shows a paged level picker. The constructor scales a 360-unit-wide layout to the view, scatters
 * random background circles and registers buttons: one for back, sixty for levels split into two
 * pages of thirty, and two for previous and next page. Levels past the unlocked count are read
 * from Prefs under whatever key Prefs.levelKey holds, and they show the lock icon with no label. A
 * page change enables only that page's level buttons, and tapping an unlocked level stores its
 * number in LevelScene.levelNumber before switching screens.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.valroto.game.base.BitmapFont;
import com.valroto.game.base.Button;
import com.valroto.game.base.GameUtils;
import com.valroto.game.base.GameView;
import com.valroto.game.base.Prefs;
import com.valroto.game.base.Screen;
import com.valroto.game.base.SoundManager;
import com.utu.iio.R;

public class LevelSelectScreen extends Screen {
	private Bitmap levelIcon;
	private Bitmap lockIcon;
	private int unlockedLevels;
	private int page;
	private Paint starPaint;
	/**
	 * Circles are stored in view pixels, not layout units, because draw paints them before the
	 * layout matrix is set.
	 */
	private int[] stars;
	private int topOffset = (int) (50 * GameUtils.scale);

	public LevelSelectScreen(GameView gameView) {
		super(gameView);
		active = true;
		layoutWidth = 360;
		// Layout units are derived from the view width: a 1080-pixel view gives scale 3, and a
		// 1920-pixel-high view then gives layoutHeight 640.
		scaleY = scale = viewWidth / (float) layoutWidth;
		layoutHeight = (int) Math.ceil(viewHeight / scale);
		transform = new Matrix();
		transform.setScale(scale, scaleY);
		starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		starPaint.setStyle(Paint.Style.FILL);
		starPaint.setColor(0x66457A32);
		// each star: x, y, radius
		stars = new int[GameUtils.randomRange(58, 90) * 3];
		for (int i = 0; i < stars.length; i += 3) {
			int r = GameUtils.randomRange(6, 64);
			// A centre may lie up to one radius outside the view, so edge circles are cut off.
			stars[i + 0] = GameUtils.randomRange(-r, viewWidth + r);
			stars[i + 1] = GameUtils.randomRange(-r, viewHeight + r);
			stars[i + 2] = r;
		}
		addTouchArea(new Button(999, GameUtils.loadBitmap("ui/back2.png"), null, 0x1C, 0, 0, layoutHeight - 48, null));

		levelIcon = GameUtils.loadBitmap("ui/level.png");
		lockIcon = GameUtils.loadBitmap("ui/lock.png");
		BitmapFont font = new BitmapFont("font/8.fnt");
		// At least three levels always count as unlocked. A stored value above 30 means page 1
		// holds an unlocked level, so the screen opens there.
		unlockedLevels = Math.max(Prefs.getInt(Prefs.levelKey, 1), 3);
		if (unlockedLevels > 30)
			page = 1;
		// dy splits the height below topOffset into four gaps for five rows. dx splits the width
		// left after the 25-unit margins and six icons into five gaps; a 40-unit icon gives
		// (360-50-240)/5 = 14.
		int dy = (layoutHeight - 160 - topOffset) / 4;
		int dx = (layoutWidth - 50 - 6 * levelIcon.getWidth()) / 5;
		// two pages of 30 levels, laid out in a 6-column grid
		for (int i = 0; i < 60; i++) {
			// x is the index within its page, so level 31 (i = 30) takes the same spot as level 1,
			// at column x % 6 and row x / 6.
			int x = i % 30;
			// The button id is the level number, 1 to 60, and locked ids are always above
			// unlockedLevels.
			Button b = new Button(i + 1, i < unlockedLevels ? levelIcon : lockIcon, i < unlockedLevels ? "" + (i + 1)
					: null, 20, Color.WHITE, 25 + (x % 6) * (levelIcon.getWidth() + dx), topOffset + 30 + (x / 6)
					* dy, font);
			addTouchArea(b);
			b.setEnabled(i >= page * 30 && i < page * 30 + 30);
		}

		Bitmap b1 = GameUtils.loadBitmap("ui/b1.png");
		addTouchArea(new Button(900, b1, null, 0x1C, 0, layoutWidth / 2 - 12 - b1.getWidth(), layoutHeight - 48, null));
		addTouchArea(new Button(901, GameUtils.loadBitmap("ui/b2.png"), null, 0x1C, 0, layoutWidth / 2 + 12, layoutHeight
				- 48, null));

		if (SoundManager.enabled) {
			SoundManager.playMusic(R.raw.s0);
		}
	}

	/**
	 * Uses the same page rule as the constructor, but on ids rather than indices: page 1 enables
	 * ids 31 to 60, and ids outside 1..60 are left alone.
	 */
	private void updatePageVisibility() {
		for (int i = 0; i < touchAreas.size(); i++) {
			Button b = touchAreas.get(i);
			int id = b.getButtonId();
			if (id > 0 && id <= 60) {
				b.setEnabled(id > page * 30 && id <= page * 30 + 30);
			}
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void onTouchDown(int x, int y, int id) {
		handleTouch(x, y, false);
	}

	@Override
	public void onTouchMove(int x, int y, int id, int historySize) {
		handleTouch(x, y, false);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(0xFF2A5D24);
		for (int i = 0; i < stars.length; i += 3) {
			canvas.drawCircle(stars[i], stars[i + 1], stars[i + 2], starPaint);
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The overlay runs from fully transparent at the centre to opaque green at half the view
		// height and mirrors beyond that, so the circles show mostly near the middle.
		p.setShader(new RadialGradient(viewWidth / 2, viewHeight / 2, viewHeight / 2, 0x23F303, 0xFF23F303,
				Shader.TileMode.MIRROR));
		canvas.drawRect(0, 0, viewWidth, viewHeight, p);
		// Anything drawn on the canvas after this point is in layout units.
		canvas.setMatrix(transform);
		canvas.setDrawFilter(GameUtils.drawFilter);
	}

	@Override
	public void onClick(int buttonId) {
		if (buttonId == 999) {
			goToScreen(1);
		} else if (buttonId == 900) {
			// Stepping back from page 0 resets page to 0 without a refresh, since visibility has
			// not changed.
			if (--page >= 0) {
				updatePageVisibility();
			} else {
				page = 0;
			}
		} else if (buttonId == 901) {
			if (++page <= 1) {
				updatePageVisibility();
			} else {
				page = 1;
			}
		} else if (buttonId <= unlockedLevels) {
			LevelScene.levelNumber = buttonId;
			goToScreen(2);
		}
	}

	@Override
	public void onTouchUp(int x, int y, int id) {
		handleTouch(x, y, true);
	}

	@Override
	public void pause() {
		SoundManager.pauseMusic();
	}

	@Override
	public void onBackPressed() {
		goToScreen(1);
	}

}
