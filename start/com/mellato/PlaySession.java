package com.mellato;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.mellato.core.Window;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The start: runs the game under Robolectric with the host helper and the server stand-in, and
 * takes commands one a line from a file or standard input, printing the game's state after each.
 * Settings: -Dsize=WxH (480x800), -Dstubs.playgames.account=NAME (unset: signed out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaySession
{
	public static void main(String[] args)
	{
		// The session runs in Robolectric's own class loader, so the file name goes by a property.
		if (args.length > 0 && !args[0].equals("-"))
			System.setProperty("commands", args[0]);
		Result result = JUnitCore.runClasses(PlaySession.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception
	{
		String[] size = System.getProperty("size", "480x800").split("x");
		GameHost host = new GameHost(Integer.parseInt(size[0]), Integer.parseInt(size[1])).launch();
		host.frames(5);
		System.out.println("> launch  " + state(host));
		String commandFile = System.getProperty("commands");
		BufferedReader in = new BufferedReader(commandFile != null ? new FileReader(commandFile) : new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] c = line.trim().split("\\s+");
			if (c[0].isEmpty() || c[0].startsWith("#"))
				continue;
			if (c[0].equals("quit"))
				break;
			switch (c[0])
			{
				case "tap": host.tap(i(c[1]), i(c[2])); break;
				case "press": host.press(i(c[1]), i(c[2]), i(c[3])); break;
				case "drag": host.drag(i(c[1]), i(c[2]), i(c[3]), i(c[4])); break;
				case "key": host.key(c[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU); break;
				case "wait": host.waitFor(() -> false, i(c[1])); break;
				case "surface": host.surface(i(c[1]), i(c[2])); host.frames(3); break;
				case "focus": host.controller.windowFocusChanged(c[1].equals("on")); host.frames(3); break;
				case "relaunch": host.finish(); host.launch(); host.frames(5); break;
				case "shot":
					try (OutputStream out = new FileOutputStream(c[1]))
					{
						host.shot().compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					break;
				default: System.out.println("? " + line); continue;
			}
			System.out.println("> " + line + "  " + state(host));
		}
		host.finish();
	}

	private static int i(String s)
	{
		return Integer.parseInt(s);
	}

	/** One line of the game's state and the activities started since the last line. */
	static String state(GameHost host)
	{
		GameMain game = host.game();
		Window win = game.winRef;
		StringBuilder s = new StringBuilder("mode=" + game.loopMode);
		s.append(win != null && win.isActive ? " window=" + win.windowIndex + " type=" + win.windowType : " window=-");
		s.append(" inter=" + game.levelInterMode + " gameType=" + game.gameType + " level=" + game.currentLevel
				+ " score=" + game.score + " lives=" + game.lives);
		if (host.activity.isFinishing())
			s.append(" finished");
		Intent intent;
		while ((intent = host.nextStartedActivity()) != null)
			s.append(" started=" + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
		return s.toString();
	}
}
