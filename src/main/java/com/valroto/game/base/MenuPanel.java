/*
 * A framed panel drawn from a twelve-piece ThemeImages set, holding a title, wrapped description
 * lines, a vertical item list and an optional row of sub-items. layout rounds the frame to whole
 * tiles and centres it in the given box. draw and findItemAt walk the same order (title, lines,
 * items, sub-items) with the same offsets, so hit areas match the drawn text. selectAt, hoverAt
 * and clickAt all locate the item under a point; clickAt also reports its id to the Touchable
 * listener.
 */
package com.valroto.game.base;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.valroto.game.entity.BallAssets;

/**
 * 信息面板,包括菜单面板和其它信息显示面板
 *
 */
public class MenuPanel {

	private ThemeImages images;

	//标题,面板子菜单,标题字体和菜单字体
	private int tag; //标识
	private String title;//标题
	private BitmapFont titleFont;
	private BitmapFont itemFont;

	//菜单项数组
	private String[] itemLabels;
	/**
	 * itemIds[i] is the id reported for itemLabels[i], so the two arrays must have the same
	 * length.
	 */
	private int[] itemIds;

	//背景宽和高
	private int totalHeight;
	private int totalWidth;
	//左上角偏离,标题和正文之间的竖直方向上的偏离
	//手机屏幕坐标系
	private int originX;//绘画例程的实际绘画坐标位置，手机屏幕绝对坐标x
	private int originY;
	/**
	 * Vertical distance from the frame top to the first text row.
	 */
	private byte titleOffset = 74;//标题的偏离
	/**
	 * Extra gap added after the title, only when a title is set.
	 */
	private byte subtitleOffset = 48;//顶部标题和正文内容间的高度偏离
	private Touchable listener;

	/**
	 * Id of the item under the last touch, or -1 for none; draw underlines the matching item.
	 */
	private int selectedId;
	/**
	 * Number of edge tiles on each side of the centre piece, so the top edge holds twice this many
	 * tiles.
	 */
	private int tilesAcross; //横向图片平铺次数
	private int tilesDown;

	/**
	 * 底部水平排列的子菜单项，例如（回主-重开-下一关）
	 */
	private String[] subLabels;
	/**
	 * subIds[i] is reported for subLabels[i], so the two arrays must have the same length.
	 */
	private int[] subIds;

	private String[] lines;//说明文字的行，主要为任务描述

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Height of each description line; it also sets the underline offset for items.
	 */
	private byte lineSpacing = 30;
	/**
	 * Height of each item row, shared by drawing and hit-testing.
	 */
	private byte itemSpacing = 34;


	public MenuPanel(ThemeImages images, int x, int y, int width, int height,
			BitmapFont titleFont, BitmapFont itemFont, String title, String desc, int tag) {
		//设置字体和面板的标题
		this.images = images;
		this.titleFont = titleFont;
		this.itemFont = itemFont;
		this.title = title;
		this.tag = tag;

		// Must run before wrapping and the gradient, which both read totalWidth and originX.
		layout(x, y, width, height);

		if (desc != null) {
			lines = GameUtils.wrapText(desc, totalWidth - 60, itemFont, 0);
		}

		//设置渐变
		LinearGradient shader = new LinearGradient(originX, 0, originX + totalWidth / 2, 0,
				0xFF413410, 0xFF292008, Shader.TileMode.MIRROR);
		// The gradient spans half the frame width and mirrors, so the same colour ramp repeats
		// reversed across the right half.
		paint.setShader(shader);
	}

