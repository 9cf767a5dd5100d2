/*
 * Builds a LevelScene on its own thread, then makes it the view's current screen in place of the
 * blank placeholder.
 */
package com.valroto.game.base;

import com.valroto.game.entity.LevelScene;

/**
 *在后台线程中创建关卡场景，完成后设置为当前屏幕
 *
 */
class ScreenLoader extends Thread {

	final GameThread thread;
	private final BlankScreen screen;

	ScreenLoader(GameThread _thread, BlankScreen screen) {
		thread = _thread;
		this.screen = screen;
	}

	@Override
	public void run() {
		//创建关卡场景
		LevelScene scene = new LevelScene(thread.view, screen);
		thread.view.currentScreen = scene;
	}
}
