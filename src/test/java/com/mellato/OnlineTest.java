/*
 * Plays the whole game through GameHost taps, keys and waits to check the online flows:
 * registering, logging out and logging in across a relaunch, uploading a high score and retrying
 * it when the network fails, the ad screen and its fallback, and Google Play leaderboards and
 * achievements. Tests move between windows by index. window waits for an active window with that
 * index, and notification expects window 23 showing a given text index. closeProxy makes network
 * requests fail, and end puts back the saved proxy port, clears the account property and finishes
 * the host.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.games.Games;
import com.mellato.android.playgooglewrapper.GameHelper;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 8-10: the online account, score upload, the ad screen and Google Play, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest
{
	/**
	 * Built by a test itself or by toMenu. Finished in end.
	 */
	private GameHost host;
	/**
	 * The http.proxyPort value saved by closeProxy. It stays null when the proxy was never closed,
	 * and then end leaves the property alone.
	 */
	private String proxyPort;

	@After
	public void end()
	{
		System.clearProperty(GameHelper.ACCOUNT_PROPERTY);
		if (proxyPort != null)
			System.setProperty("http.proxyPort", proxyPort);
		if (host != null)
			host.finish();
	}

	@Test
	public void accountRegisterLogoutAndLoginKeepEachProfileAcrossARelaunch()
	{
		host = new GameHost(480, 800);
		// Read before launch. The count must rise by exactly one on the first launch, and after
		// the relaunch and a full one-second wait it is still one higher.
		int notices = GameHost.server.installNotices;
		toMenu();
		assertTrue(host.waitFor(() -> GameHost.server.installNotices == notices + 1, 3000));
		host.tapItem(4);
		window(20);
		host.tapItem(0);
		type("x");
		// BACK leaves the input without saving, so the name stays DEFAULTUSER.
		host.key(KeyEvent.KEYCODE_BACK);
		window(20);
		assertEquals("DEFAULTUSER", text(114));
		// Traced through type: '\' switches to upper case for 'A', '\' switches back, then "nnaq"
		// is typed and '[' deletes the 'q', leaving "Anna".
		enter(0, "\\A\\nnaq[");
		enter(1, "pass1");
		// Five asterisks stand for the five characters of "pass1".
		assertEquals("*****", text(116));
		// Item 3 registers the account: window 21 opens and the server's users map holds Anna with
		// pass1.
		host.tapItem(3);
		window(21);
		assertEquals("Anna", text(114));
		assertEquals("pass1", GameHost.server.users.get("Anna"));
		host.key(KeyEvent.KEYCODE_BACK);
		window(2);
		host.tapItem(1);
		window(3);
		host.tapItem(0);
		assertTrue(host.waitFor(() -> game().optionsData[0][0] == 0, 3000));

		host.finish();
		// The relaunch goes straight to window 2 and keeps the login Anna and optionsData[0][0] at
		// 0.
		host.launch();
		assertTrue(host.loaded());
		assertEquals(2, game().winRef.windowIndex);
		assertEquals("Anna", OnlineScore.getInstance().userLogin);
		assertEquals(0, game().optionsData[0][0]);
		host.waitFor(() -> false, 1000);
		assertEquals(notices + 1, GameHost.server.installNotices);
		host.tapItem(4);
		window(21);
		host.tapItem(1);
		// Item 1 of window 21 opens a browser intent with the login and password in its path.
		assertEquals("http://m.studio.example/en/login/Anna/pass1/", started().get(0));
		// Item 2 logs out: the name goes back to DEFAULTUSER and optionsData[0][0] to 1.
		host.tapItem(2);
		window(20);
		assertEquals("DEFAULTUSER", text(114));
		assertEquals(1, game().optionsData[0][0]);
		enter(0, "\\A\\nna");
		// With only the name entered, logging in with item 2 is answered by notification text 125.
		host.tapItem(2);
		notification(125);
		host.tapIcon(true);
		window(20);
		enter(1, "wrong");
		// Registering Anna again, with another password, is answered by text 122.
		host.tapItem(3);
		notification(122);
		Bitmap screen = host.shot();
		// The pixel under the notification's right icon differs from the corner, so the icon is
		// drawn.
		assertNotEquals(screen.getPixel(10, 10), screen.getPixel(Window.iconRightX + 10, Window.iconY + 20));
		host.tapIcon(true);
		window(20);
		host.tapItem(2);
		// Logging in with the wrong password gives text 120 and leaves isAutorized false.
		notification(120);
		assertFalse(OnlineScore.getInstance().isAutorized);
		host.tapIcon(true);
		window(20);
		enter(1, "pass1");
		host.tapItem(2);
		window(21);
		assertEquals(0, game().optionsData[0][0]);
	}

	@Test
	public void newHighScoreUploadsAfterLoginAndPendingScoresAreOfferedOnExit()
	{
		toMenu();
		// Without sign-in, item 3 opens window 7.
		host.tapItem(3);
		window(7);
		host.key(KeyEvent.KEYCODE_BACK);
		window(2);
		int interstitials = Chartboost.sharedChartboost().interstitialRequests;
		loseStepByStep(5000);
		window(15);
		// Losing a game opens window 15 and sends one more interstitial request.
		assertEquals(interstitials + 1, Chartboost.sharedChartboost().interstitialRequests);
		host.tapItem(0);
		window(20);
		enter(0, "bob1");
		enter(1, "pass1");
		host.tapItem(3);
		// Registering bob1 from window 15 uploads the waiting Step by step score, which is game
		// type 2. The answer then shows 1 in text 133 and clears uploadDoneFlag.
		notification(130);
		StubServer.Score sent = GameHost.server.scores.get(GameHost.server.scores.size() - 1);
		assertEquals("bob1:2:5000", sent.login + ":" + sent.gameType + ":" + sent.score);
		assertEquals("1", text(133));
		assertEquals(0, game().uploadDoneFlag);
		host.tapItem(0);
		// Item 0 now opens the hall of fame page for the record id the server returned.
		assertEquals("http://m.studio.example/en/hall_of_fame/incajewels/2/0/" + sent.recordId + "/", started().get(0));
		host.key(KeyEvent.KEYCODE_BACK);
		window(2);

		// No answer: the login stays and the score waits for a later upload.
		loseStepByStep(6000);
		window(15);
		closeProxy();
		host.tapItem(0);
		notification(118);
		assertTrue(OnlineScore.getInstance().isAutorized);
		// A flag of 4 marks the score as still waiting for upload.
		assertEquals(4, game().uploadDoneFlag);
		host.tapIcon(true);
		window(14);
		// The proxy is put back here, so the retry from the exit offer can reach the server.
		System.setProperty("http.proxyPort", proxyPort);
		host.tapItem(1);
		window(27);
		host.tapWindow();
		window(2);
		// Item 6 of the menu and item 0 of window 4 lead to window 24, where item 0 uploads the
		// waiting score of 6000 (text 134) and clears the flag.
		host.tapItem(6);
		window(4);
		host.tapItem(0);
		window(24);
		host.tapItem(0);
		notification(134);
		assertEquals(6000, GameHost.server.scores.get(GameHost.server.scores.size() - 1).score);
		assertEquals(0, game().uploadDoneFlag);
		host.tapItem(1);
		window(27);
		host.tapWindow();
		// Leaving through item 1 passes the ad screen, and tapping it finishes the activity.
		assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
	}

	@Test
	public void adScreenShowsTheBannerOrItsFallbackAndTheGameGoesOn()
	{
		int interstitials = Chartboost.sharedChartboost().interstitialRequests;
		toMenu();
		// Reaching the menu sends one interstitial request.
		assertEquals(interstitials + 1, Chartboost.sharedChartboost().interstitialRequests);
		int ads = GameHost.server.adRequests, banners = GameHost.server.bannerRequests;
		toPreGame();
		host.tapWindow();
		window(27);
		// Tapping the pre-game window opens the ad screen, and this makes one ad request and one
		// banner request.
		assertEquals(ads + 1, GameHost.server.adRequests);
		assertEquals(banners + 1, GameHost.server.bannerRequests);
		assertTrue(text(136).startsWith("We are able"));
		host.tapWindow();
		// Tapping the banner opens its click link.
		assertTrue(started().get(0).contains("/ad/click?cid="));
		playing();
		host.key(KeyEvent.KEYCODE_BACK);
		window(12);
		host.tapItem(2);
		window(13);
		host.tapItem(0);
		window(27);
		// Waits 5.2 s before closing the ad screen with its icon. No intent is started, and
		// another interstitial request is counted.
		host.waitFor(() -> false, 5200);
		host.tapIcon(true);
		window(2);
		assertTrue(started().isEmpty());
		assertEquals(interstitials + 2, Chartboost.sharedChartboost().interstitialRequests);

		closeProxy();
		toPreGame();
		host.tapWindow();
		// With the proxy closed, the ad request is answered by text 137, and after it the ad
		// screen shows the fallback text starting "Visit".
		notification(137);
		host.tapIcon(true);
		window(27);
		assertTrue(text(136).startsWith("Visit"));
		host.tapWindow();
		assertEquals("http://m.studio.example/fromgame/8/", started().get(0));
		playing();
		// MENU opens window 12 just as BACK does.
		host.key(KeyEvent.KEYCODE_MENU);
		window(12);
		host.tapItem(2);
		window(13);
		host.tapItem(0);
		notification(137);
		host.tapIcon(true);
		window(27);
		host.tapWindow();
		window(2);
		toPreGame();
		host.tapWindow();
		// The third ad screen with no network gives text 138, and closing it finishes the
		// activity.
		notification(138);
		host.tapIcon(true);
		assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
	}

	@Test
	public void signedInScoresGoToTheLeaderboardOfTheGameTypeAndUnlockAchievements()
	{
		// Set before launch; end clears it again.
		System.setProperty(GameHelper.ACCOUNT_PROPERTY, "player");
		Games.Leaderboards.bestScores.clear();
		Games.Achievements.unlocked.clear();
		toMenu();
		host.tapItem(3);
		// Signed in, item 3 opens leaderboard 1 and the game stays on window 2.
		assertEquals("playgames:leaderboard/LEADERBOARD_ID_1", started().get(0));
		assertEquals(2, game().winRef.windowIndex);
		loseStepByStep(25000);
		// A signed-in loss ends on window 14 rather than 15. The score goes to leaderboard 3 and
		// unlocks ACHIEVEMENT_ID_1.
		window(14);
		assertEquals(Long.valueOf(25000), Games.Leaderboards.bestScores.get("LEADERBOARD_ID_3"));
		assertEquals(Set.of("playgames:leaderboard/LEADERBOARD_ID_3", "playgames:achievements"), new HashSet<>(started()));
		assertEquals(List.of("ACHIEVEMENT_ID_1"), new ArrayList<>(Games.Achievements.unlocked));

		host.tapItem(0);
		toPlay();
		game().score = 60000;
		// A score of 60000 and a met quota end level 0. After the level-complete screen and a tap,
		// level 1 starts and ACHIEVEMENT_ID_2 is added.
		game().stonesToComplete = 0;
		assertTrue(host.waitFor(() -> game().levelInterMode == 3, 10000));
		host.waitFor(() -> false, 1500);
		host.tapWindow();
		assertTrue(host.waitFor(() -> game().currentLevel == 1, 5000));
		assertTrue(started().contains("playgames:achievements"));
		assertEquals(List.of("ACHIEVEMENT_ID_1", "ACHIEVEMENT_ID_2"), new ArrayList<>(Games.Achievements.unlocked));
	}

	private GameMain game()
	{
		return host.game();
	}

	private String text(int index)
	{
		return game().textItems[index].toString();
	}

	/** First launch through the language and sound questions to the main menu. */
	private void toMenu()
	{
		// Reuses a host a test built already, so counters can be read before launch.
		if (host == null)
			host = new GameHost(480, 800);
		host.launch();
		assertTrue(host.loaded());
		host.tapItem(0);
		window(1);
		host.tapItem(0);
		window(2);
	}

	private void window(int index)
	{
		// Waits up to 8 s. A loopMode of 7 doesn't count even when that window is up, and the
		// failure message names the window that is actually shown.
		boolean open = host.waitFor(() -> game().loopMode != 7 && game().winRef.isActive && game().winRef.windowIndex == index, 8000);
		assertTrue("window " + index + ", not " + game().winRef.windowIndex, open);
	}

	private void notification(int textIndex)
	{
		window(23);
		// windowPropSet[23][0] holds the text index of the message.
		assertEquals(textIndex, game().windowPropSet[23][0]);
	}

	/** Types on the symbol grid of the text input window; '\\' switches case, '[' deletes. */
	private void type(String text)
	{
		// loopMode 6 is required, so the symbol grid is on screen.
		assertEquals(6, game().loopMode);
		Sprite button = game().mainSprites[GameMain.RES_TOUCH_BUTTONS_FOR_TEXT_INPUT];
		for (char c : text.toCharArray())
		{
			StringBuffer symbols = game().currentInputTextCase == 0 ? GameMain.SYMBOL_DATA_LOWER_CASE : GameMain.SYMBOL_DATA_UPPER_CASE;
			// The symbol's index in the current case table gives its grid cell. With 10 to a row,
			// index 23 is column 3 of row 2, and the tap goes to that button's centre.
			int i = symbols.indexOf(String.valueOf(c)), row = GameMain.GRID_SYMBOLS_IN_ROW;
			host.tap(game().symbolGridStartX + game().symbolGapX * (i % row) + button.frameWidth / 2,
					game().symbolGridStartY + game().symbolGapY * (i / row) + button.frameHeight / 2);
		}
	}

	/** Fills the login window's name (line 0) or password (line 1) and confirms. */
	private void enter(int line, String text)
	{
		host.tapItem(line);
		type(text);
		host.tapIcon(true);
		window(20);
	}

	private List<String> started()
	{
		List<String> data = new ArrayList<>();
		// Drains every started intent, so each call sees only intents started since the last one.
		// A missing URI shows as "null".
		for (Intent intent; (intent = host.nextStartedActivity()) != null;)
			data.add(String.valueOf(intent.getData()));
		return data;
	}

	private void closeProxy()
	{
		proxyPort = System.getProperty("http.proxyPort");
		// Port 0 takes a free port, and try-with-resources closes the socket, so the proxy points
		// at a closed port and connections fail.
		try (ServerSocket socket = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Play, a new game if one is waiting, Step by step: the pre-game window. */
	private void toPreGame()
	{
		host.tapItem(0);
		// Window 11 appears when a game is waiting, and hiddenLineData[0] holds the item to tap
		// there.
		host.waitFor(() -> game().winRef.windowIndex == 11 || game().winRef.windowIndex == 0, 3000);
		if (game().winRef.windowIndex == 11)
			host.tapItem(game().hiddenLineData[0]);
		window(0);
		// Item 2 is Step by step. The wait ends on the pre-game window: loopMode 3 with an active
		// window.
		host.tapItem(2);
		assertTrue(host.waitFor(() -> game().loopMode == 3 && game().winRef.isActive, 5000));
	}

	/** From the pre-game window through the ad (its banner clicked) into play. */
	private void toPlay()
	{
		assertTrue(host.waitFor(() -> game().loopMode == 3 && game().winRef.isActive, 5000));
		host.tapWindow();
		window(27);
		host.tapWindow();
		playing();
		// Drains the banner click intent, so later checks of started see only new intents.
		started();
	}

	private void playing()
	{
		assertTrue(host.waitFor(() -> game().loopMode == 4 && game().levelInterMode == 0 && !game().winRef.isActive, 8000));
	}

	/** A game of Step by step ended by the clock with the given score. */
	private void loseStepByStep(int score)
	{
		toPreGame();
		toPlay();
		game().score = score;
		// The score is set directly, and one step left lets the clock end the game until lives
		// reach 0.
		game().currentStepValue = 1;
		assertTrue(host.waitFor(() -> game().lives == 0, 15000));
	}
}
