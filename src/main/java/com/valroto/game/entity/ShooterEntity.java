/*
 * Runs the player's launcher: its place on a path of points, its aim, the loaded Shot and the
 * queued colour for the next shot, which is the colour shown in the flash square. Path type 0
 * keeps a fixed spot and aims toward touches. Type 1 slides the launcher along the segment from
 * the first point to the second and keeps one direction. press and nextPoint read the points array
 * that setPath stores. update advances moves and spins, and draw renders and steps the firing
 * animation.
 */
package com.valroto.game.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.valroto.game.base.GameUtils;

public class ShooterEntity {
 private byte[] colorWeights = {20, 20, 20, 20, 20};
 private float angle, aimX, aimY, dirX, dirY;
 private Bitmap shooterBitmap, eyeBitmap;
 private boolean showEyes, grabbed;
 private boolean moving, spinning;
 private static Matrix transformMatrix = new Matrix();
 /**
  * flashStep is 0 when idle and counts frames 1 to 3 of the firing animation in draw.
  */
 private byte flashStep, spinVelX, spinVelY;
 private boolean flash;
 private int pointIndex, colorIndex;
 private BallAssets assets;
 private int spinTimer;
 private Point[] points;
 private int posX, posY;
 private Shot ball;
 private int mode;
 private Paint paint = new Paint();


 public ShooterEntity(BallAssets assets) {
  this.assets = assets;
  shooterBitmap = GameUtils.loadBitmap("entity/shooter.png");
  eyeBitmap = GameUtils.loadBitmap("entity/eye.png");
  ball = new Shot(assets, GameUtils.randomInt(5));
  rollColorWeights();
 }

 /**
  * The bound is strict: dx 3 and dy 4 with maxDist 5 give 25 < 25, which is false. The axis checks
  * reject far points before squaring.
  */
 private boolean isNear(int x1, int y1, int x2, int y2, int maxDist) {
  int dx = x2 - x1;
  int dy = y2 - y1;
  return (dx > 0 ? dx : -dx) < maxDist && (dy > 0 ? dy : -dy) < maxDist && dx * dx + dy * dy < maxDist * maxDist;
 }

 private void aimAt(int x, int y) {
  int dx = x - posX;
  int dy = y - posY;
  if (mode == 0) {
   // This inverts setPath's conversion: a touch straight below (dx 0, dy 50) gives 90 - 90 = 0
   // degrees, and the direction vector becomes 0,32.
   angle = (float) (Math.atan2(dy, dx) * 180 / Math.PI) - 90;
   float dist = (float) Math.sqrt(dx * dx + dy * dy);
   dirX = dx * 32 / dist;
   dirY = dy * 32 / dist;
   aimX = posX + dirX;
   aimY = posY + dirY;
  } else {
   // move the shooter to the point of the path segment closest to the touch
   int x1 = points[0].x;
   int y1 = points[0].y;
   int x2 = points[1].x;
   int y2 = points[1].y;
   if (x1 == x2) {
    aimX = x1;
    aimY = y;
    if (y < (y1 < y2 ? y1 : y2)) aimY = y1 >= y2 ? y2 : y1; else if (y > (y1 > y2 ? y1 : y2)) aimY = y1 <= y2 ? y2 : y1;
   } else if (y1 == y2) {
    aimY = y2;
    aimX = x;
    if (x < (x1 < x2 ? x1 : x2)) aimX = x1 < x2 ? x1 : x2; else if (x > (x1 > x2 ? x1 : x2)) aimX = x1 <= x2 ? x2 : x1;
   } else {
    int vx = x2 - x1;
    int vy = y2 - y1;
    // Projects the touch onto the segment's line: from (0,0) to (10,10) with a touch at (10,0), t
    // = 100/200 = 0.5, giving (5,5). A result past either end is clamped to that endpoint.
    float t = -((x1 - x) * vx + (y1 - y) * vy) / (float) (vx * vx + vy * vy);
    aimX = x1 + vx * t;
    aimY = y1 + vy * t;
    if (aimX < (x1 < x2 ? x1 : x2)) {
     aimY = x1 >= x2 ? y2 : y1;
     aimX = x1 < x2 ? x1 : x2;
    } else if (aimX > (x1 > x2 ? x1 : x2)) {
     aimY = x1 <= x2 ? y2 : y1;
     aimX = x1 > x2 ? x1 : x2;
    } else if (aimY < (y1 < y2 ? y1 : y2)) {
     aimX = y1 >= y2 ? x2 : x1;
     aimY = y1 >= y2 ? y2 : y1;
    } else if (aimY > (y1 > y2 ? y1 : y2)) {
     aimX = y1 <= y2 ? x2 : x1;
     aimY = y1 <= y2 ? y2 : y1;
    }
   }
   posX = (int) aimX;
   posY = (int) aimY;
   aimX = posX + dirX;
   aimY = posY + dirY;
  }
  ball.setPosition(aimX, aimY);
  ball.setRotation(angle);
 }

