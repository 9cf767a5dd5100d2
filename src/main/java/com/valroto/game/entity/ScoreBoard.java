/*
 * Tracks score, a bonus bar measured against a level target, and combos of matches, and draws them
 * together with floating popups. registerMatch stamps lastHitTick for each popped run, and update
 * advances tick by one per call, sets comboActive and drops expired popups. draw reads that shared
 * state. savedScore is loaded from preferences, grows with every point, is written back only by
 * save, and is left untouched by reset.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.valroto.game.base.GameUtils;
import com.valroto.game.base.Prefs;
import com.valroto.game.base.SoundManager;

import java.util.ArrayList;
import java.util.List;

public class ScoreBoard {
  private BallAssets assets;
  private List<ScorePopup> popups;
  private String label;
  private int tick;
  private int lastHitTick;
  private int lastColor;
  private int comboCount;
  private boolean comboActive;
  private Rect powerClip;
  private Rect savedClip;
  private int comboWindow;
  public int score;
  public int bonus;
  public int targetScore;
  public int bestCombo;
  public int bestChain;
  private int savedScore;
  private Bitmap scoreFrame;
  private Bitmap scoreFill;
  private Bitmap powerFrame;
  private Bitmap powerFill;
  
  public ScoreBoard(BallAssets s) {
    this.popups = new ArrayList<>();
    // -9999 keeps tick - lastHitTick far outside the window, so no combo is active before the
    // first match.
    this.lastHitTick = -9999;
    this.lastColor = -9999;
    this.comboWindow = 52;
    this.scoreFrame = GameUtils.loadBitmap("ui/score.png");
    this.scoreFill = GameUtils.loadBitmap("ui/score1.png");
    this.powerFrame = GameUtils.loadBitmap("ui/power.png");
    this.powerFill = GameUtils.loadBitmap("ui/power1.png");
    this.savedClip = new Rect();
    this.assets = s;
    this.powerClip = new Rect(0, 0, this.powerFill.getWidth(), this.powerFill.getHeight() / 6);
    this.powerClip.offsetTo(LevelScene.screenWidth - this.powerFrame.getWidth() + 36, 11);
    this.savedScore = Prefs.getInt("score", 0);
  }
  
  public void save() {
    Prefs.putInt("score", this.savedScore);
  }
  
  public void setTarget(int level, int pathLength) {
    // pathLength uses integer division: level 10 and pathLength 120 give 125.9 + 10 + 60,
    // stored as 195.
    this.targetScore = (int)(Math.pow((double)level, 1.1) * 10.0 + (double)(pathLength / 12) + 60.0);
  }
  
  public void addScorePopup(int base, int x, int y) {
    this.score += base;
    this.savedScore += base;
    this.popups.add(new ScorePopup(this.assets, 7, x, y, base, null));
  }
  
  public void registerMatch(int color, int ballCount, int x, int y) {
    int bonusGain = 10;
    int points = ballCount * 10;

    label = null;
    
    // From a count of 1, three balls of the last color give bonus 10 + 2 + 3 = 15, label "bonus
    // x5" and 30 * 5 = 150 points, while another color gives "combo x2" and 60 points.
    if(comboActive){
      bonusGain += this.comboCount * 2;
      this.comboCount++;
      if (this.comboCount > this.bestCombo) {
        this.bestCombo = this.comboCount;
      }

      if (ballCount > this.bestChain) {
        this.bestChain = ballCount;
      }

      if (color == lastColor) {
        bonusGain += ballCount;
        label = "bonus x" + (this.comboCount + ballCount);
        points *= this.comboCount + ballCount;
      } else {
        label = "combo x" + this.comboCount;
        points *= this.comboCount;
      }
    } else {
      this.comboCount = 1;
    }

    this.bonus += bonusGain;
    if (this.comboCount == 1) {
      SoundManager.playSoundOnce(SoundManager.SOUND_DESTROYED_1);
    } else if (this.comboCount == 2) {
      SoundManager.playSoundOnce(SoundManager.SOUND_DESTROYED_2);
    } else if (this.comboCount == 3) {
      SoundManager.playSoundOnce(SoundManager.SOUND_DESTROYED_3);
    } else if (this.comboCount == 4) {
      SoundManager.playSoundOnce(SoundManager.SOUND_DESTROYED_4);
    } else {
      SoundManager.playSoundOnce(SoundManager.SOUND_DESTROYED_5);
    }

    this.lastColor = color;
    this.popups.add(new ScorePopup(this.assets, color, x, y, points, label));
    this.lastHitTick = this.tick;
    this.score += points;
    this.savedScore += points;
  }
  
  public void draw(Canvas canvas) {
    if (this.comboActive && this.comboCount > 1) {
      canvas.getClipBounds(this.savedClip);
      canvas.clipRect(this.powerClip, Region.Op.REPLACE);
      canvas.drawBitmap(this.powerFill, this.powerClip.left, this.powerClip.top - 50, null);
      // The bar narrows with ticks since the last match: a 104 px fill 26 ticks after a hit loses
      // 52 px, and the clip is widened back afterwards.
      int duration = this.powerFill.getWidth() * (tick - lastHitTick) / comboWindow;
     
      
      powerClip.set(powerClip.left, powerClip.top, powerClip.left + powerFill.getWidth() - duration, powerClip.bottom);
      canvas.clipRect(powerClip, Region.Op.REPLACE);
      powerClip.set(powerClip.left, powerClip.top, powerClip.left + powerFill.getWidth(), powerClip.bottom);
      
      canvas.drawBitmap(powerFill, powerClip.left, powerClip.top - lastColor * 10, null);
      
      canvas.clipRect(savedClip, Region.Op.REPLACE);
      canvas.drawBitmap(powerFrame, LevelScene.screenWidth - powerFrame.getWidth(), 0.0F, null);
    }

    int i = 0;
    for (i = 0; i < popups.size(); i++) {
    	popups.get(i).draw(canvas);
    }

    canvas.drawBitmap(this.scoreFrame, 0.0F, 0.0F, null);
    
    if (bonus < targetScore) {
      canvas.getClipBounds(this.savedClip);
      // The fill is cut to bonus / targetScore of its width.
      canvas.clipRect(0.0F, 0.0F, this.scoreFill.getWidth() * bonus / targetScore, scoreFill.getHeight(), Region.Op.REPLACE);
      
      canvas.drawBitmap(scoreFill, 0.0F, 0.0F, null);
      canvas.clipRect(this.savedClip, Region.Op.REPLACE);
    } else {
      canvas.drawBitmap(this.scoreFill, 0.0F, 0.0F, null);
    }

    // count the digits of the saved score
    i = this.savedScore;
    int count = 0;
    if (i == 0) {
      count = 1;
    }
    
    while (i > 0) {
      i /= 10;
      count++;
    }

    // 0 counts as one digit; 1234 starts 7 + 64 = 71 px left of the frame's right edge.
    this.assets.fonts[5].drawNumberCentered(canvas, this.savedScore, this.scoreFrame.getWidth() - 7 - 16 * count, 2, 16);
  }
  
  public void reset() {
    this.popups.clear();
    this.tick = 0;
    this.lastHitTick = -9999;
    this.lastColor = -9999;
    this.comboCount = 0;
    this.score = 0;
    this.bestCombo = 0;
    this.bestChain = 0;
    this.bonus = 0;
  }
  
  public void update() {
    this.tick++;
    // A combo stays active for 64 ticks after a match, longer than the 52 ticks the bar takes to
    // empty.
    this.comboActive = this.tick - this.lastHitTick < this.comboWindow + 12;

    for (int i = this.popups.size() - 1; i >= 0; --i) {
      if (this.popups.get(i).isExpired()) {
        this.popups.remove(i);
      }
    }

  }
}
