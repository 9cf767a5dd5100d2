/*
 * Static helpers shared by the game: one Random source, bitmap and stream loading from assets
 * through the static context, bitmap rescaling through a filtering canvas, and word wrapping for
 * BitmapFont text. context must be set before any asset loader, Prefs.init or SoundManager is
 * used, because each of them reads it. drawFilter turns on bitmap filtering so that stretched
 * images are smoothed.
 */
package com.valroto.game.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 *实用函数类
 *
 */
public class GameUtils {
	/**
	 * Must be non-null before loadBitmap, loadBitmapScaled, openAsset, Prefs.init or SoundManager
	 * class loading runs.
	 */
	public static Context context;
	
	private static Random random = new Random();

	public static float nextFloat() {
		return random.nextFloat();
	}

	public static int randomInt(int m) {
		return random.nextInt(m);
	}

	public static int randomRange(int min, int max){
		// Inclusive at both ends: randomRange(2, 5) draws nextInt(4), giving 0 to 3, then adds 2
		// to give 2 to 5.
		return random.nextInt(max - min + 1) + min;
	}

	public static float scale;

	/**
	 * 拉伸图片,返回拉伸到指定宽度和高度的新图片，并回收原图片
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// On success the source bitmap is recycled, so the caller must stop using it. On any
		// exception the method returns null.
		Bitmap newBitmap = null;
		try {
			newBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			canvas.setDrawFilter(drawFilter);
			Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect desRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(bitmap, srcRect, desRect, null);
			bitmap.recycle();
		} catch (Exception e) {			
			e.printStackTrace();
			newBitmap = null;
		}
		
		return newBitmap;
	}

	/***
	 * 从assets加载指定名称的图片，失败时返回null
	 * @param imageName
	 * @return
	 */
	public static Bitmap loadBitmap(String imageName) {
        // try-with-resources closes the asset stream. decodeStream itself returns null for data it
        // cannot decode.
        try (InputStream in = context.getAssets().open(imageName)) {
	    	return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }

	/**
	 * 拉伸并加载图片
	 * @param imageName
	 * @param xScale
	 * @param yScale
	 * @return
	 */
	public static Bitmap loadBitmapScaled(String imageName, float xScale, float yScale) {
		try (InputStream in = context.getAssets().open(imageName)) {
			Bitmap image = BitmapFactory.decodeStream(in);
			// Sizes round up: a 33-pixel side at scale 1.5 gives ceil(49.5) = 50.
			int width = (int)Math.ceil(image.getWidth() * xScale);
			int height = (int)Math.ceil(image.getHeight() * yScale);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);			
			Canvas canvas = new Canvas(bitmap);
			canvas.setDrawFilter(drawFilter);
			Rect srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
			Rect desRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(image, srcRect, desRect, null);
			image.recycle();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}


	/***
	 * 按给定宽度将文本以空格为界拆分成多行
	 * @param text
	 * @param width
	 * @param font
	 * @param cursor
	 * @return 拆分后的各行文字
	 */
	public static String[] wrapText(String text, int width, BitmapFont font,
			int cursor) {
		// wordWidth is the width of one space in the font; it is added after every word that fits.
		int wordWidth = font.getTextWidth(" ", cursor);
		String[] words = text.split(" ");
		List<String> lines = new ArrayList<>();
		int x = 0;

		int beginIndex = 0;
		for (int i = 0; i < words.length; i++) {
			int w = font.getTextWidth(words[i], cursor);
			x += w;
			// When word i overflows, words beginIndex..i-1 become a line and word i starts the
			// next, with x reset to its width plus a space. With width 100, three 40-pixel words
			// and a 10-pixel space, the first line holds two words and the third wraps.
			if (x > width) {
				StringBuffer sb = new StringBuffer();
				for (int j = beginIndex; j < i; j++) {
					if (j > beginIndex) {
						sb.append(' ');
					}
					sb.append(words[j]);
				}
				lines.add(sb.toString());
				x = w + wordWidth;
				beginIndex = i;
			} else {
				x += wordWidth;
			}
		}

		// split always returns at least one word, so this always adds the last line.
		if (beginIndex < words.length) {
			StringBuffer sb = new StringBuffer();
			for (int j = beginIndex; j < words.length; j++) {
				if (j > beginIndex) {
					sb.append(' ');
				}
				sb.append(words[j]);
			}
			lines.add(sb.toString());
		}

		return lines.toArray(new String[lines.size()]);
	}

	public static boolean isNear(double x0, double y0, double x1, double y1, int distance) {
		// Each axis is compared on its own, so the test area is a square of side 2*distance, and
		// its edges are excluded.
		return Math.abs(x0 - x1) < distance && Math.abs(y0 - y1) < distance;
	}

	public static DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	public static int[] pool = new int[5];

	public static int nextRandom(int m) {
		return random.nextInt(m);
	}

	public static Paint paint = new Paint();

	/**
	 * 打开一个“资产”
	 * @param fname
	 * @return
	 * @throws IOException
	 */
	public static InputStream openAsset(String fname) throws IOException{
		// The caller owns the returned stream and must close it.
		AssetManager am = GameUtils.context.getAssets();
		return am.open(fname);		
	}
}
