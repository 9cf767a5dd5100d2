/*
 * Static wrapper over the SharedPreferences file "record", for ints and booleans. init must run
 * first, because every getter and setter dereferences prefs; GameView.surfaceCreated calls it.
 */
package com.valroto.game.base;

import android.content.SharedPreferences;

/***
 * 应用程序部分包括选项，玩家进度等
 *
 */
public class Prefs {
	private static SharedPreferences prefs;

	public static String levelKey = "lv_e";
	
	public static int getInt(String key, int v) {

		return prefs.getInt(key, v);
	}

	public static void init() {
		prefs = GameUtils.context.getSharedPreferences("record", 0);
	}

	public static boolean getBoolean(String key, boolean v) {
		return prefs.getBoolean(key, v);
	}

	public static void putInt(String key,  int v) {		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, v);
		// commit writes to storage before returning.
		editor.commit();
	}

	public static void putBoolean(String key, boolean v) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, v);
		editor.commit();
	}
}
