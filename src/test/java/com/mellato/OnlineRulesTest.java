/*
 * Checks rules of OnlineScore, GameMain and GameMainFunc by calling them directly, with no frames
 * drawn: the local login checks, base64 coding, parsing a score answer, unlocking achievements and
 * moving on the text input grid. The fields take the GameMain and OnlineScore singletons, and end
 * calls killInstance on all four singletons the tests touch. The helpers local and scores set the
 * inputs, run one step in this thread and return OnlineScore.lastErrorCode, which the assertions
 * then read.
 */
package com.mellato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.Games;
import com.mellato.android.playgooglewrapper.GameHelper;
import com.mellato.core.Core;
import com.mellato.core.OnlineScore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The rules the online jobs rest on, without a running game. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest
{
	private final GameMain game = GameMain.getInstance();
	private final OnlineScore online = OnlineScore.getInstance();

	@After
	public void end()
	{
		OnlineScore.killInstance();
		GameMainFunc.killInstance();
		Core.killInstance();
		GameMain.killInstance();
	}

	@Test
	public void localLoginChecksEndARequestBeforeTheServer()
	{
		// The default profile name counts as an empty login, and the default password as an empty
		// password.
		assertEquals(OnlineScore.ERROR_LOCAL_EMPTY_LOGIN, local(OnlineScore.DEFAULT_USER_PROFILE_NAME, "pass1"));
		assertEquals(OnlineScore.ERROR_LOCAL_EMPTY_LOGIN, local("", "pass1"));
		assertEquals(OnlineScore.ERROR_LOCAL_EMPTY_PASSWORD, local("anna", OnlineScore.DEFAULT_USER_PROFILE_PASSWORD));
		assertEquals(OnlineScore.ERROR_LOCAL_EMPTY_PASSWORD, local("anna", ""));
		// A three-character login is short, while "anna" with four characters gets through to the
		// password checks.
		assertEquals(OnlineScore.ERROR_LOCAL_SHORT_LOGIN, local("ann", "pass1"));
		assertEquals(OnlineScore.ERROR_LOCAL_SHORT_PASSWORD, local("anna", "abc"));
	}

	@Test
	public void base64RoundTripIsTheStandardCoding()
	{
		// Lengths 0 to 3 cover each padding case of standard base64: 1 byte gives two '=' signs, 2
		// bytes give one and 3 bytes give none.
		for (String text : new String[] {"", "a", "ab", "abc", "a=3&uid=Anna&pwd=pass1&&gid=8&score=2:5000#"})
		{
			String coded = online.base64encode(text);
			// Bytes are taken as ISO-8859-1, one byte for each character, to match how
			// base64encode codes the text.
			assertEquals(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1)), coded);
			assertEquals(text, online.base64decode(coded));
		}
		// A reply that ends with a line break still decodes.
		assertEquals("OK", online.base64decode("T0s=\n"));
	}

	@Test
	public void scoreAnswerGivesRecordIdsRanksAndClearsUploadsAndAMalformedOneIsError5() throws Exception
	{
		game.coreRef = Core.getInstance();
		game.onlineScoreRef = online;
		// All 140 entries are non-null "-" buffers, so the later check on entries 131 to 133 shows
		// only what the parser wrote.
		game.textItems = new StringBuffer[140];
		for (int i = 0; i < game.textItems.length; i++)
			game.textItems[i] = new StringBuffer("-");
		// Both values are non-zero, so a good answer is seen to clear them.
		game.uploadDoneFlag = 5;
		game.hiddenLineData[8] = 1;
		// The records after "OK" end with '#' and split on ':'; the second field of each record
		// lands in highScoresLastRecordId at the index named by the first field (0 and 2), and
		// index 1 keeps 0.
		assertEquals(OnlineScore.ERROR_NO_ERROR, scores("OK0:11:3:2:1#2:12:5:4:1#"));
		assertArrayEquals(new int[] {11, 0, 12}, game.highScoresLastRecordId);
		assertEquals("5 4 1", game.textItems[131] + " " + game.textItems[132] + " " + game.textItems[133]);
		assertEquals(0, game.uploadDoneFlag);
		assertEquals(0, game.hiddenLineData[8]);

		game.uploadDoneFlag = 2;
		// An empty record id gives this error, and uploadDoneFlag keeps its value of 2.
		assertEquals(OnlineScore.ERROR_SCORE_CANT_INSERT_NEW_ROW, scores("OK1::1:1:1#"));
		assertEquals(2, game.uploadDoneFlag);
		assertEquals(OnlineScore.ERROR_SCORE_CANT_INSERT_NEW_ROW, scores("OK1:13:x#"));
	}

	@Test
	public void anAchievementUnlocksOnceWhenTheScoreCrossesItsThresholdUnlessAHighScoreHad()
	{
		IncaJewels activity = new IncaJewels();
		activity.mHelper = new GameHelper(activity, 7);
		GameMainFunc func = GameMainFunc.getInstance();
		Games.Achievements.unlocked.clear();
		game.score = 19999;
		assertFalse(func.checkAchievementUnlock());
		game.score = 20000;
		assertTrue(func.checkAchievementUnlock());
		// A second call at the same score returns false, so each achievement is unlocked once.
		assertFalse(func.checkAchievementUnlock());
		// With a best score of 50000 already on record, reaching 60000 unlocks nothing, while
		// reaching 100000 still adds ACHIEVEMENT_ID_3.
		game.highScores[1] = 50000;
		game.score = 60000;
		assertFalse(func.checkAchievementUnlock());
		game.score = 100000;
		assertTrue(func.checkAchievementUnlock());
		assertEquals(List.of("ACHIEVEMENT_ID_1", "ACHIEVEMENT_ID_3"), new ArrayList<>(Games.Achievements.unlocked));

		// one jump past two thresholds unlocks both
		Games.Achievements.unlocked.clear();
		// Both values are reset to 0, so the jump from 0 to 60000 crosses the thresholds of ID_1
		// and ID_2 in a single check.
		game.lastAchievementScore = game.highScores[1] = 0;
		game.score = 60000;
		assertTrue(func.checkAchievementUnlock());
		assertEquals(List.of("ACHIEVEMENT_ID_1", "ACHIEVEMENT_ID_2"), new ArrayList<>(Games.Achievements.unlocked));
	}

	@Test
	public void textInputStopsAtItsLengthAndUpFromTheTopRowStaysOnTheGrid()
	{
		game.coreRef = Core.getInstance();
		game.textItems = new StringBuffer[140];
		game.textItems[117] = new StringBuffer("abcdefghi");
		game.maxInputTextLength = 10;
		for (int i = 0; i < 2; i++)
		{
			// Key code 0x10000 enters the symbol under the cursor, here 'a'. The first press
			// brings the text to 10 characters, and maxInputTextLength refuses the second.
			game.coreRef.keyCode = 0x10000;
			game.inInputTextControl();
		}
		assertEquals("abcdefghia", game.textItems[117].toString());

		// 42 symbols at 10 a row (640x480): the last row holds 40 and 41, so up from 2 goes to 32
		int perRow = GameMain.GRID_SYMBOLS_IN_ROW;
		// GRID_SYMBOLS_IN_ROW is static, so it is put back in finally and later tests see the real
		// row width.
		GameMain.GRID_SYMBOLS_IN_ROW = 10;
		game.gridRowNumber = 5;
		game.coreRef.keyCode = 1;
		game.inputTextCursorOffset = 2;
		try
		{
			game.inInputTextControl();
		}
		finally
		{
			GameMain.GRID_SYMBOLS_IN_ROW = perRow;
		}
		assertEquals(32, game.inputTextCursorOffset);
	}

	/** A score request from the given account, run in this thread: its error code. */
	private int local(String login, String password)
	{
		online.userLogin = login;
		online.userPassword = password;
		online.currentRequestType = OnlineScore.REQUEST_TYPE_SCORE_API;
		// run is called in the test thread, so the check is over before the asserts. Each failing
		// check still leaves statusAfterWaitComplete at 1.
		online.run();
		assertEquals(1, game.statusAfterWaitComplete);
		return online.lastErrorCode;
	}

	private int scores(String answer) throws Exception
	{
		online.responseString = answer;
		// The error code is reset first, so a code left by an earlier call can't pass for this
		// answer's result.
		online.lastErrorCode = OnlineScore.ERROR_NO_ERROR;
		// proceedScoresFromServerAnswer is private, so it is reached by reflection. Any exception
		// it throws comes out wrapped in InvocationTargetException.
		Method proceed = GameMain.class.getDeclaredMethod("proceedScoresFromServerAnswer");
		proceed.setAccessible(true);
		proceed.invoke(game);
		return online.lastErrorCode;
	}
}
