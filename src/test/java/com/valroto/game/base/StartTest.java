package com.valroto.game.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.utu.iio.R;
import com.valroto.game.entity.MenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's start: the activity, given its surface, shows the main menu and keeps drawing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void startsOnTheMenu() {
		GameHost host = new GameHost().surface();
		try {
			host.waitFrames(3);
			assertTrue(host.screen() instanceof MenuScreen);
			int drawn = host.frames();
			host.waitFrames(2);
			assertTrue(host.frames() >= drawn + 2);
			Bitmap frame = host.frame();
			assertEquals(720, frame.getWidth());
			assertEquals(1280, frame.getHeight());
			assertNotEquals(Color.BLACK, frame.getPixel(360, 1270));

			// Full screen without a title; the game view fills it, under a banner along the top,
			// and has focus.
			assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
			assertTrue(host.activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
			ViewGroup layout = (ViewGroup) host.view.getParent();
			assertEquals(layout.getWidth(), host.view.getWidth());
			assertEquals(layout.getHeight(), host.view.getHeight());
			AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
			assertEquals(0, banner.getTop());
			assertEquals(100, banner.getHeight());
			assertTrue(host.view.hasFocus());

			// Prefs and SoundManager have started, and the menu music plays.
			assertTrue(Prefs.getBoolean("s", true));
			assertNotEquals(-1, SoundManager.playSound(SoundManager.SOUND_CHIME, 0));
			MediaPlayer music = host.players.get(host.players.size() - 1);
			assertEquals(R.raw.s0, shadowOf(music).getSourceResId());
			assertTrue(music.isPlaying());
		} finally {
			host.close();
		}
	}
}
