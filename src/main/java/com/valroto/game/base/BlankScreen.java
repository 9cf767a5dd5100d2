/*
 * Draws nothing each frame; it is the current screen while a level is being built.
 */
package com.valroto.game.base;

import android.graphics.Canvas;

/**
 * 关卡场景加载期间显示的空白页面
 *
 */
public class BlankScreen extends Screen{

	public BlankScreen(GameView gv) {
		super(gv);
	}

	@Override
	public void draw(Canvas g2){

	}

}