	/**
	 * 限定面板的可视区域大小
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private void layout(int x, int y, int width, int height) {
		// 计算绘画的宽
		int w = images.images[1].getWidth();
		// left is the width each side must fill with tiles after corners 0 and 4 and centre piece
		// 2, rounded up to whole tiles. For example, width 410, fixed pieces totalling 160 and
		// 20-pixel tiles give left 125, so tilesAcross is 7 and totalWidth is 440.
		int left = (width - images.images[0].getWidth() - images.images[2].getWidth() - images.images[4].getWidth()) / 2;
		tilesAcross = left / w;
		if (left % w != 0) {
			tilesAcross++;
		}
		w = images.images[0].getWidth() + images.images[2].getWidth() + images.images[4].getWidth() + tilesAcross * 2 * w;
		totalWidth = w;

		//计算绘画的高
		int h = images.images[5].getHeight();
		// Height left for the side tiles after the fixed pieces 0, 5 and 7, rounded up like the width.
		int rest = height - images.images[0].getHeight() - images.images[5].getHeight() - images.images[7].getHeight();
		tilesDown = rest / h;
		if (rest % h != 0) {
			tilesDown++;
		}
		// Only one column of side tiles is counted here, while the width counts tiles on both
		// sides.
		h = images.images[0].getHeight() + images.images[5].getHeight() + images.images[7].getHeight() + tilesDown * h;
		totalHeight = h;

		// Centres the frame in the requested box; when rounding made it larger, the origin moves
		// before x or y, for example originX = x - 15 for 440 in 410.
		originX = (width - totalWidth) / 2 + x;
		originY = (height - totalHeight) / 2 + y;

	}

	/**
	 * 获取指定的点对应的有效的选项选定的选项
	 * @param x
	 * @param y
	 */
	private void findItemAt(int x, int y) {
		// Rebuilds the same y positions that draw uses: title offset, title gap, description
		// lines, then one itemSpacing row per item.
		selectedId = -1;
		int a = originY + titleOffset;
		if (title != null) { a += subtitleOffset; }
		if (lines != null) { a += lineSpacing * lines.length;}		
		if (itemLabels != null) {
			for (int i = 0; i < itemLabels.length; i++) {
				//保证该行中有对可视区域内的菜单项的点击定位

				int tw = itemFont.getTextWidth(itemLabels[i], 0);

				int b = originX + (totalWidth - tw) / 2;
				// The hit box pads the text 5 pixels sideways and 3 pixels vertically around a row
				// that starts at a and is itemSpacing tall.
				if (x > b - 5 && x < b + tw + 5 && y > a - 3 && y < a+itemSpacing + 3) {
					selectedId = itemIds[i];
					return;
				}
				a +=  itemSpacing;
			}
		}
		if (subLabels != null) {
			// The sub-item row sits 8 pixels below the last item, matching draw.
			a += 8;
			int n = subLabels.length + 1;
			// Splits the width into length+1 slots and centres sub-item i on boundary i+1; two
			// sub-items in a width of 390 centre at 130 and 260.
			int w = totalWidth / n;
			for (int i = 0; i < subLabels.length; i++) {				
				int tw = titleFont.getTextWidth(subLabels[i], 0);
				int b = originX + (i + 1) * w - tw / 2;
				if (x > b - 5 && x < b + tw + 5 && y > a - 3 && y < a+itemSpacing + 3) {
					selectedId = subIds[i];
					return;
				}
			}
		}

	}

	/**
	 * 绘制菜单面板的框架和背景
	 * @param g2
	 */
	private void drawFrame(Canvas g2) {
		//画背景半透明背景, 避开四周边缘
		g2.drawRect(originX + 24, originY + 23, originX + totalWidth - 24, originY + totalHeight - 54, paint);
		//画四个边角

		g2.drawBitmap(images.images[0], originX, originY, null);
		// Top edge, left to right: corner 0, tilesAcross copies of piece 1, the raised centre
		// piece 2, tilesAcross copies of piece 3, then corner 4.
		int w = originX + images.images[0].getWidth();
		for (int i = 0; i < tilesAcross; i++) {
			g2.drawBitmap(images.images[1], w, originY, null);
			w += images.images[1].getWidth();
		}
		g2.drawBitmap(images.images[2], w, originY - 53, null);
		w += images.images[2].getWidth();
		for (int i = 0; i < tilesAcross; i++) {
			g2.drawBitmap(images.images[3], w, originY, null);
			w += images.images[1].getWidth();
		}
		g2.drawBitmap(images.images[4], w, originY, null);
		// Left side: piece 5 repeated tilesDown times below corner 0, then bottom-left corner 7.
		int h = originY + images.images[0].getHeight();
		for (int i = 0; i < tilesDown; i++) {
			g2.drawBitmap(images.images[5], originX, h, null);
			h += images.images[5].getHeight();
		}
		g2.drawBitmap(images.images[7], originX, h, null);
		// The bottom strip is aligned to the bottom of corner 7 by subtracting piece 8's height.
		h += images.images[7].getHeight() - images.images[8].getHeight();
		w = originX + images.images[7].getWidth();
		for (int i = 0; i < tilesAcross; i++) {
			g2.drawBitmap(images.images[8], w, h, null);
			w += images.images[8].getWidth();
		}
		g2.drawBitmap(images.images[9], w, h - 14, null);
		w += images.images[9].getWidth();
		for (int i = 0; i < tilesAcross; i++) {
			g2.drawBitmap(images.images[10], w, h, null);
			w += images.images[10].getWidth();
		}
		// Bottom-right corner 11 is aligned to the bottom of the strip.
		h = h +  images.images[8].getHeight() - images.images[11].getHeight();
		g2.drawBitmap(images.images[11], w, h, null);
		// Right column 6 is set flush with corner 11's right edge and starts below corner 4.
		w = w +  images.images[11].getWidth() - images.images[6].getWidth();
		h = originY + images.images[4].getHeight();
		for (int i = 0; i < tilesDown; i++) {
			g2.drawBitmap(images.images[6], w, h, null);
			h += images.images[6].getHeight();
		}
	}

