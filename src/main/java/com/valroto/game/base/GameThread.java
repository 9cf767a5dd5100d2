/*
 * Runs the game loop for a GameView. Each pass swaps in the screen requested through
 * view.nextScreen: 1 builds the menu, 2 a blank screen plus a ScreenLoader that builds the level,
 * and 3 the level select. It then drains queued touch events and updates and draws the current
 * screen on a locked canvas. Each frame is paced to at least 60 ms, and the loop stops once
 * running is cleared.
 */
package com.valroto.game.base;

import android.annotation.SuppressLint;
import android.graphics.Canvas;

import com.valroto.game.entity.LevelSelectScreen;
import com.valroto.game.entity.MenuScreen;

class GameThread extends Thread {
	final GameView view;
	/**
	 * Cleared by GameView.surfaceDestroyed, so the loop ends after its current pass.
	 */
	boolean running = true;

	GameThread(GameView _view) {
		view = _view;
	}

	@SuppressLint("WrongCall")
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		while (running) {
			if (view.nextScreen != 0) {
				if (view.currentScreen != null) {
					view.currentScreen.onLeave();
					view.currentScreen = null;
				}

				switch (view.nextScreen) {
				case 1:
					view.currentScreen = new MenuScreen(view);
					break;
				case 2:
					BlankScreen blankScreen = new BlankScreen(view);
					view.currentScreen = blankScreen;
					//在后台线程中加载关卡场景
					new ScreenLoader(this, blankScreen).start();
					break;
				case 3:
					view.currentScreen = new LevelSelectScreen(view);
					break;
				default:
					break;
				}
				// Cleared after the switch so that the same request is not handled again on the
				// next frame.
				view.nextScreen = 0;
			}

			while (true) {
				int[] evt;
				// Each event is removed under the lock and dispatched outside it, so the UI thread
				// can keep queueing while a handler runs.
				synchronized (view.pendingEvents) {
					if (view.pendingEvents.size() == 0) {
						break;
					} else {
						evt = view.pendingEvents.remove(0);
					}
				}
				view.dispatchEvent(evt[0], evt[1], evt[2], 0);
			}

			Canvas c = view.holder.lockCanvas(null);
			if (null != c) {
				// The back key is handled here on the game thread rather than in onKeyUp, so
				// screen callbacks never run on two threads.
				if (view.backPressed) {
					view.backPressed = false;
					//检查和当前的屏幕生命周期有关
					view.currentScreen.onBackPressed();
				}
				//检查当前屏幕互动元素存活周期
				view.currentScreen.update();
				//绘制当前屏幕的所有图形
				view.currentScreen.draw(c);

				view.currentScreen.drawTouchAreas(c);
				view.holder.unlockCanvasAndPost(c);
			}
			//计算花费的时间
			int timeDiff = (int)(System.currentTimeMillis() - startTime);
			// For example, a frame that took 25 ms sleeps 35 ms, and one that took over 60 ms goes
			// straight on.
			if(timeDiff < 60){
				//每帧至少间隔60毫秒
				try {
					Thread.sleep(60 - timeDiff);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			startTime = System.currentTimeMillis();
		}
	}

}
