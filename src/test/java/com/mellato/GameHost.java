package com.mellato;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.mellato.core.GameMainCanvas;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Runs the activity under Robolectric as a device would: a surface of the screen's size, window
 * focus, media that plays, touches to the game view and keys to the activity. Tests and the start
 * use it; finish() ends the game thread so none is left running.
 */
public class GameHost
{
	/** The score and ad server stand-in, reached as the JVM's HTTP proxy. */
	public static StubServer server;
	private static int serverPort;
	public final int width, height;
	public ActivityController<IncaJewels> controller;
	public IncaJewels activity;
	public HostSurfaceShadow.Holder holder;

	public GameHost(int width, int height)
	{
		this.width = width;
		this.height = height;
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-port-mdpi");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The game leaves some resources open; a device's user build reports each in one line, without its stack trace.
		dalvik.system.CloseGuard.setEnabled(false);
		try
		{
			if (server == null)
			{
				server = new StubServer();
				serverPort = server.start(0);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(serverPort));
	}

	/** Starts the activity (again, on the same preferences) and gives it its surface and focus. */
	public GameHost launch()
	{
		controller = Robolectric.buildActivity(IncaJewels.class).setup();
		activity = controller.get();
		idle();
		GameMainCanvas view = GameMainCanvas.getInstance();
		holder = ((HostSurfaceShadow) Shadow.extract(view)).holder;
		surface(width, height);
		controller.windowFocusChanged(true);
		return this;
	}

	/** The surface takes a new size, as on a rotation. */
	public void surface(int w, int h)
	{
		holder.setSize(w, h);
		GameMainCanvas.getInstance().layout(0, 0, w, h);
		for (SurfaceHolder.Callback callback : holder.callbacks)
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
		}
	}

	public GameMain game()
	{
		return GameMain.getInstance();
	}

	/** Runs the main looper and waits until the condition holds; false after the time is out. */
	public boolean waitFor(BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			idle();
			if (condition.getAsBoolean())
				return true;
			sleep(10);
		}
		return condition.getAsBoolean();
	}

	public void frames(int count)
	{
		int target = holder.framesPosted + count;
		waitFor(() -> holder.framesPosted >= target, 20000);
	}

	public void press(int x, int y, long ms)
	{
		// The pointer is held until the game has run frames on it, as a finger is on a slow device.
		long start = System.currentTimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		sleep(Math.max(0, ms - (System.currentTimeMillis() - start)));
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	public void tap(int x, int y)
	{
		press(x, y, 100);
	}

	public void drag(int x1, int y1, int x2, int y2)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++)
		{
			sleep(20);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(3);
	}

	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		GameMainCanvas.getInstance().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Taps the item-th line that holds an action in the open menu window, counted from the top
	 * line shown; rows are stepped as Window's touch test steps them.
	 */
	public void tapItem(int item)
	{
		// A window just opened is laid out by the frames that follow.
		frames(2);
		int[] point = itemPoint(item);
		tap(point[0], point[1]);
	}

	public int[] itemPoint(int item)
	{
		try
		{
			Window win = game().winRef;
			Sprite button = (Sprite) read(Window.class, win, "menuButton");
			Method selectable = Window.class.getDeclaredMethod("proceedControlSequence", int.class, int.class, boolean.class);
			selectable.setAccessible(true);
			int rowCentre = (button != null ? button.frameHeight : win.fontHeight) / 2;
			int y = win.innerWinYPos + (button != null ? (win.fontHeight - button.frameHeight) >> 1 : 0);
			for (int line = win.curLineIndex; line < win.winTotalHeightLines; line++)
			{
				boolean action = (Boolean) selectable.invoke(win, line, 0, true);
				if (action && item-- == 0)
					return new int[] { win.innerWinXPos + win.innerWinWidth / 2, y + rowCentre };
				y += win.fontHeight + (action ? win.interLineGap : 0);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no item " + item + " in window " + game().winRef.windowIndex);
	}

	/** Whether the music player (sound slot 0) is playing. */
	public boolean musicPlaying()
	{
		android.media.MediaPlayer music = ((android.media.MediaPlayer[]) read(game().soundRef.getClass(), game().soundRef, "players"))[0];
		return music != null && music.isPlaying();
	}

	/** The value of a private field of owner's (static when target is null). */
	static Object read(Class<?> owner, Object target, String name)
	{
		try
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Waits until loading is over and a window of the menus is open. */
	public boolean loaded()
	{
		return waitFor(() -> game().loopMode == 2 && game().winRef != null && game().winRef.isActive, 60000);
	}

	public void key(int keyCode)
	{
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(3);
	}

	public Bitmap shot()
	{
		return holder.shot();
	}

	/** The activities the game started since the last call, oldest first. */
	public Intent nextStartedActivity()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Destroys the activity and joins the game thread. */
	public void finish()
	{
		Thread thread = activity.gameMainThread;
		GameMain game = game();
		controller.pause().stop().destroy();
		if (thread != null)
		{
			waitFor(() -> !thread.isAlive() || !game.stillWorkFlag, 5000);
			game.stillWorkFlag = false;
			try { thread.join(5000); } catch (InterruptedException e) {}
		}
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}

	/** Taps the open window's soft key icon on the right or the left bottom corner. */
	public void tapIcon(boolean right)
	{
		Sprite icon = (Sprite) read(Window.class, game().winRef, "controlIcons");
		tap((right ? Window.iconRightX : Window.iconLeftX) + icon.frameWidth / 2, Window.iconY + icon.frameHeight / 2);
	}

	/** Taps the first line of the open window's text area (a dialogue's default action). */
	public void tapWindow()
	{
		Window win = game().winRef;
		tap(win.innerWinXPos + win.innerWinWidth / 2, win.innerWinYPos + win.fontHeight / 2);
	}
}