	public int getTag(){
		return tag;
	}

	public void selectAt(int x, int y, int button) {
		findItemAt(x, y);
	}
	
	public void hoverAt(int x, int y, int button) {
		findItemAt(x, y);
	}

	public void clickAt(int x, int y, int button) {
		findItemAt(x, y);
		// Only an id found under the release point is reported, so the listener must be set before
		// any item can be clicked.
		if (selectedId >= 0) {
			listener.onClick(selectedId);
		}
		// Clearing after the click removes the underline, so a finished tap leaves nothing
		// highlighted.
		selectedId = -1;
	}

	public void draw(Canvas g2) {
		//绘制背景
		drawFrame(g2);
		//绘制标题
		int a = originY + titleOffset;//标题的位置
		if (title != null) {
			//计算titleFont文本的宽度
			int b = titleFont.getTextWidth(title, 0);//标题宽度
			int x = originX + (totalWidth - b) / 2;
			titleFont.drawText(g2, title, x, a, 0);
			a += subtitleOffset;
		}
		
		//绘制说明文字
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				int b = itemFont.getTextWidth(lines[i], 0);
				int x = originX + (totalWidth - b) / 2;
				itemFont.drawText(g2, lines[i], x, a, 0);
				a += lineSpacing;//每行的高度
			}
		}
		
		//绘制选项文字
		if (itemLabels != null) {
			for (int i = 0; i < itemLabels.length; i++) {
				int b = itemFont.getTextWidth(itemLabels[i], 0);
				int x = originX + (totalWidth - b) / 2;
				if (itemIds[i] == selectedId) {//绘制突出显示选项下的划线
					// The underline sits lineSpacing/2 - 3 pixels below the row's y, which is 12
					// with the default spacing.
					int h = a + lineSpacing / 2 - 3;
					g2.drawLine(x, h, x + b, h, BallAssets.glowPaint);					
				}
				itemFont.drawText(g2, itemLabels[i], x, a, 0);
				a += itemSpacing;
			}
		}
		//绘制水平排列的子项

		if (subLabels != null) {
			a += 8;
			int n = subLabels.length + 1;
			int w = totalWidth / n;//每个子项所占的宽度

			for (int i = 0; i < subLabels.length; i++) {
				int b = titleFont.getTextWidth(subLabels[i], 0);
				int x = originX + (i + 1) * w - b / 2;
				if (subIds[i] == selectedId) {//绘制突出显示选项下的划线
					int h = a + lineSpacing / 2 - 3;
					g2.drawLine(x, h, x + b + 3, h, BallAssets.glowPaint);					
				}
				titleFont.drawText(g2, subLabels[i], x, a, 0);
			}
		}
	}

	/**
	 * 设置触摸监听器
	 * @param listener
	 */
	public void setListener(Touchable listener) {
		this.listener = listener;
	}

	/**
	 * 设置说明文字行
	 * @param lines
	 */
	public void setLines(String[] lines) {
		// Replaces the description; draw and hit-testing both shift the items down by its line
		// count.
		this.lines = lines;
	}

	/**
	 * 设置选项的文本和索引
	 * @param labels
	 * @param ids
	 */
	public void setItems(String[] labels, int[] ids) {
		itemLabels = labels;
		itemIds = ids;
	}

	/**
	 * 判断指定的点是否位于面板区域内
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean contains(int x, int y) {
		// Strict comparisons leave the border pixels outside.
		return x > originX && y > originY && x < originX + totalWidth && y < originY + totalHeight;
	}

	/**
	 * 设置水平排列的子项
	 * @param labels
	 * @param ids
	 */
	public void setSubItems(String[] labels, int[] ids) {
		subLabels = labels;
		subIds = ids;
	}

	public void setItemLabel(int id, String label) {
		// Relabels the first item with a matching id in place; an unknown id changes nothing.
		// setItems must have been called first.
		for (int i = 0; i < itemLabels.length; i++) {
			if (id == itemIds[i]) {
				itemLabels[i] = label;
				break;
			}
		}
	}

}
