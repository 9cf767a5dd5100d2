/*
 * Shows a floating score, with an optional label, in the font of the match color, clamped to stay
 * on screen. Each call to isExpired advances the animation: the text rises 1 px, its offset eases
 * from -6 to 0, and alpha climbs from 105 before fading.
 */
package com.valroto.game.entity;

import android.graphics.Canvas;

import com.valroto.game.base.BitmapFont;

public class ScorePopup {
  private BitmapFont font;
  private String text;
  private int y;
  private int value;
  public int age;
  private int yOffset;
  private int centerX;
  private int alpha;
  
  public ScorePopup(BallAssets s, int color, int x, int y, int value, String label) {
    this.yOffset = -6;
    this.alpha = 105;
    this.font = s.fonts[color];
    this.centerX = x;
    this.y = y;
    this.value = value;
    this.text = label;
    int width = this.font.getNumberWidth(value, 0, true);
    if (label != null) {
      width = Math.max(width, this.font.getTextWidth(label, 0));
    }

    // The clamp uses the wider of the number and the label, so neither runs off either edge.
    if (x < width / 2) {
      this.centerX = width / 2;
    } else if (x > LevelScene.screenWidth - width / 2) {
      this.centerX = LevelScene.screenWidth - width / 2;
    }

    if (y >= 72 && y > LevelScene.gameHeight - 24) {
      this.y = LevelScene.gameHeight - 24;
    }
  }
  
  public void draw(Canvas canvas) {
    int i = this.centerX - this.font.getNumberWidth(this.value, this.yOffset, true) / 2;
    this.font.drawNumberAlpha(canvas, this.value, i, this.y, this.yOffset, this.alpha);
    if (this.text != null) {
      i = this.centerX - this.font.getTextWidth(this.text, this.yOffset) / 2;
      this.font.drawTextAlpha(canvas, this.text, i, this.y + 36, this.yOffset, this.alpha);
    }

  }
  
  public boolean isExpired() {
    ++this.age;
    if (this.yOffset < 0) {
      ++this.yOffset;
    }

    if (this.age > 60 && this.alpha > 0) {
      this.alpha = this.alpha > 15 ? this.alpha - 15 : 0;
    } else if (this.alpha < 255) {
      this.alpha += 10;
    }

    --this.y;
    // age rises by two per call, so fading starts on the 31st call and this first returns true on
    // the 41st.
    return this.age++ > 80;
  }
}
