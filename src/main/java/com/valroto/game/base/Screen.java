/*
 * Base for one game screen shown by a GameView: subclasses must implement draw and may override
 * the empty hooks for updates, touches, clicks, pausing and leaving. Buttons registered with
 * addTouchArea are hit-tested by handleTouch and drawn by drawTouchAreas. Both share pressedIndex,
 * so the touched button can draw highlighted. Screen changes are passed on to the view through
 * goToScreen.
 */
package com.valroto.game.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;

public abstract class Screen {
 protected GameView view;
 protected Context context;
 protected ArrayList<Button> touchAreas;
 protected int viewWidth, viewHeight;
 protected Resources resources;
 /**
  * Holds a button id, not a list position, or -1 when nothing is pressed.
  */
 private int pressedIndex = -1;
 protected boolean active;
 protected float scaleY;
 protected int layoutWidth;
 protected float scale;
 protected int layoutHeight;
 protected Matrix transform;

 public Screen(GameView view) {
  this.view = view;
  context = view.getContext();
  resources = view.getResources();
  viewWidth = view.screenHeight;
  viewHeight = view.screenWidth;
 }

 public void update() {
 }

 public final void goToScreen(int num) {
  view.setNextScreen(num);
 }

 public void onTouchDown(int x, int y, int pointerId) {
 }
 public void onTouchMove(int x, int y, int pointerId,int count) {

 }


 public abstract void draw(Canvas canvas);

 public void addTouchArea(Button area) {
  // Created on first use; while it is null, handleTouch and drawTouchAreas treat the screen as
  // having no buttons.
  if (touchAreas == null) touchAreas = new ArrayList<Button>();
  touchAreas.add(area);
 }

 /**
  * The first enabled area containing the point wins, in insertion order. With checkExec, onClick
  * runs with its id and the highlight clears; otherwise it only highlights. A miss clears the
  * highlight.
  */
 public boolean handleTouch(int x, int y, boolean checkExec) {
  if (touchAreas != null) {
   Button ta;
   for (int i = 0; i < touchAreas.size(); i++) {
    ta = touchAreas.get(i);
    if (ta.isEnabled() && ta.contains(x, y)) {
     pressedIndex = ta.getButtonId();
     if (checkExec) {
      onClick(ta.getButtonId());
      pressedIndex = -1;
     }
     return true;
    }
   }
  }
  pressedIndex = -1;
  return false;
 }

 public void onLeave() {
 }


 public void onClick(int id) {
 }


 public void onTouchUp(int x, int y, int pointerId) {
 }


 public void drawTouchAreas(Canvas canvas) {
  if (touchAreas == null) return;
  for (int i = 0; i < touchAreas.size(); i++) {
   // Disabled buttons are skipped; each drawn button receives pressedIndex to choose its own look.
   if (touchAreas.get(i).isEnabled())
    touchAreas.get(i).draw(canvas, pressedIndex);
  }
 }


 public void pause() {
 }


 public void onBackPressed() {
 }
}
