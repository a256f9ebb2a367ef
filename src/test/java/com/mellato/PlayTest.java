package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.mellato.core.GameMainCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

/**
 * Play (job 4) on level fields set to a known pattern: colour (x - y / 2 + 3y) mod 7 gives no two
 * neighbours one colour, so only the stones a test sets make lines. Normal difficulty: scores
 * lose 10 %. The frame starts on (4,4), (5,4), (4,5); a swipe under it turns (5,4) into (4,4).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
	private GameHost host;
	private GameMain g;

	@After
	public void end()
	{
		if (host != null)
			host.finish();
	}

	@Test
	public void aTurnRemovesALineScoresAndRefillsByTapAndTripleTap()
	{
		play(0);
		int steps = g.currentStepValue;
		field();
		swipeLine(1, 0);
		assertTrue(host.waitFor(() -> g.score != 0, 5000));
		synchronized (GameMainCanvas.getInstance())
		{
			assertEquals(27, g.score);
			for (int x = 2; x <= 4; x++)
				assertTrue(g.GameField[4][x][5] != 2);
			assertEquals(18, g.localStonesToComplete[1]);
			assertEquals(steps - 1, g.currentStepValue);
		}
		assertTrue(host.waitFor(this::settled, 10000));

		g.optionsData[16][0] = 1;
		int score = g.score, quota = g.localStonesToComplete[1];
		field(2, 4, 1, 3, 4, 1, 4, 5, 1);
		tapCell(4, 4);
		tapCell(5, 4);
		tapCell(4, 5);
		assertTrue(host.waitFor(() -> g.score != score, 5000));
		assertEquals(score + 27, g.score);
		assertEquals(quota - 3, g.localStonesToComplete[1]);
	}

	@Test
	public void aMetQuotaLeadsToTheNextLevelAndLevel50ToTheFinalWindow()
	{
		play(0);
		lastLine();
		assertTrue(host.waitFor(() -> g.loopMode == 3, 30000));
		assertEquals(1, g.currentLevel);
		assertEquals(8, g.winRef.windowIndex);
		assertTrue(g.textItems[10].toString().contains("Level 2"));
		assertTrue(g.score > 1000);
		enterLevel();
		g.currentLevel = 49;
		lastLine();
		assertTrue(host.waitFor(() -> g.loopMode == 2 && g.winRef.windowIndex == 17, 30000));
	}

	@Test
	public void runningOutOfTimeEndsTheGameAndKeepsTheNewHighScore()
	{
		play(1);
		lastLine();
		assertTrue(host.waitFor(() -> g.loopMode == 3, 30000));
		enterLevel();
		int score = g.score;
		g.currentStepValue = 5;
		assertTrue(host.waitFor(() -> g.loopMode == 2 && g.winRef.windowIndex == 15, 30000));
		assertEquals(0, g.lives);
		assertEquals(score, g.highScores[1]);
		host.tapItem(1);
		assertTrue(host.waitFor(() -> g.winRef.windowIndex == 14, 3000));
		g.doAction(20, 0, 0, false);
		assertTrue(host.waitFor(() -> g.winRef.windowIndex == 7, 3000));
		assertTrue(g.textItems[g.windowPropSet[7][0]].toString().contains("Arcade\n" + score));
	}

	@Test
	public void aBombClearsItsRingAndTwoLinesOfAChargedColourCastItsSpell()
	{
		play(0);
		field(6, 7, 7);
		swipeLine(1, 4);
		assertTrue(host.waitFor(() -> g.score != 0, 5000));
		synchronized (GameMainCanvas.getInstance())
		{
			assertEquals(63, g.score);
			int[][] ring = { { 2, 3 }, { 3, 3 }, { 4, 4 }, { 3, 5 }, { 2, 5 }, { 2, 4 } };
			for (int[] cell : ring)
				assertTrue(g.GameField[cell[1]][cell[0]][5] != 2);
		}
		assertTrue(host.waitFor(this::settled, 10000));

		g.spellData[2][2] = 1;
		for (int line = 0; line < 2; line++)
		{
			assertEquals(7, g.GameField[7][6][15]);
			int score = g.score;
			field(6, 7, 7);
			swipeLine(2, 0);
			assertTrue(host.waitFor(() -> g.score != score, 5000));
			assertTrue(host.waitFor(this::settled, 10000));
		}
		assertEquals(0, g.spellData[2][2]);
		for (int[][] row : g.GameField)
			for (int[] cell : row)
				assertTrue(cell[15] != 7);
	}

	@Test
	public void rulesOfNeighboursQuotasScoreCombosAndChains() throws Exception
	{
		play(0);
		Method around = method("checkAround", int.class, int.class, int.class);
		Method levelMap = method("prepareLevelMap", boolean.class);
		synchronized (GameMainCanvas.getInstance())
		{
			// a diagonal of three through an odd, an even and an odd row, each way
			paint(3, 3, 0, 4, 4, 0, 4, 5, 0);
			assertEquals(6, around.invoke(g, 4, 4, 0));
			assertEquals(6, around.invoke(g, 4, 5, 0));
			paint(5, 3, 0, 5, 4, 0, 4, 5, 0);
			assertEquals(6, around.invoke(g, 5, 4, 0));
			assertEquals(6, around.invoke(g, 4, 5, 0));

			// {game type, difficulty, level, stones to collect, step budget}
			int[][] budgets = { { 0, 2, 0, 147, 98 }, { 0, 1, 0, 147, 89 }, { 0, 0, 0, 147, 80 }, { 0, 1, 20, 133, 83 },
					{ 1, 0, 0, 210, 2520 }, { 1, 2, 0, 210, 3920 }, { 2, 1, 0, 210, 3220 } };
			for (int[] b : budgets)
			{
				g.gameType = b[0];
				g.difficultyLevel = b[1];
				g.currentLevel = b[2];
				levelMap.invoke(g, false);
				assertEquals(Arrays.toString(b), b[3], g.stonesToComplete);
				assertEquals(Arrays.toString(b), b[4], g.baseStepValue);
			}
			g.gameType = 0;
			g.currentLevel = 0;
			levelMap.invoke(g, false);

			g.score = 0;
			for (int difficulty = 0; difficulty < 3; difficulty++)
			{
				g.difficultyLevel = difficulty;
				g.funcRef.addScore(1000);
			}
			assertEquals(1000 + 900 + 800, g.score);

			// two lines in one pass: 30 each and a combo of 2 x 1000, less 10 %
			g.difficultyLevel = 1;
			paint(1, 2, 0, 2, 2, 0, 3, 2, 0, 1, 6, 0, 2, 6, 0, 3, 6, 0);
			g.score = 0;
			g.rotateComplete = g.needCheck = true;
			g.inFall = false;
			method("inGame").invoke(g);
			assertEquals(27 + 27 + 1800, g.score);

			// a settled chain of three passes: 3 x 500, less 10 %
			g.score = 0;
			g.chainCounter = 3;
			g.inFall = false;
			method("proceedControls", boolean.class).invoke(g, false);
			assertEquals(1350, g.score);
			assertEquals(0, g.chainCounter);
		}
	}

	@Test
	public void rulesOfRandomCellsBonusesTimeSpellsTimersAndTheLevelCompleteSwing() throws Exception
	{
		play(0);
		synchronized (GameMainCanvas.getInstance())
		{
			// level 1 is random stones on columns 1 to 7: a chained one on (4,4), one with bonus 2 on (5,4)
			g.resArrayMapping[2][4 * 9 + 4] = 29;
			g.resArrayMapping[2][4 * 9 + 5] = 49;
			method("prepareLevelMap", boolean.class).invoke(g, false);
			assertEquals(256, g.GameField[4][4][5]);
			assertTrue(g.GameField[4][4][15] < 7);
			assertEquals(2, g.GameField[4][5][16]);

			// random bonus placement: (0,0) is outside for 50 tries, (1,1) a stone on the last
			Random random = g.coreRef.refRandom;
			g.coreRef.refRandom = new Random()
			{
				private int calls;

				@Override
				public int nextInt()
				{
					return calls++ < 100 ? 0 : 1;
				}
			};
			assertEquals(true, method("addBonus", int.class, int.class, int.class).invoke(g, -1, -1, 2));
			assertEquals(2, g.GameField[1][1][16]);
			g.coreRef.refRandom = random;

			// time runs out with spell 7 and a freeze ends with spell 8: the stored charges drop
			// with the spells'; the timers, 50 and 500 ms late, take the surplus off their next tick
			g.spellData[7][2] = g.optionsData[13][0] = 1;
			g.spellData[8][2] = g.optionsData[14][0] = 1;
			g.currentStepValue = 0;
			g.freezeCountdown = 1;
			long now = System.currentTimeMillis();
			put("mSecTimer", now - 150);
			put("secTimer", now - 1500);
			method("inGame").invoke(g);
			long after = System.currentTimeMillis();
			assertEquals("[0, 0, 0, 0]", Arrays.toString(new int[] { g.spellData[7][2], g.optionsData[13][0], g.spellData[8][2], g.optionsData[14][0] }));
			assertTrue((long) GameHost.read(GameMain.class, g, "mSecTimer") <= after - 50);
			assertTrue((long) GameHost.read(GameMain.class, g, "secTimer") <= after - 500);

			// level complete: the two horizontal directions swing opposite ways, and a 240 wide
			// screen keeps the swing's shape of a 320 wide one
			Method interLevel = method("proceedInterLevel");
			int[] stone = g.GameField[4][4];
			int[][] runs = { { 480, 4 }, { 480, 8 }, { 320, 5 }, { 240, 5 } };
			int[][] swing = new int[runs.length][];
			for (int r = 0; r < runs.length; r++)
			{
				g.deviceScreenWidth = runs[r][0];
				g.stonesAppearMode = runs[r][1];
				g.levelInterMode = 3;
				put("inGameModeCounter", 130);
				interLevel.invoke(g);
				swing[r] = new int[] { stone[6] - stone[0], stone[7] - stone[1] };
			}
			g.deviceScreenWidth = 480;
			assertTrue(swing[0][0] < 0);
			assertEquals(-swing[0][0], swing[1][0]);
			assertEquals(swing[2][0] * swing[3][1], swing[3][0] * swing[2][1]);
		}
	}

	/** Starts a game of the type from the first launch's menus. */
	private void play(int type)
	{
		host = new GameHost(480, 800).launch();
		assertTrue(host.loaded());
		g = host.game();
		host.tapItem(0);
		assertTrue(host.waitFor(() -> g.winRef.windowIndex == 1, 10000));
		host.tapItem(1);
		assertTrue(host.waitFor(() -> g.winRef.windowIndex == 2, 10000));
		host.tapItem(0);
		assertTrue(host.waitFor(() -> g.winRef.windowIndex == 0, 10000));
		host.tapItem(type);
		enterLevel();
	}

	/** Taps the pre-game window away (and BACK past the ad screen when it comes) until play rests. */
	private void enterLevel()
	{
		assertTrue(host.waitFor(() -> g.loopMode == 3 && g.levelLoadingStatus == 0, 10000));
		host.tap(240, 400);
		host.waitFor(() -> g.loopMode == 4 || g.winRef.isActive && g.winRef.windowIndex == 27, 10000);
		if (g.loopMode != 4)
			host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.waitFor(() -> g.loopMode == 4 && g.levelInterMode == 0 && settled(), 15000));
	}

	private boolean settled()
	{
		synchronized (GameMainCanvas.getInstance())
		{
			if (g.inFall || !g.rotateComplete)
				return false;
			for (int y = g.fieldTopEdge; y < g.fieldBottomEdge; y++)
				for (int x = g.fieldLeftEdge; x < g.fieldRightEdge; x++)
					if ((g.GameField[y][x][5] & ~(2 | 128 | 256)) != 0)
						return false;
			return true;
		}
	}

	/** The known pattern, then the given (x, y, colour) triples. */
	private void field(int... cells)
	{
		synchronized (GameMainCanvas.getInstance())
		{
			paint(cells);
		}
	}

	private void paint(int... cells)
	{
		for (int y = g.fieldTopEdge; y < g.fieldBottomEdge; y++)
			for (int x = g.fieldLeftEdge; x < g.fieldRightEdge; x++)
				set(x, y, Math.floorMod(x - y / 2 + 3 * y, 7));
		for (int i = 0; i < cells.length; i += 3)
			set(cells[i], cells[i + 1], cells[i + 2]);
	}

	private void set(int x, int y, int colour)
	{
		int[] cell = g.GameField[y][x];
		cell[15] = cell[2] = colour;
		cell[5] = 2;
		cell[16] = cell[3] = 0;
	}

	/**
	 * Lines up (2,4), (3,4) and (5,4) in the colour, with the bonus on (3,4), and swipes the frame
	 * counter-clockwise.
	 */
	private void swipeLine(int colour, int bonus)
	{
		synchronized (GameMainCanvas.getInstance())
		{
			for (int x : new int[] { 2, 3, 5 })
				set(x, 4, colour);
			g.GameField[4][3][16] = bonus;
		}
		int x = g.frameX + g.mainSprites[47].frameWidth / 2, y = g.frameY + g.mainSprites[47].frameHeight / 2;
		host.drag(x - 60, y + 30, x + 60, y + 30);
	}

	/** A line of the three stones left to collect. */
	private void lastLine()
	{
		synchronized (GameMainCanvas.getInstance())
		{
			paint();
			Arrays.fill(g.localStonesToComplete, 0);
			g.localStonesToComplete[1] = g.stonesToComplete = 3;
		}
		swipeLine(1, 0);
	}

	/** Taps the middle of a cell as the triple tap mode's hit test places it. */
	private void tapCell(int x, int y)
	{
		int left = g.GAME_FIELD_LEFT_EDGE_OFFSET + x * g.STONE_WIDTH + (y % 2) * g.STONE_WIDTH / 2
				- (g.mainSprites[50].frameWidth - g.STONE_WIDTH) / 2;
		host.tap(left + g.STONE_WIDTH / 2, g.GAME_FIELD_TOP_EDGE_OFFSET + y * g.STONE_HEIGHT - g.PAD_Y_CORRECTION + g.STONE_HEIGHT / 2);
	}

	private static Method method(String name, Class<?>... types) throws NoSuchMethodException
	{
		Method m = GameMain.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	private void put(String name, Object value) throws ReflectiveOperationException
	{
		Field f = GameMain.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(g, value);
	}
}
