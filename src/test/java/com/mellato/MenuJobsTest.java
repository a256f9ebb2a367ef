/*
 * Drives the game as a player would, through GameHost, on a 480 by 800 portrait surface. Most
 * tests call start() and then move through windows with item(), back() and key presses. Each step
 * waits until the expected window index is active. Play is entered through intoPlay(), and private
 * methods are reached by reflection. The last test checks rules directly by calling doAction,
 * proceedControlSequence, loadConfig, getVisibility and getStringWidth on the loaded game.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.Sprite;
import com.mellato.core.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The menu jobs as a player reaches them: main menu, game start, pause and keys, options,
 * persistence, orientation; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest
{
	private GameHost host;

	@After
	public void end()
	{
		// finish joins the game thread, so no thread from one test runs into the next.
		if (host != null)
			host.finish();
	}

	private GameMain game()
	{
		return host.game();
	}

	/** First launch: English, the sound question answered, then the main menu. */
	private void start(boolean sound)
	{
		host = new GameHost(480, 800).launch();
		assertTrue(host.loaded());
		host.tapItem(0);
		to(1);
		// In the sound window, item 0 turns sound on and item 1 turns it off.
		host.tapItem(sound ? 0 : 1);
		to(2);
	}

	private void to(int window)
	{
		// Both the index and isActive must hold within 5 s; a failed assertion names the window
		// that was expected.
		assertTrue("window " + window, host.waitFor(() -> game().winRef.isActive && game().winRef.windowIndex == window, 5000));
	}

	private void item(int item, int window)
	{
		host.tapItem(item);
		to(window);
	}

	private void back(int window)
	{
		host.key(KeyEvent.KEYCODE_BACK);
		to(window);
	}

	/** Taps the pre-game window (8) until play runs. */
	private void intoPlay()
	{
		to(8);
		Window win = game().winRef;
		// The tap is inside the condition, so each poll taps the window centre again until loop
		// mode 4 runs with the window closed.
		assertTrue(host.waitFor(() -> {
			host.tap(win.winXPos + win.winWidthPx / 2, win.winYPos + win.winHeightPx / 2);
			return game().loopMode == 4 && !win.isActive;
		}, 10000));
		// Play state is read only after levelInterMode has reached 0.
		assertTrue(host.waitFor(() -> game().levelInterMode == 0, 10000));
	}

	private void focus(boolean on)
	{
		host.controller.windowFocusChanged(on);
		// Frames are awaited only when focus comes back; after a loss the caller does its own
		// waiting.
		if (on)
			host.frames(3);
	}

	private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception
	{
		// Searches only the runtime class's own declared methods, so an inherited private method
		// would not be found.
		Method method = target.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	@Test
	public void mainMenuLinesOpenTheirWindowsAndExitFinishesAfterTheAd()
	{
		start(true);
		// Main menu items 0, 1 and 2 open windows 0, 3 and 5. From window 5, items 1 and 5 open
		// windows 10 and 6. BACK returns to the window the step came from.
		item(0, 0);
		back(2);
		item(1, 3);
		back(2);
		item(2, 5);
		item(1, 10);
		assertEquals(76, game().windowPropSet[10][0]);
		back(5);
		item(5, 6);
		assertTrue(game().textItems[6].toString().endsWith("0.80.01"));
		back(5);
		back(2);
		item(3, 7);
		// The score list must hold each game type's name, textItems 30 to 32, followed on the next
		// line by 1000.
		String scores = game().textItems[17].toString();
		for (int type = 0; type < 3; type++)
			assertTrue(scores.contains(game().textItems[30 + type] + "\n1000"));
		back(2);
		host.tapItem(5);
		assertEquals(GameMain.MORE_GAMES_LINK, host.nextStartedActivity().getDataString());
		// with nothing to open the link, the main menu stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Action 16 runs directly while Robolectric's activity check is on, then the check is
		// turned off again; to(2) confirms the main menu survived.
		game().doAction(16, 0, 0, false);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		to(2);
		// Column 1 and column 2 of a touchButtonsData row are used as the tap point; row 2 starts
		// the rate link.
		int[] rate = game().touchButtonsData[2];
		host.tap(rate[1], rate[2]);
		assertEquals(GameMain.RATE_GAME_LINK, host.nextStartedActivity().getDataString());

		// BACK on the main menu opens window 4, and its item 0 opens window 27. The always-false
		// 5.5 s wait keeps the looper running before the right icon is tapped, which must finish
		// the activity.
		back(4);
		item(0, 27);
		host.waitFor(() -> false, 5500);
		host.tap(Window.iconRightX + 10, Window.iconY + 10);
		assertTrue(host.waitFor(host.activity::isFinishing, 5000));
	}

	@Test
	public void eachGameTypeReachesPlayThroughThePreGameWindowAtItsStartLevel()
	{
		start(true);
		game().adFreeCounter = 10;
		game().topUnlockedLevel[1] = 2;
		item(1, 3);
		item(3, 18);
		int[] arcade = host.itemPoint(1);
		int width = game().mainSprites[86].frameWidth;
		int left = game().winRef.innerWinXPos + ((game().winRef.innerWinWidth - lineWidth(2)) >> 1);
		// Half a sprite-86 width in from the line's right end raises the arcade start level to 1,
		// and textItems[21] shows it one-based as "2". The same distance from the left end lowers
		// it back to 0.
		host.tap(left + lineWidth(2) - width / 2, arcade[1]);
		assertTrue(host.waitFor(() -> game().startLevel[1] == 1, 3000));
		assertEquals("2", game().textItems[21].toString());
		host.tap(left + width / 2, arcade[1]);
		assertTrue(host.waitFor(() -> game().startLevel[1] == 0, 3000));
		// The level is raised again and left at 1, which is why currentLevel is checked as 1 for
		// type 1 in the loop below.
		host.tap(left + lineWidth(2) - width / 2, arcade[1]);
		back(3);
		back(2);

		for (int type = 0; type < 3; type++)
		{
			if (type == 0)
				item(0, 0);
			else
			{
				// Later types are reached from play: MENU opens the pause window 12, and its item
				// 1 opens the game-type window 0.
				host.key(KeyEvent.KEYCODE_MENU);
				to(12);
				item(1, 0);
			}
			host.tapItem(type);
			to(8);
			// The pre-game text must begin with the chosen type's name.
			assertTrue(game().textItems[10].toString().startsWith(game().textItems[30 + type].toString()));
			intoPlay();
			assertEquals(type, game().gameType);
			assertEquals(type == 1 ? 1 : 0, game().currentLevel);
		}
	}

	private int lineWidth(int line)
	{
		// Static field, so it is read with a null target.
		return ((int[][]) GameHost.read(Window.class, null, "lineStartIndexes"))[line][Window.LINE_DATA_WIDTH_IN_PIXELS_INDEX];
	}

	@Test
	public void menuKeyButtonBackAndFocusPauseAndResumePlayAndQuitReturnsToTheMenu()
	{
		start(true);
		game().adFreeCounter = 10;
		item(0, 0);
		host.tapItem(0);
		intoPlay();
		host.key(KeyEvent.KEYCODE_MENU);
		to(12);
		assertTrue(game().isPaused);
		host.tapItem(0);
		assertTrue(host.waitFor(() -> !game().winRef.isActive && !game().isPaused, 3000));
		// Row 0 of touchButtonsData is the on-screen menu button, which also opens window 12.
		int[] menu = game().touchButtonsData[0];
		host.tap(menu[1], menu[2]);
		to(12);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.waitFor(() -> !game().winRef.isActive, 3000));

		// Losing focus in play opens window 12, and play stays paused after focus returns.
		focus(false);
		to(12);
		focus(true);
		assertTrue(game().isPaused);
		// BACK from window 13 returns to running play, while in window 12 its item 0 in window 13
		// ends play at the main menu.
		item(2, 13);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.waitFor(() -> game().loopMode == 4 && !game().winRef.isActive, 3000));
		host.key(KeyEvent.KEYCODE_BACK);
		to(12);
		item(2, 13);
		item(0, 2);
		assertEquals(2, game().loopMode);
		assertTrue(host.waitFor(host::musicPlaying, 3000));
		// Music stops while the window has no focus and starts again when focus returns.
		focus(false);
		assertFalse(host.musicPlaying());
		focus(true);
		assertTrue(host.waitFor(host::musicPlaying, 3000));
	}

	@Test
	public void optionsSwitchSoundDifficultyControlsLanguageAndDataCollection()
	{
		start(true);
		item(1, 3);
		host.tapItem(0);
		// The first options line switches optionsData[0][0] to 0 and stops the music; a second tap
		// brings it back.
		assertTrue(host.waitFor(() -> game().optionsData[0][0] == 0 && !host.musicPlaying(), 3000));
		host.tapItem(0);
		assertTrue(host.waitFor(host::musicPlaying, 3000));
		host.tapItem(1);
		host.tapItem(2);
		assertTrue(host.waitFor(() -> game().optionsData[15][0] == 2 && game().optionsData[16][0] == 1, 3000));
		item(4, 25);
		item(2, 3);
		// Item 2 of window 25 makes languageItems[2] the text set in use.
		assertSame(game().languageItems[2], game().textItems);

		item(5, 28);
		host.drag(240, 600, 240, 200);
		assertTrue(game().winRef.curLineIndex > 0);
		Bitmap screen = host.shot();
		// After scrolling, the right soft icon must be drawn, so its pixel differs from the pixel
		// at the bar's left edge.
		assertNotEquals(screen.getPixel(5, Window.iconY + 10), screen.getPixel(Window.iconRightX + 10, Window.iconY + 10));
		host.tap(Window.iconRightX + 10, Window.iconY + 10);
		to(29);
		item(1, 3);
		// Item 1 of window 29 returns to options with optionsData[17] and hiddenLineData[12] both
		// set to 0.
		assertEquals(0, game().optionsData[17][0]);
		assertEquals(0, game().hiddenLineData[12]);

		back(2);
		game().adFreeCounter = 10;
		item(0, 0);
		host.tapItem(0);
		intoPlay();
		assertEquals(GameMain.DIFFICULTY_HARD, game().difficultyLevel);
		// With the control option at 1, one tap at the screen centre moves tripleTouchStage to 1.
		host.tap(240, 400);
		assertTrue(host.waitFor(() -> game().tripleTouchStage == 1, 3000));
	}

	@Test
	public void aRelaunchKeepsOptionsScoresLevelsLanguageAndContinuesTheGameInPlay()
	{
		start(false);
		item(1, 3);
		host.tapItem(1);
		host.tapItem(2);
		item(4, 25);
		item(3, 3);
		game().highScores[2] = 4321;
		game().topUnlockedLevel[0] = 3;
		back(2);
		game().adFreeCounter = 10;
		item(0, 0);
		host.tapItem(0);
		intoPlay();
		game().score = 777;
		// A snapshot of the field, compared after the relaunch.
		int[] stones = stones();

		host.finish();
		host.launch();
		assertTrue(host.loaded());
		to(2);
		assertEquals(0, game().optionsData[0][0]);
		assertEquals(2, game().optionsData[15][0]);
		assertEquals(1, game().optionsData[16][0]);
		assertSame(game().languageItems[3], game().textItems);
		assertEquals(4321, game().highScores[2]);
		assertEquals(3, game().topUnlockedLevel[0]);
		// With a game to continue, main menu item 0 opens window 11 instead of window 0, and item
		// 0 there resumes play with the saved score and field.
		item(0, 11);
		host.tapItem(0);
		intoPlay();
		assertEquals(777, game().score);
		assertEquals(Arrays.toString(stones), Arrays.toString(stones()));
	}

	private int[] stones()
	{
		int[] stones = new int[81];
		for (int i = 0; i < 81; i++)
			stones[i] = game().GameField[i / 9][i % 9][15];
		return stones;
	}

	@Test
	public void landscapeShowsTheWrongOrientationScreenAndPortraitTheGameAsItWas()
	{
		start(true);
		game().adFreeCounter = 10;
		item(0, 0);
		host.tapItem(0);
		intoPlay();
		host.waitFor(() -> false, 1500);
		// The always-false wait lets 1.5 s of play run before the reference frame is taken.
		Bitmap before = host.shot().copy(Bitmap.Config.ARGB_8888, false);
		host.surface(800, 480);
		host.frames(3);
		// On an 800 by 480 surface, canvasStatus is 2 and the bottom-right pixel is opaque red.
		// Back in portrait, status 0 and loop mode 4 return.
		assertEquals(2, GameMainCanvas.getInstance().canvasStatus);
		assertEquals(0xFFFF0000, host.shot().getPixel(790, 470));
		host.surface(480, 800);
		host.frames(5);
		assertEquals(0, GameMainCanvas.getInstance().canvasStatus);
		assertEquals(4, game().loopMode);
		Bitmap after = host.shot();
		// The rotation marker blinks; the stone rows above and below it stay as they were.
		for (int x = 0; x < 480; x++)
			for (int y : new int[] {190, 585, 740})
				assertEquals(before.getPixel(x, y), after.getPixel(x, y));
	}

	/** Action 23, option cycling, stored option clamping, hidden lines and the widest line's width, on the loaded game. */
	@Test
	public void startLevelBoundsOptionCyclingStoredOptionClampingHiddenLinesAndTheWidestLine() throws Exception
	{
		start(true);
		GameMain game = game();
		game.topUnlockedLevel[2] = 4;
		// The argument's high half is the step and its low half the game type. Step 2 from level 0
		// wraps to the top unlocked level, 4, shown one-based as "5". Step 1 past the top wraps to
		// 0.
		game.doAction(23, 2 << 16 | 2, 0, false);
		assertEquals(4, game.startLevel[2]);
		assertEquals("5", game.languageItems[1][22].toString());
		game.doAction(23, 1 << 16 | 2, 0, false);
		assertEquals(0, game.startLevel[2]);
		game.topUnlockedLevel[2] = 60;
		// With 60 unlocked, step 1 from 49 still wraps to 0.
		game.startLevel[2] = 49;
		game.doAction(23, 1 << 16 | 2, 0, false);
		assertEquals(0, game.startLevel[2]);

		item(1, 3);
		Window win = game.winRef;
		Class<?>[] types = {int.class, int.class, boolean.class};
		assertEquals(true, call(win, "proceedControlSequence", types, 4, 0, true));
		assertEquals(false, call(win, "proceedControlSequence", types, 0, 0, true));
		int[] steps = {Window.ACTION_DIRECTION_TO_LEFT, Window.ACTION_DIRECTION_TO_LEFT, Window.ACTION_DIRECTION_TO_LEFT, Window.ACTION_DIRECTION_TO_RIGHT};
		int[] difficulty = {0, 2, 1, 2};
		for (int i = 0; i < steps.length; i++)
		{
			// Difficulty wraps over 0 to 2: left gives 0, then 2, then 1, and right gives 2 again.
			call(win, "proceedControlSequence", types, 2, steps[i], false);
			assertEquals(difficulty[i], game.optionsData[15][0]);
		}
		call(win, "proceedControlSequence", types, 3, Window.ACTION_DIRECTION_TO_RIGHT, false);
		call(win, "proceedControlSequence", types, 3, Window.ACTION_DIRECTION_TO_RIGHT, false);
		// Two steps right bring optionsData[16] back to 0.
		assertEquals(0, game.optionsData[16][0]);

		SharedPreferences.Editor stored = host.activity.getPreferences(0).edit();
		// Out-of-range stored values are clamped on load: 9 becomes 2 and 5 becomes 1, while 1 is
		// kept. difficultyLevel is 0 right after loadConfig.
		stored.putInt("DEFAULTUSERoptionsData_15", 9).putInt("DEFAULTUSERoptionsData_16", 1).putInt("DEFAULTUSERoptionsData_17", 5).commit();
		game.funcRef.loadConfig(null);
		assertEquals(2, game.optionsData[15][0]);
		assertEquals(1, game.optionsData[16][0]);
		assertEquals(1, game.optionsData[17][0]);
		assertEquals(0, game.difficultyLevel);

		Class<?>[] visibility = {StringBuffer.class, int.class};
		String[] letters = {"V", "G", "H"};
		// Per letter, the line's visibility with hiddenLineData[8] at 0 and at 1: V is always
		// shown, G only at 1, H only at 0.
		boolean[][] shown = {{true, true}, {false, true}, {true, false}};
		for (int flag = 0; flag < 2; flag++)
		{
			game.hiddenLineData[8] = flag;
			for (int i = 0; i < 3; i++)
				assertEquals(shown[i][flag], call(win, "getVisibility", visibility, new StringBuffer("#A0010000" + letters[i] + "08"), 0));
		}

		Sprite font = game.winRasterFontSet[0];
		int longest = game.coreRef.getStringWidth(font, new StringBuffer("MENU"), Core.GET_MAX_STRING_WIDTH, false, 0);
		// With GET_MAX_STRING_WIDTH, a two-line text measures as its widest line, not as the sum
		// of both lines.
		assertEquals(longest, game.coreRef.getStringWidth(font, new StringBuffer("MENU\nMEN"), Core.GET_MAX_STRING_WIDTH, false, 0));
	}
}
