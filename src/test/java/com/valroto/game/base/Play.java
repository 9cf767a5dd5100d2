package com.valroto.game.base;

import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the game from a script of a player's steps, one a line (README, "Play"). Started by main,
 * never by surefire (the name matches none of its test patterns). When the game quits through
 * System.exit, the run ends with the game's status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Play {

	public static void main(String[] args) {
		// A system property, because Robolectric runs this class again in its own class loader.
		System.setProperty("play.script", args[0]);
		Result result = JUnitCore.runClasses(Play.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		GameHost host = new GameHost().surface();
		boolean[] done = new boolean[1];
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!done[0]) System.out.println("frame " + host.frames() + " " + host.screenName() + ": the game exited");
		}));
		host.waitFrames(1);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play.script")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			switch (w[0]) {
			case "tap": host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "down": host.touch(MotionEvent.ACTION_DOWN, Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "move": host.touch(MotionEvent.ACTION_MOVE, Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "up": host.touch(MotionEvent.ACTION_UP, Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "back": host.back(); break;
			case "pause": host.controller.pause(); break;
			case "resume": host.controller.resume(); break;
			case "wait": host.waitFrames(Integer.parseInt(w[1])); break;
			case "shot": host.png(new File("target/play/" + w[1] + ".png")); break;
			default: throw new IllegalArgumentException("unknown step: " + line);
			}
			System.out.println("frame " + host.frames() + " " + host.screenName() + ": " + line.trim());
		}
		done[0] = true;
		host.close();
	}
}
