package com.valroto.game.base;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules under the dialogs and labels: text widths from the game's fonts, line wrapping, and
 * where MenuPanel answers clicks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAndPanelRulesTest {
	BitmapFont font; // font/5.fnt: space (glyph 0) 7, a 12, b 13, c 11, 0 13, 1 12, 2 12, + 14, - 9

	@Before
	public void setUp() {
		GameUtils.context = RuntimeEnvironment.getApplication();
		font = new BitmapFont("font/5.fnt");
	}

	@Test
	public void widthsAddTheGlyphsOfTheFontFile() {
		assertEquals(7, font.getTextWidth(" ", 0));
		assertEquals(7 + 12 + 13 + 3 * 2, font.getTextWidth(" ab", 2));
		assertEquals("a character not in the font takes no room", 25, font.getTextWidth("a#b", 0));
		assertEquals(13, font.getNumberWidth(0, 0, false));
		assertEquals(14 + 13, font.getNumberWidth(0, 0, true));
		assertEquals(9 + 3 + 12 + 13 + 13, font.getNumberWidth(-100, 3, true));
		// Digits of any number, zeros inside it included, are as wide as its text.
		for (int n : new int[] {7, 10, 2013, 99999, -40}) {
			assertEquals("" + n, font.getTextWidth("" + n, 0), font.getNumberWidth(n, 0, false));
			assertEquals("+" + n, font.getTextWidth(n < 0 ? "" + n : "+" + n, 0), font.getNumberWidth(n, 0, true));
		}
	}

	@Test
	public void scoreDigitsAreCentredWholeInTheirCells() {
		Bitmap blank = Bitmap.createBitmap(360, 600, Bitmap.Config.ARGB_8888);
		Bitmap text = blank.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap cells = blank.copy(Bitmap.Config.ARGB_8888, true);
		font.drawText(new Canvas(text), "0", 100, 100, 0);
		font.drawNumberCentered(new Canvas(cells), 0, 100, 100, 16);
		Rect glyph = diff(text, blank);
		Rect cell = diff(cells, blank);
		// "0" is 13 wide: 1 px in from the cell's left, at its own width.
		assertEquals(glyph.left + 1, cell.left);
		assertEquals(glyph.width(), cell.width());
	}

	@Test
	public void wrapBreaksBeforeTheWordThatOverflows() {
		// aaa 36, bbb 39, ccc 33, space 7: "aaa bbb" is 82 wide, "aaa bbb ccc" 122.
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, GameUtils.wrapText("aaa bbb ccc", 90, font, 0));
		assertArrayEquals(new String[] {"aaa bbb ccc"}, GameUtils.wrapText("aaa bbb ccc", 122, font, 0));
		// The word carried to a new line counts there: "bbb ccc" (79) is too wide for 70.
		assertArrayEquals(new String[] {"aaa", "bbb", "ccc"}, GameUtils.wrapText("aaa bbb ccc", 70, font, 0));
	}

	@Test
	public void frameFillsAHeightThatWholeTilesFit() {
		// Pieces 40, 32 and 40 high, then 32-high tiles: 304 leaves room for six whole tiles.
		MenuPanel p = new MenuPanel(new ThemeImages(1), 20, 100, 320, 304, font, font, null, null, 4);
		assertTrue(p.contains(180, 101));
		assertFalse(p.contains(180, 100));
		assertFalse(p.contains(180, 404));
	}

	MenuPanel panel;
	final List<Integer> clicked = new ArrayList<>();

	MenuPanel panel(String title, String[] lines) {
		panel = new MenuPanel(new ThemeImages(1), 20, 100, 320, 348, new BitmapFont("font/6.fnt"), font, title, null, 4);
		panel.setLines(lines);
		panel.setListener(clicked::add);
		return panel;
	}

	Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(360, 600, Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(b));
		return b;
	}

	/** The box around the pixels that differ. */
	static Rect diff(Bitmap with, Bitmap without) {
		Rect r = new Rect(360, 600, -1, -1);
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 360; x++) {
				if (with.getPixel(x, y) != without.getPixel(x, y)) {
					r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x), Math.max(r.bottom, y));
				}
			}
		}
		assertTrue("nothing drawn", r.right >= 0);
		return r;
	}

	void assertClicks(List<Integer> ids, int... xy) {
		clicked.clear();
		for (int i = 0; i < xy.length; i += 2) panel.clickAt(xy[i], xy[i + 1], 0);
		assertEquals("clicks at " + Arrays.toString(xy), ids, clicked);
	}

	/**
	 * Draws the pause menu's items, then a confirm dialog's sub items under its lines, and gives
	 * each item's id and where its text is drawn (the pixels that change when it is blanked).
	 */
	void eachLabel(BiConsumer<Integer, Rect> check) {
		String[] labels = {"RESUME", "MAIN MENU", "SOUND ON", "QUIT"};
		int[] ids = {100, 101, 102, 103};
		panel("level 7", null).setItems(labels.clone(), ids);
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			Bitmap with = draw();
			panel.setItemLabel(ids[i], "");
			Rect ink = diff(with, draw());
			panel.setItemLabel(ids[i], label);
			check.accept(ids[i], ink);
		}
		String[] subs = {"yes", "no"};
		int[] subIds = {9, 8};
		panel("main menu?", new String[] {"Are you sure?", "You will need to restart", "this level."}).setSubItems(subs, subIds);
		for (int i = 0; i < subs.length; i++) {
			String[] blanked = subs.clone();
			blanked[i] = "";
			Bitmap with = draw();
			panel.setSubItems(blanked, subIds);
			Rect ink = diff(with, draw());
			panel.setSubItems(subs, subIds);
			check.accept(subIds[i], ink);
		}
	}

	@Test
	public void panelAnswersClicksOnTheTextItDraws() {
		eachLabel((id, ink) -> {
			// The middle and both ends of the drawn text.
			assertClicks(Arrays.asList(id, id, id), ink.centerX(), ink.centerY(), ink.left, ink.centerY(), ink.right, ink.centerY());
			assertClicks(Arrays.asList(), ink.left - 12, ink.centerY(), ink.right + 12, ink.centerY());
		});
		// The title is no item, nor is the panel's corner.
		panel("level 7", null).setItems(new String[] {"QUIT"}, new int[] {103});
		Bitmap titled = draw();
		panel("", null).setItems(new String[] {"QUIT"}, new int[] {103});
		Rect title = diff(titled, draw());
		assertClicks(Arrays.asList(), title.centerX(), title.centerY(), title.left, title.bottom, 30, 100);
	}
}
