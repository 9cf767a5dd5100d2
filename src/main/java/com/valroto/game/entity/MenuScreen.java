/*
 * Runs the main menu with its own hit testing. The constructor packs rectangles into an int array,
 * and onTouchUp passes the id of the first rectangle holding the touch to onClick. Touching any
 * area with id 1 to 4 sets started, which makes draw slide in the difficulty panel and lets areas
 * 10 to 12 respond. Picking a difficulty sets LevelScene.difficulty and the Prefs key under which
 * LevelSelectScreen counts unlocked levels, then opens screen 3.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.valroto.game.base.GameUtils;
import com.valroto.game.base.GameView;
import com.valroto.game.base.Prefs;
import com.valroto.game.base.Screen;
import com.valroto.game.base.SoundManager;
import com.utu.iio.R;

public class MenuScreen extends Screen {

	protected int screenWidth = 360;
	protected int screenHeight;
	private Bitmap exitIcon;
	private Bitmap titleIcon;
	private Bitmap diffIcon;
	private Bitmap backgroundIcon;
	private int diffY;
	private int diffX;
	private int diffSlideX;
	private boolean started;
	private int animStep;
	// each entry: id, left, top, right, bottom
	private int[] buttonAreas;

	public MenuScreen(GameView gameView) {
		super(gameView);
		exitIcon = GameUtils.loadBitmap("ui/x.png");
		titleIcon = GameUtils.loadBitmap("ui/title.png");
		diffIcon = GameUtils.loadBitmap("ui/diff.png");
		Bitmap temp = GameUtils.loadBitmap("ui/main.png");
		// The background keeps its aspect ratio at view width, and draw aligns its bottom edge
		// with the bottom of the view.
		backgroundIcon = GameUtils.scaleBitmap(temp, viewWidth, temp.getHeight() * viewWidth / temp.getWidth());
		active = true;
		screenWidth = 360;
		scaleY = scale = viewWidth / (float) screenWidth;
		screenHeight = (int) Math.ceil(viewHeight / scale);
		transform = new Matrix();
		transform.setScale(scale, scaleY);
		diffX = screenWidth - diffIcon.getWidth() - 8;
		diffSlideX = screenWidth;
		diffY = screenHeight / 2 - diffIcon.getHeight() / 2 + 12;
		// There is room for six areas of five ints, so the first difficulty area added below makes
		// the array grow.
		buttonAreas = new int[30];
		addButton(1, 50, screenHeight - 202, 60, 70);
		addButton(2, 100, screenHeight - 192, 50, 72);
		addButton(3, 135, screenHeight - 180, 60, 75);
		addButton(4, 180, screenHeight - 160, 70, 75);
		addButton(5, 0, screenHeight - 49, 54, 49);
		addButton(6, screenWidth - 54, screenHeight - 49, 54, 49);

		if (SoundManager.enabled) {
			SoundManager.playMusic(R.raw.s0);
		}

		// The difficulty areas are 52 units high, 74 apart, and sit at the panel's resting x, not
		// at its sliding position.
		for (int i = 0; i < 3; i++) {
			addButton(10 + i, diffX, diffY + i * 74, diffIcon.getWidth(), 52);
		}
	}

	/**
	 * An id of 0 marks a free slot, so real ids must be nonzero. When no slot is free, index
	 * equals the current length and the array grows to five times that size: 30 ints become 150,
	 * the new area goes at index 30 and the next call finds index 35 free.
	 */
	protected void addButton(int id, int x, int y, int w, int h) {
		int index = buttonAreas.length;
		for (int i = 0; i < buttonAreas.length; i += 5) {
			if (buttonAreas[i] == 0) {
				index = i;
				break;
			}
		}
		if (index >= buttonAreas.length) {
			int[] a = buttonAreas;
			buttonAreas = new int[index * 5];
			System.arraycopy(a, 0, buttonAreas, 0, a.length);
		}
		buttonAreas[index] = id;
		buttonAreas[index + 1] = x;
		buttonAreas[index + 2] = y;
		buttonAreas[index + 3] = x + w;
		buttonAreas[index + 4] = y + h;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(backgroundIcon, 0, viewHeight - backgroundIcon.getHeight(), null);
		canvas.setMatrix(transform);
		canvas.setDrawFilter(GameUtils.drawFilter);
		if (started) {
			// slide the difficulty panel in with a short bounce
			if (animStep == 0) {
				diffSlideX -= 42;
				if (diffSlideX < diffX) {
					diffSlideX = diffX - 8;
					animStep++;
				}
			} else if (animStep == 1) {
				diffSlideX = diffX + 6;
				animStep++;
			} else if (animStep == 2) {
				diffSlideX = diffX - 4;
				animStep++;
			} else if (animStep == 3) {
				diffSlideX = diffX + 1;
				animStep++;
			} else {
				diffSlideX = diffX;
			}
			canvas.drawBitmap(diffIcon, diffSlideX, diffY, null);
		}
		// The shift binds looser than the subtraction, so this computes (screenWidth - width) / 2
		// and centres the title.
		canvas.drawBitmap(titleIcon, screenWidth - titleIcon.getWidth() >> 1, 124, null);

		if (!SoundManager.enabled) {
			// The icon is drawn over sound-toggle area 5 only while sound is off.
			canvas.drawBitmap(exitIcon, 24, screenHeight - 32, null);
		}

	}

	@Override
	public void onClick(int buttonId) {
		switch (buttonId) {
		case 5:
			SoundManager.toggleSound();
			break;
		case 6:
			SoundManager.releaseAll();
			System.exit(0);
			break;
		case 10:
		case 11:
		case 12:
			// Difficulty taps count only after started is set, which is also when draw shows the
			// panel.
			if (started) {
				// The difficulty value is 0, 1 or 2, and each one gets its own Prefs key.
				LevelScene.difficulty = buttonId - 10;
				if (buttonId == 10)
					Prefs.levelKey = "lv_e";
				else if (buttonId == 11)
					Prefs.levelKey = "lv_m";
				else
					Prefs.levelKey = "lv_h";
				goToScreen(3);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			started = true;
			break;
		}
	}

	@Override
	public void onTouchUp(int x, int y, int id) {
		Log.e("aaa", x + " , " + y);
		// Areas are tested in the order they were added and the first match wins, so where areas 1
		// to 4 overlap, the lower id gets the tap. Bounds are exclusive, so all-zero free slots
		// can never match.
		for (int i = 0; i < buttonAreas.length; i += 5) {
			if (x > buttonAreas[i + 1] && y > buttonAreas[i + 2] && x < buttonAreas[i + 3] && y < buttonAreas[i + 4]) {
				onClick(buttonAreas[i]);
				break;
			}
		}
	}

	@Override
	public void pause() {
		SoundManager.pauseMusic();
	}

	@Override
	public void onBackPressed() {
		SoundManager.releaseAll();
		System.exit(0);
	}

}
