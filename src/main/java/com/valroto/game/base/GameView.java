/*
 * A SurfaceView that owns the game loop and feeds it input. Touches arrive on the UI thread and
 * are queued in pendingEvents under its lock; the back key only sets a flag. GameThread consumes
 * both on its own thread. surfaceCreated records a landscape size, loads preferences and sounds,
 * then starts the thread. surfaceDestroyed pauses the screen and joins the thread. nextScreen
 * starts at 1, so the first frame builds the menu.
 */
package com.valroto.game.base;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder holder;

	private GameThread gameThread; //游戏主线程
	Screen currentScreen; //当前屏幕
	/**
	 * 下一个跳转到的屏幕
	 */
	public int nextScreen = 1;

	public int screenHeight; //屏幕高
	public int screenWidth; //屏幕宽

	List<int[]> pendingEvents = new ArrayList<>();//未处理的触摸事件列表

	public GameView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setLongClickable(true);
		holder = getHolder();
		holder.addCallback(this);
	}

	public void pauseCurrent(){
		if(currentScreen != null){
			currentScreen.pause();
		}
	}

	public void dispatchEvent(int type, int x, int y, int button){
		// For an active screen, raw pixels are divided by its scale factors into screen
		// coordinates; for example, x 640 at scale 2 becomes 320.
		if(currentScreen.active){
			x = (int) (x / currentScreen.scale);
			y = (int) (y / currentScreen.scaleY);
		}

		switch (type) {
		case MotionEvent.ACTION_DOWN:
			currentScreen.onTouchDown(x, y, 0);
			break;
		case MotionEvent.ACTION_UP:
			currentScreen.onTouchUp(x, y, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			currentScreen.onTouchMove(x, y, 0, button);
			break;
		default:break;
		}
	}

	boolean backPressed;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			backPressed = true;
		}

		// Every key-up is reported as consumed.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int type = event.getAction();
		// Adding 0.5 before truncation rounds non-negative positions to the nearest pixel.
		int x = (int)(event.getX() + 0.5f);
		int y = (int)(event.getY() + 0.5f);
		synchronized(pendingEvents){
			pendingEvents.add(new int[]{type, x, y, 0});
		}

		return true;
	}

	public void setNextScreen(int nextScreen) {
		this.nextScreen = nextScreen;
	}

	public void surfaceCreated(SurfaceHolder arg0) {
		//确保宽度不小于高度
		int w = getWidth();
		int h = getHeight();
		// Swaps so that width is the longer side; for example, a 480x800 surface is stored as 800
		// wide and 480 high.
		if(w <= h){
			int t = h;
			h = w;
			w = t;
		}

		screenHeight = h;
		screenWidth = w;
		// Prefs.init must run before SoundManager is first touched, because SoundManager reads a
		// preference when its class loads.
		Prefs.init();

		SoundManager.loadSounds();

		gameThread = new GameThread(this);
		gameThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {

		pauseCurrent();

		gameThread.running = false;
		boolean retry = true;
		// Joins until it finishes without interruption, so the loop has stopped drawing before the
		// surface is released.
		while(retry){
			try {
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}

		gameThread = null;
	}
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}
}
