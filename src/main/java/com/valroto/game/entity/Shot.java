/*
 * Holds one fired ball of a color. step moves it by its velocity, and getPosX and getPosY truncate
 * its position to whole pixels. draw renders the first ball frame of its color, rotated and
 * optionally scaled about its centre. The outline is drawn only when no scale is set.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Shot {
  /**
   * One paint is shared by every shot.
   */
  private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private BallAssets assets;
  private float posX;
  private float posY;
  private float velX;
  private float velY;
  private int rotation;
  private int colorIndex;
  private Matrix matrix = new Matrix();
  private boolean scaled;
  private float scale;
  
  public Shot(BallAssets s, int colorIndex) {
    this.assets = s;
    this.colorIndex = colorIndex;
  }
  
  public void step() {
    this.posX += this.velX;
    this.posY += this.velY;
  }
  
  public void setRotation(float angle) {
    // The angle is truncated to whole degrees for postRotate.
    this.rotation = (int)angle;
  }
  
  public void setPosition(float x, float y) {
    this.posX = x;
    this.posY = y;
  }
  
  public void setColorIndex(int i) {
    this.colorIndex = i;
  }
  
  public void draw(Canvas canvas) {
    Bitmap bitmap = this.assets.ballFrames[this.colorIndex][0];
    float x = this.posX;
    float y = this.posY;
    float x1 = x - bitmap.getWidth() / 2.0F;
    float y1 = y - bitmap.getHeight() / 2.0F;
    // The top left is offset by half the bitmap so the ball's centre sits on the position, and
    // both rotation and scale pivot on that centre.
    this.matrix.setTranslate(x1, y1);
    this.matrix.postRotate(this.rotation, x, y);
    if (this.scaled) {
      this.matrix.postScale(this.scale, this.scale, x, y);
    } else {
      // Half-transparent black; the outline is drawn only while the shot is
      // unscaled.
      paint.setColor(0x88000000);
      paint.setStrokeWidth(1.5F);
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawCircle(x, y, bitmap.getWidth() / 2.0F, paint);
    }

    canvas.drawBitmap(bitmap, this.matrix, null);
  }
  
  public void setScaled(boolean flag) {
    this.scaled = flag;
  }
  
  public int getPosX() {
    return (int)this.posX;
  }
  
  /**
   * Setting a scale turns scaling on; setScaled(false) turns it off but keeps the stored factor.
   */
  public void setScale(float scale) {
    this.scaled = true;
    this.scale = scale;
  }
  
  public void setVelocity(float vx, float vy) {
    this.velX = vx;
    this.velY = vy;
  }
  
  public int getPosY() {
    return (int)this.posY;
  }
  
  public int getColorIndex() {
    return this.colorIndex;
  }
  
}