 // weighted random colour: the picked colour's weight resets, the others grow
 private void rollColorWeights() {
  int max = 0;
  int i;
  for (i = 0; i < colorWeights.length; i++) max += colorWeights[i];
  max = GameUtils.randomInt(max);
  for (i = 0; i < colorWeights.length; i++) {
   // With all weights 20, a roll of 45 passes index 0 (25 left) and index 1 (5 left) and picks 2.
   // Index 2 resets to 20, and the others become 20*6/5 = 24; the cap of 80 keeps every value
   // within a byte.
   if (max < colorWeights[i]) {
    setColor(i);
    for (int j = 0; j < colorWeights.length; j++)
     if (j == i) colorWeights[j] = 20;
     else colorWeights[j] = (byte) Math.min(80, colorWeights[j] * 6 / 5);
    break;
   }
   max -= colorWeights[i];
  }
 }

 private void reloadBall() {
  ball = new Shot(assets, colorIndex);
  ball.setPosition(aimX, aimY);
  ball.setRotation(angle);
  rollColorWeights();
 }

 public Shot shoot(int x, int y) {
  if (moving || spinning) return null;
  boolean onAim = isNear(x, y, posX, posY, shooterBitmap.getWidth() / 2);
  // Releasing a grab on the launcher swaps the loaded ball's colour with the queued one instead of
  // firing.
  if (grabbed && onAim) {
   int prevColor = ball.getColorIndex();
   ball.setColorIndex(colorIndex);
   setColor(prevColor);
   return null;
  }
  Shot shot = ball;
  if (mode == 0) {
   if (onAim) return null;
   int x2 = shot.getPosX();
   int y2 = shot.getPosY();
   double dist = Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));
   // Speed 4 toward the touch from the ball's current spot; in type 1, a direction of length 32
   // divided by 8 gives the same speed of 4.
   shot.setVelocity((float) ((x - x2) * 4 / dist), (float) ((y - y2) * 4 / dist));
  } else shot.setVelocity(dirX / 8, dirY / 8);
  reloadBall();
  flashStep = 1;
  showEyes = true;
  return shot;
 }

 public void update() {
  if (moving) {
   int diffX = points[pointIndex].x - posX;
   int diffY = points[pointIndex].y - posY;
   int dist = diffX * diffX + diffY * diffY;
   // Within 38 pixels the launcher snaps onto the target point and shows the ball again; farther
   // away it moves 36 pixels per update toward that point.
   if (dist < 38 * 38) {
    flash = true;
    moving = false;
    posX = points[pointIndex].x;
    posY = points[pointIndex].y;
    aimX = posX + dirX;
    aimY = posY + dirY;
    ball.setPosition(aimX, aimY);
   } else {
    double len = Math.sqrt(dist);
    posX += diffX * 36 / len;
    posY += diffY * 36 / len;
   }
  } else if (spinning) {
   spinTimer++;
   // A spin lasts 25 updates, and draw adds 30 degrees of rotation per update; after that the ball
   // is shown again.
   if (spinTimer > 24) {
    spinning = false;
    flash = true;
   }
  }
 }

 public void setColor(int color) {
  colorIndex = color;
  switch (color) {
   case 0:
    paint.setColor(0xFFff0000);
    break;
   case 1:
    paint.setColor(0xFFffff00);
    break;
   case 2:
    paint.setColor(0xFF0000ff);
    break;
   case 3:
    paint.setColor(0xFF00ff00);
    break;
   case 4:
    paint.setColor(0xFFff00ff);
    break;
  }

 }

 public void draw(Canvas canvas) {
  float x = posX;
  float y = posY;
  if (flashStep != 0) {
   // Frames 1, 2 and 3 draw the ball at scale 0.4, 0.6 and 0.8, at 6/9, 7/9 and 8/9 of the way
   // from centre to aim point. Only frame 1 shifts the launcher back by 1/8 of the aim vector.
   ball.setScale((float) (flashStep * 0.2 + 0.2));
   ball.setPosition(x + (aimX - x) * (5 + flashStep) / 9, y + (aimY - y) * (5 + flashStep) / 9);
   flashStep++;
   if (flashStep == 2) {
    x += (x - aimX) / 8;
    y += (y - aimY) / 8;
   } else if (flashStep > 3) {
    flashStep = 0;
    showEyes = false;
    ball.setScaled(false);
    ball.setPosition(aimX, aimY);
   }
  }
  float mx, my, degrees;
  if (flash) {
   // A 16-pixel square in the queued colour, 3/5 of the aim offset behind the centre.
   mx = x - dirX * 3 / 5;
   my = y - dirY * 3 / 5;
   canvas.drawRect(mx - 8, my - 8, mx + 8, my + 8, paint);
  }
  degrees = angle;
  if (spinning) degrees += spinTimer * 30;
  // Centres the bitmap on x,y and then rotates about that centre; the eye offsets go through the
  // same rotation, so they turn with the body.
  transformMatrix.setTranslate(x - shooterBitmap.getWidth() / 2, y - shooterBitmap.getHeight() / 2);
  transformMatrix.postRotate(degrees, x, y);
  canvas.drawBitmap(shooterBitmap, transformMatrix, null);
  if (showEyes) {
   transformMatrix.setTranslate(x - 24, y - 14);
   transformMatrix.postRotate(degrees, x, y);
   canvas.drawBitmap(eyeBitmap, transformMatrix, null);
   transformMatrix.setTranslate(x + 4, y - 14);
   transformMatrix.postRotate(degrees, x, y);
   canvas.drawBitmap(eyeBitmap, transformMatrix, null);
  }
  if (flash) ball.draw(canvas);
 }

 public void setFlash(boolean set) {
  if (set && moving) return;
  flash = set;
 }

 public void setPath(Point[] pth, int type) {
  double radians;
  points = pth;
  posX = pth[0].x;
  posY = pth[0].y;
  mode = type;
  switch (type) {
   case 1:
    radians = Math.atan2(pth[1].y - pth[0].y, pth[1].x - pth[0].x);
    // Takes the segment's direction in degrees and flips it by 180 depending on where both points
    // lie against fixed coordinates. Any other type keeps the previous angle.
    angle = ((int) (radians * 180 / Math.PI) + 360) % 360;
    if (pth[0].x > 180 && pth[1].x > 180) {
     if (angle > 180) angle -= 180;
    } else if (pth[0].x < 180 && pth[1].x < 180) {
     if (angle < 180) angle -= 180;
    } else if (pth[0].y < 290 && pth[1].y < 290) {
     if (angle > 90 && angle < 270) angle -= 180;
    } else if (angle < 90 || angle > 270) angle -= 180;
    break;
  }
  // Converts back to a 32-pixel direction vector: angle 0 gives 90 degrees in radians and a vector
  // of 0,32.
  radians = (angle * Math.PI / 180.0 + Math.PI / 2);
  dirX = (float) (Math.cos(radians) * 32);
  dirY = (float) (Math.sin(radians) * 32);
  aimX = posX + dirX;
  aimY = posY + dirY;
  ball.setPosition(aimX, aimY);
  ball.setRotation(angle);
 }

 public void nextPoint() {
  if (points.length > 1 && !moving) {
   pointIndex = (pointIndex + 1) % points.length;
   moving = true;
   flash = false;
  }
 }

 public void press(int x, int y) {
  grabbed = false;
  if (moving || spinning) return;
  // In type 0, touching another path point within half the launcher width starts a move there, and
  // touching the launcher grabs it. Any other touch aims, and in type 1 aiming slides the
  // launcher.
  if (mode == 0 && points.length > 1) {
   for (int i = 0; i < points.length; i++) {
    if (pointIndex != i && isNear(x, y, points[i].x, points[i].y, shooterBitmap.getWidth() / 2)) {
     pointIndex = i;
     moving = true;
     flash = false;
     return;
    }
   }
  }
  if (mode == 0 && isNear(x, y, posX, posY, shooterBitmap.getWidth() / 2)) grabbed = true; else aimAt(x, y);
 }

 public int getX() {
  return posX;
 }

 public void drag(int x, int y) {
  if (moving || spinning) return;
  // Near the launcher, drag is ignored in type 0 or while grabbed. Moving away ends a grab, so the
  // release fires instead of swapping.
  if (isNear(x, y, posX, posY, shooterBitmap.getWidth() / 2) && !(mode != 0 && !grabbed)) return;
  if (grabbed) grabbed = false;
  aimAt(x, y);
 }

 public int getY() {
  return posY;
 }

 public void startSpin() {
  if (spinning) return;
  spinning = true;
  flash = false;
  spinTimer = 0;
 }

 public void randomizeSpin() {
  flash = false;
  float fi = (float) (GameUtils.nextFloat() * Math.PI * 2);
  spinVelX = (byte) (Math.cos(fi) * 16);
  spinVelY = (byte) (Math.sin(fi) * 16);
 }

 public void drift() {
  // The comparison uses the old timer value, so movement starts once that value reaches 13. Each
  // such call moves by the velocity from randomizeSpin, at most 16 pixels per axis, and turns 60
  // degrees.
  if (spinTimer++ > 12) {
   posX += spinVelX;
   posY += spinVelY;
   angle += 60;
  }
 }
}
