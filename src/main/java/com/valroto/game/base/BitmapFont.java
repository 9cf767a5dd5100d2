/*
 * Loads a glyph atlas from one asset stream and measures or draws strings and integers by copying
 * rectangles out of that bitmap. Glyph i belongs to the charset character at position i, while a
 * space is never looked up and advances by glyph 0's width. getTextWidth uses the same advance as
 * drawText, so text can be measured before it is placed. The integer methods emit digits most
 * significant first. destRect and the static paint are reused by every call, so an alpha set by
 * either alpha method stays on that shared paint.
 */
package com.valroto.game.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.InputStream;

public class BitmapFont {
 private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
 private String charset;
 private Rect destRect = new Rect();
 private Rect[] glyphRects;
 private Bitmap atlas;

 public BitmapFont(String file) { 
  // Any exception is caught and printed, so the constructor returns normally with whatever fields
  // were read by then.
  try (InputStream is = GameUtils.openAsset(file)) {
   DataInputStream in = new DataInputStream(is);
   // Stream layout: one ignored byte, a modified-UTF charset string, a short glyph count, four
   // shorts per glyph, one ignored int, then encoded image data.
   in.readByte();
   charset = in.readUTF();
   short count = in.readShort();
   glyphRects = new Rect[count];
   for (int i = 0; i < count; i++) {
    int x = in.readShort();
    int y = in.readShort();
    int w = in.readShort();
    int h = in.readShort();
    glyphRects[i] = new Rect(x, y, x + w, y + h);
   }
   in.readInt();
   atlas = BitmapFactory.decodeStream(in);
  } catch (Exception ex) {
   ex.printStackTrace();
  }
 }

 public int getCharWidth(char c) {
  int i;
  if (c == ' ') return glyphRects[0].width();
  else {
   for (i = 0; i < charset.length(); i++) {
    if (c == charset.charAt(i)) return glyphRects[i].width();
   }
  }
  return 0;
 }
 /**
  * Only the sign is followed by metrics; digit widths are summed with no spacing between them.
  */
 public int getNumberWidth(int number,int metrics,boolean plus) {
  int width = 0;
  if (number >= 0) {
   if(plus) width = getCharWidth('+') + metrics;
  } else {
   number = -number;
   width = getCharWidth('-') + metrics;
  }
  // div grows to the first power of ten above number and then drops one place: 305 gives 1000,
  // then 100, so the loop reads 3, 0, 5. For 0 the while never runs and div ends at 0, but the
  // do-while still emits one '0'.
  int div = 1;
  while (div <= number) div *= 10;
  div /= 10;
  char char0 = '0';
  do {
   char char1 = (char) (char0 + (div != 0 ? (number / div) : 0));
   width += getCharWidth(char1);
   number = div > 0 ? (number % div) : 0;
   div /= 10;
  } while (div > 0);
  return width;
 }

 /**
  * Returns the x where the next character starts; a character outside the charset draws nothing
  * and leaves x unchanged.
  */
 public int drawChar(Canvas canvas, char c, int x, int y, Paint paint) {
  int i;
  if (c == ' ') {
   x += glyphRects[0].width();
  } else {
   i = charset.indexOf(c);
   if (i >= 0) {
    destRect.set(x, y, x + glyphRects[i].width(), y + glyphRects[i].height());
    canvas.drawBitmap(atlas, glyphRects[i], destRect, paint);
    x += glyphRects[i].width();
   }
  }
  return x;
 }

 /**
  * metrics is added after every known character and every space, the last one included, just as
  * drawText advances x.
  */
 public int getTextWidth(String text, int metrics) {
  int width = 0;
  int i;
  char c;
  for (i = 0; i < text.length(); i++) {
   c = text.charAt(i);
   if (c == ' ') {
    width += glyphRects[0].width() + metrics;
   } else {
    int t = charset.indexOf(c);
    if (t >= 0) {
     width += glyphRects[t].width() + metrics;
    }
   }
  }
  return width;
 }

 /**
  * The sign is dropped. Each digit is centered in a fixed cell of width pixels, and the cells sit
  * side by side: a 12-pixel glyph in a 20-pixel cell is drawn 4 pixels in.
  */
 public void drawNumberCentered(Canvas canvas, int number, int x, int y, int width) {
  if (number <= 0) number = -number;
  int div = 1;
  while (div <= number) div *= 10;
  div /= 10;
  char char0 = '0';
  int index;
  do {
   char char1 = (char) (char0 + (div != 0 ? (number / div) : 0));
   index = charset.indexOf(char1);
   if (index >= 0) {
    destRect.set(x + (width - glyphRects[index].width()) / 2, y, x + (width - glyphRects[index].width()) / 2 + glyphRects[index].width(), y + glyphRects[index].height());
    canvas.drawBitmap(atlas, glyphRects[index], destRect, null);
    x += width;
   }
   number = div > 0 ? (number % div) : 0;
   div /= 10;
  } while (div > 0);
 }

 public void drawNumberAlpha(Canvas canvas, int number, int x, int y, int metrics,int alpha) {
  paint.setAlpha(alpha);
  drawNumber(canvas,number,x,y,metrics,paint,true);
 }

 /**
  * x moves past the sign and then past each digit plus metrics; with useSign, zero also gets a
  * '+'.
  */
 public void drawNumber(Canvas canvas, int number, int x, int y, int metrics,Paint paint,boolean useSign) {
  if (number >= 0) {
   if(useSign) x = drawChar(canvas, '+', x, y, paint) + metrics;
  } else {
   number = -number;
   x = drawChar(canvas, '-', x, y, paint) + metrics;
  }
  int index;
  int div = 1;
  while (div <= number) div *= 10;
  div /= 10;
  char char0 = '0';
  do {
   char char1 = (char) (char0 + (div != 0 ? (number / div) : 0));
   index = charset.indexOf(char1);
   if (index >= 0) {
    destRect.set(x, y, x + glyphRects[index].width(), y + glyphRects[index].height());
    canvas.drawBitmap(atlas, glyphRects[index], destRect, paint);
    x += glyphRects[index].width()+metrics;
   }
   number = div > 0 ? (number % div) : 0;
   div /= 10;
  } while (div > 0);
 }

 public void drawText(Canvas canvas, String text, int x, int y, int metrics) 
 {
  drawText(canvas,text,x,y,metrics,null);
 }
 
 public void drawTextAlpha(Canvas canvas, String text, int x, int y, int metrics,int alpha) 
 {
  paint.setAlpha(alpha);
  drawText(canvas,text,x,y,metrics,paint);
 }
 
 public void drawText(Canvas canvas, String text, int x, int y, int metrics,Paint paint) 
 {
  char c;
  for (int i = 0; i < text.length(); i++) {
   c = text.charAt(i);
   if (c == ' ') {
    x += glyphRects[0].width() + metrics;
   } else {
    int t = charset.indexOf(c);
    if (t >= 0) {
     destRect.set(x, y, x + glyphRects[t].width(), y + glyphRects[t].height());
     canvas.drawBitmap(atlas, glyphRects[t], destRect,paint);
     x += glyphRects[t].width() + metrics;
    }
   }
  }
 } 


 /**
  * Space has no special case here, so it yields 0 unless space is itself in the charset.
  */
 public int getCharHeight(char c) {
  for (int i = 0; i < charset.length(); i++) {
   if (c == charset.charAt(i)) {
    return glyphRects[i].height();
   }
  }
  return 0;
 }
}
