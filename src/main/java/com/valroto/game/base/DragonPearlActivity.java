/*
 * Hosts the game in a full-screen window: a GameView fills a RelativeLayout, and a banner AdView
 * sits over its top edge. onCreate fills GameUtils.context and GameUtils.scale before setupLayout
 * builds the view. The game pauses on onPause and whenever the window loses focus.
 */
package com.valroto.game.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class DragonPearlActivity extends Activity {
 private GameView gameView;
 private AdView adView;

 @SuppressWarnings("deprecation")
 private void setupLayout() {
  RelativeLayout layout = new RelativeLayout(this);
  setContentView(layout);
  gameView = new GameView(this);
  layout.addView(gameView);

   // top-aligned banner ad
   adView = new AdView(this);
   adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
   adView.setAdSize(AdSize.BANNER);
   RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
   lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

   layout.addView(adView, lp);
   // The banner is added after the game view and brought to front so it stays drawn above it.
   adView.bringToFront();
   adView.loadAd(new AdRequest.Builder().build());
   adView.bringToFront();

  }

 private void pauseGame() {
  if (gameView != null) gameView.pauseCurrent();
 }

 @SuppressWarnings("deprecation")
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  GameUtils.context = this;
  GameUtils.scale = getResources().getDisplayMetrics().density;
  // Window features must be requested before setContentView, which runs later inside setupLayout.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  setupLayout();
 }

 public void onDestroy() {
  super.onDestroy();

 }

 public boolean onKeyDown(int keyCode, KeyEvent event) {
  // Back is consumed and does nothing; other keys return false without going through the default
  // Activity handling.
  if (keyCode == KeyEvent.KEYCODE_BACK) {
   return true;
  }
  return false;
 }

 protected void onPause() {
  super.onPause();
  pauseGame();
 }

 public void onWindowFocusChanged(boolean hasFocus) {
  super.onWindowFocusChanged(hasFocus);
  if (!hasFocus) pauseGame();
  Log.e("onWindowFocusChanged", "" + hasFocus);
 }

}
