/*
 * Runs a hex-grid jewel game: a rotator frame turns three neighbouring stones, lines of three or
 * more of one colour explode, stones fall and the field refills until each colour's quota is
 * cleared before the step or time budget runs out. doAction dispatches numbered menu, ad,
 * online-score and level-flow commands, and doActionAfterServerAnswer resumes the command parked
 * before a server request. A level goes through initPreGame and inPreGame (background load and
 * banner), then initGame with prepareLevelMap (field layout and quotas), then inGame every frame.
 * inGame handles inter-level animations, falling (checkFallStone), matching (checkAround,
 * checkExplodeStones, proceedDeadStones), bonuses, spells and refills, and calls proceedControls
 * last. The GameField cell arrays and the scratch buffers aroundStones, timeOutStones and
 * deadStones are shared; checkAround, searchStones and the bomb bonuses all overwrite
 * aroundStones, so each result must be used before the next such call.
 */
package com.mellato;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.mellato.core.Core;
import com.mellato.core.Sprite;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/** ОСНОВНОЙ КЛАСС ИГРЫ
 * Main game class. Realize main logic
 * and animation of different game objects.
 *
 * Game-screen logic: per-frame falling, line checks, spells, combos, bonuses and timers over
 * GameField, whose cell state is index 5 (1 empty, 2 resting, 4 falling, 8 reserved by a falling
 * stone, 16 exploding, 32 rotating).
 *
 * Game logic for the hex field. Each call to proceedControls reads one frame of keys, taps and
 * swipes, moves the rotator frame at most one step and starts at most one rotation.
 *
 * Game-specific drawing, text input by touch or keys, and the stone and turn-time HUD.
 */
public class GameMain extends GameMainCommon {
	/**
	 * Single shared instance created by getInstance and dropped by killInstance; all game state
	 * below lives on it, so a new instance starts with every field at its declared initial value.
	 */
	private static GameMain gameMainRef = null;

	// justMakeMove - флаг для красивого мечинга; set after a move made by the player
	// rotateComplete - если камни еще падают, но есть комбинация (вязкий способ)?
	// stoneFallComplete - set when a falling stone has landed in this frame
	// inFall - падают ли камни прямо сейчас? (some stones are still moving)
	public boolean justMakeMove = false, rotateComplete, stoneFallComplete, inFall;
	// field boundaries: fieldTopEdge - отсечка по верхнему краю, fieldRightEdge - отсечка по правому краю,
	// fieldBottomEdge - отсечка по нижнему краю, fieldLeftEdge - отсечка по левому краю
	public int fieldTopEdge, fieldRightEdge, fieldBottomEdge, fieldLeftEdge;
	/**
	 * Holds 81 coordinate pairs, one per cell of the 9x9 field. timeOutStones has one entry per
	 * pair.
	 */
	// aroundStones - output data of checkAround(): массив для адреса соседних шаров (координаты [x,y]);
	// pairs of (x, y) per affected cell; timeOutStones holds one delay per pair.
	// deadStones - dead stones buffer (in packed format, 1 cell - 2 pointers)
	// timeOutStones - номер шага по линии для каждого найденного шара
	public int[] aroundStones = new int[162], deadStones = new int[162], timeOutStones = new int[81];
	// deadStonesPointer - pointer to last cell added to deadStones array
	public int aroundStonesPointer, deadStonesPointer;
	/**
	 * chainCounter (счетчик непрерывного мечинга, counter of chain passes) is read and always
	 * zeroed whenever control handling gets past the falling check.
	 */
	// step (time) values of the level: baseStepValue - базовое значение степа, currentStepValue - текущее значение степа
	public int chainCounter, currentStepValue, baseStepValue;
	// levelStonesToComplete - оригинальное значение stonesToComplete
	// magicLastBeatColor - color of the last beaten line, used for spell activation.
	// -1 means no spell is armed. Otherwise it indexes spellData and optionsData[value + 6].
	public int levelStonesToComplete, magicLastBeatColor;

	/**
	 * Remaining step value captured when a level is completed, floored at 12; proceedInterLevel
	 * drains one twelfth of it per swing frame and turns each slice into bonus points.
	 */
	public int currentStepValueOnLevelComplete;
	// timers for level progress (milliseconds)
	private long secTimer;

	/**
	 * For freezing gameplay: while this is nonzero, a rotation in gameType 0 costs no step.
	 */
	public int freezeCountdown;

	// addictive system data (данные для колонки аддиктивного мечинга)
	public int addictiveTimer,addictiveCounter;
	// stones left to clear before the level is complete (количество кристраликов для ликвидации уровня)
	public int stonesToComplete;

	// top HUD info
	// panelHUDHeight - Высота HUD панели (индикация героя, жизней и пр. игровой мелочи вокруг поля).
	// scoreTop - отступ сверху под панель счета
	public int panelHUDHeight, panelHUDTop,scoreTop;
	/**
	 * Frame counter for the inter-level animations: the swing position for fly-in and next-level,
	 * and the countdown before a life is lost. prepareInterMode sets its start value.
	 */
	private int inGameModeCounter;

	// stepByStepCurrentStoneIndex - текущий кирпичик в режиме StepByStep (игровая переменная).
	public int stepByStepCurrentStoneIndex, stonesAppearMode = 0;

	// timers for level progress (milliseconds)
	private long mSecTimer;
	/**
	 * Offset table chosen by checkRotatorPlaceforEmpty for the current rotator shape; stonesRotate
	 * reads it right after that call, so the two must run in this order.
	 */
	private int[] rotateMatrix;

	/**
	 * Scratch list of (x, y) pairs of bonus cells destroyed in one proceedDeadStones call; the
	 * guard keeps two ints free, so the 60 ints hold at most 29 cells.
	 */
	private int[] bonusesOnBoard = new int[60];

	public static boolean autoMoveMode = false;
	/**
	 * Pending rotator moves set by taps. A non-zero value moves the frame one step per frame in
	 * its sign's direction, and proceedControls brings it one step toward zero each frame. The X
	 * counter counts half-cell moves, so two cells to the right is 4. Both are static, so they
	 * outlive killInstance.
	 */
	public static int autoMoveTargetXCounter = 0, autoMoveTargetYCounter = 0;

	// score collected towards the next bonus and the next life (очки до бонуса и до жизни)
	public int scoreForBonus, scoreForLive, levelInterMode = -1;
	/** нужно ли вызвать проверку комбинации? */
	public boolean needCheck = false;
	/**
	 * Holds two entries for each of the seven slots in localStonesBlinkingPhases.
	 * Two copies of the seven per-colour quotas, at i and i + 7.
	 * drawHUD reads only the first seven entries, and an entry of zero hides that stone.
	 */
	public int[] localStonesToComplete = new int[STONES_QUANTITY * 2];	//количество шариков каждого цвета для ликвидации
	/**
	 * Per-colour blink phase; prepareLevelMap seeds entry i with the value i.
	 */
	public int[] localStonesBlinkingPhases = new int[STONES_QUANTITY];	//массив для анимации "мигалок"

	/** исходные данные по заклинаниям (отсчет / флаг активации / целевая координата оп. Y) (параметры меняются в процессе)*/
	// magical capabilities; index 2 holds the charges left. Rows: SPELL_AUTOFILL, SPELL_BLOCK,
	// SPELL_FREEZE, SPELL_MAGIC_HAMMER, SPELL_MAGIC_BOMB, SPELL_RECOLOR, SPELL_RECOLOR_2,
	// SPELL_MAGIC_LASER, SPELL_CHAOS
	public int[][] spellData = { { 6, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 },
			{ 3, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 }, { 2, 3, 0 }, { 2, 3, 0 },
			{ 1, 3, 0 } };

	// rotate arrays
	private int[] rotArrayEdgeDownC = { 0, 0, 0, 1, 1, 0, 0, 0 };
	/**
	 * Each rotate table lists (dx, dy) for the three cells of a rotator relative to its anchor,
	 * then (0, 0) again, so ints 6 and 7 name the anchor and the turn loops can read one slot past
	 * the last cell. The Down tables (edge direction -1) hold the anchor and its right neighbour
	 * with one cell below; the Up tables (+1) hold the anchor alone above two cells. C is for even
	 * rows and NC for odd rows.
	 */
	private int[] rotArrayEdgeUpC = { 0, 0, -1, 1, 0, 1, 0, 0 };
	private int[] rotArrayEdgeDownNC = { 0, 0, 1, 1, 1, 0, 0, 0 };
	private int[] rotArrayEdgeUpNC = { 0, 0, 0, 1, 1, 1, 0, 0 };

	/**
	 * Scratch triples (x, y, delay) of chain-locked cells hit in one proceedDeadStones call; the
	 * guard lockedPointer + 3 < 90 stores at most 29 cells and skips the rest.
	 */
	private int[] lockedStones = new int[90];

	// neighbour offsets as {dx, dy, index} triples, for odd and even columns
	// neighbour offsets (dx, dy, direction) for odd and even rows
	// X offset, Y offset, timeout for non even line and even lines; used also as touch coordinates offsets
	/**
	 * Triples of x offset, y offset and delay for the six neighbours. Delays rise 2 to 7 clockwise
	 * so the blast runs around the cell. Even rows sit one column left of odd rows.
	 * They list the six neighbours of a cell in clockwise order (proceedControls reads only dx
	 * and dy). Odd rows are drawn half a stone to the right, so their upper and lower neighbours
	 * are x and x+1. For even rows they are x-1 and x.
	 */
	private int[] nonEvenClockWise = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7 };
	private int[] evenClockWise = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7 };
	/**
	 * Bomb tables for bonus 5: the first six triples repeat the near ring, and the next twelve
	 * reach the cells two steps away, reusing delays 2 to 7.
	 */
	private int[] nonEvenClockWiseBig = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7, 0, -2, 2, 1, -2, 3, 2,
			-1, 4, 2, 0, 5, 2, 1, 6, 1, 2, 7, 0, 2, 2, -1, 2, 3, -1, 1, 4, -2, 0, 5, -1, -1, 6, -1, -2, 7 };
	private int[] evenClockWiseBig = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7, 1, -2, 2, 1, -1, 3, 2,
			0, 4, 1, 1, 5, 1, 2, 6, 0, 2, 7, -1, 2, 2, -2, 1, 3, -2, 0, 4, -2, -1, 5, -1, -2, 6, 0, -2, 7 };
	// параметры перемещения маркеров солнышка по осям (frameX, frameY, frameFieldX, frameFieldY, framePhase)
	// frameEdgeDirection - направление до солнышка (+фаза). The sign flips on every accepted frame
	// move. Two horizontal half-steps therefore make one cell, and frameFieldX changes on only one of them.
	public int framePhase, frameFieldX, frameFieldY, frameEdgeDirection;

	/**
	 * Animation phase of the rotator frame sprite, advanced by paintInGame on each drawn frame.
	 */
	public int frameAnimPhase;

	/**
	 * Copy of the anchor cell's first 17 ints taken before a rotation, because the anchor is the
	 * first cell overwritten in both turn directions.
	 */
	private int[] tempStorage = new int[17];

	/**
	 * Pixel position where the rotator sprite is drawn; initGame sets it from frameFieldX/Y, and
	 * proceedControls moves it by a row height or half a stone width together with the field
	 * coordinates.
	 */
	public int frameX,frameY;

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private GameMain() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; there is no
	 * locking around the check.
	 */
	public static GameMain getInstance() {
		if (gameMainRef == null) {
			gameMainRef = new GameMain();
		}
		return gameMainRef;
	}

	/**
	 * Drops the shared instance; the next getInstance builds a new one with all fields back at
	 * their initial values.
	 */
	public static void killInstance() {
		gameMainRef = null;
	}

	/**
	 * Runs a numbered UI or game action. actionParam packs a direction in its high 16 bits and an
	 * option or window number in the low 16. All key and hold state is cleared first, so the key
	 * that triggered the action is not seen again by the next mode. Several cases call doAction
	 * recursively. Every path that does not return early ends with the optional click sound and a
	 * full redraw.
	 */
	@Override
	public boolean doAction(int actionNumber,int actionParam,int actionParam2,boolean playSound)
	{
		int actionDirection = (actionParam & 0xffff0000) >> 16;
		int actionTypeOrWindowNumber = actionParam & 0xffff;
		coreRef.keyCode = 0;
		coreRef.holdKeyStore = 0;
		coreRef.holdKeyCode = 0;
		coreRef.holdKeyCounter  = 10;	
		coreRef.tempKeyStore = 0;
		coreRef.pressedKey = 0;  	
		
		switch(actionNumber)
		{
			// Starts a new game of the type in the low half. Difficulty is 2 minus the stored
			// option, so option 0 gives difficulty 2, and play begins at the level last chosen for
			// this type.
			case 24: //playGame(int type)
				gameType = actionTypeOrWindowNumber;
				soundRef.stopSound(false);
				winRef.isActive = false;
				continueMode = true;
				hiddenLineData[0] = 1;
				difficultyLevel = 2 - optionsData[15][0];
				currentLevel = startLevel[gameType];
				setInitialGameData();
				modePrepare(LOOP_MODE_PRE_GAME);
			break;
			// Ad gate. Called with option 0, it records itself in showAdAfterAction and runs the
			// ad flow (36). The ad flow later calls back with option 999, which skips this block
			// and restores the saved option and second parameter before the level starts.
			case 25: //playGame(int type)
				if(actionTypeOrWindowNumber == 0)
				{
					showAdAfterAction = 25;
					showAdAfterActionParam = 4;
					showAdAfterActionParam2 = actionParam2;
					
					doAction(36, 0, 0, false);
        			return true;
				}
				actionTypeOrWindowNumber = showAdAfterActionParam;
				actionParam2 = showAdAfterActionParam2;
				
				winRef.isActive = false;
				initGame();
				continueMode = true;	
				modePrepare(LOOP_MODE_IN_GAME);
				break;
			// Closes a window; inside a level it also turns on key repeat delay and resets the
			// in-game touch button set.
			case 2:
				winRef.isActive = false;
				if(loopMode == LOOP_MODE_IN_GAME)
				{
					coreRef.delayRepeatMode = true;
					currentTouchButtonSet = 0;
					resetTouchVars();
				}				
			break;
			// Pause: stops sound, sets isPaused and opens the pause window 12.
			case 13:
				soundRef.stopSound(true);
				isPaused = true;
				winRef.initWindow(12);
			break;			
			// Resume: clears pause and the window, turns on key repeat delay in play, resumes
			// sound and resets the touch buttons.
			case 14: //resumeGame()
				isPaused = false;
				winRef.isActive = false;
				if(loopMode == LOOP_MODE_IN_GAME)
				{
					coreRef.delayRepeatMode = true;
					coreRef.keyCode = 0;
				}
				soundRef.resumeSound(1);
				currentTouchButtonSet = 0;
				resetTouchVars();
			break;
			// Applies the sound option: 0 mutes and disables sound; anything else enables it and
			// restarts music 0 only in window-driven mode.
			case 17: //changeSoundState()
				if(optionsData[0][0] == 0)
				{
					soundRef.stopSound(true);
					soundRef.isActive = false;
				}
				else
				{
					soundRef.isActive = true;
					if(loopMode == LOOP_MODE_WINDOWS_DRIVEN) soundRef.playSound(0,-1);
				}
			break;
			
			// Game over from the menu flow: resets this game type's start level and refreshes its
			// label in every language. With Play Games the score is submitted; a new local best
			// also opens the leaderboard, newly unlocked achievements open the achievements
			// screen, and window 2 is shown.
			case 5:
				startLevel[gameType] = 0;
				for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
	    		{
					coreRef.convertNumberToString(languageItems[languageIndex][20+gameType], startLevel[gameType]+1,0,0,false);
	    		}
				if(IncaJewels.getInstance().useGooglePlayScore)
				{
					Games.Leaderboards.submitScore(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType], score);
					if(score > highScores[gameType])
					{
						highScores[gameType] = score;
						IncaJewels.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType]),1);	
					}
					if(funcRef.checkAchievementUnlock()) 
					{
						IncaJewels.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(IncaJewels.getInstance().mHelper.getApiClient()),1);
					}
					winRef.initWindow(2);
				}
				else
				{				
					// Without Play Games, a new best is written into text 104 (built from template
					// text 18) for every language. With uploading enabled the game type's bit is
					// set and window 15 opens; otherwise the high score list (action 20) is shown.
					gotNewHighScore = false;
					if(score > highScores[gameType])
					{
						highScores[gameType] = score;
						gotNewHighScore = true;				
						for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
			    		{
							languageItems[languageIndex][104] = new StringBuffer(languageItems[languageIndex][18].toString());
							coreRef.convertNumberToString(languageItems[languageIndex][104],score,0,0,false);
			    		}
						if(optionsData[17][0] == 1) 
						{
			    			// uploadDoneFlag keeps one pending-upload bit per game type in its low
			    			// three bits; e.g. flag 0b001 with gameType 1 becomes 0b011.
			    			// hiddenLineData[8] mirrors whether any bit is set.
			    			uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
			    			
			    			hiddenLineData[8] = (uploadDoneFlag != 0) ? 1 : 0;			    			

			    			winRef.initWindow(15);
			    			break;
			    		}		
						else doAction(20, 0, 0, false);
					}
					else doAction(20, 0, 0, false);
				}
			break;
			// Falls through into case 11 after clearing continue mode, so the continue window is
			// skipped and window 0 opens instead.
			case 18:
				continueMode = false;
				hiddenLineData[0] = 0;
			case 11:
				if(continueMode) winRef.initWindow(11);
				else
				{
					loadGameState = false;
					winRef.initWindow(0);
				}				
			break;
			// Opens window 24 when uploads are pending, otherwise window 15.
			case 32:
				doAction(1, (uploadDoneFlag != 0) ? 24 : 15, 0, false);
			break;
			// Opens the login page in a browser with the stored login and password appended as
			// path segments; a failure to start the browser is ignored and ends in the common
			// redraw.
			case 33:
			    try
			    {
			    	String loginBaseURL = "http://m.studio.example/en/login/";	    			
			    	loginBaseURL+=onlineScoreRef.userLogin+"/"+onlineScoreRef.userPassword+"/";
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(loginBaseURL));
					IncaJewels.getInstance().startActivity(browserIntent);
					return true;
			    }
			    catch(Exception e){}
			break;
			// Option 0 opens the hall-of-fame page, adding the game type and the last record id
			// when the follow-up in actionParam2 is 2. The follow-up then picks the next screen: 1
			// the account window 21, 2 window 14 if no lives are left or else the high score list,
			// and 3 exit through action 15.
			case 34:
				if(actionTypeOrWindowNumber == 0)
		    	{
			    	try
				    {	    			
				    	String baseURL = "http://m.studio.example/en/hall_of_fame/incajewels/";
				    	if(actionParam2 == 2) baseURL+=Integer.toString(gameType)+"/0/"+Integer.toString(highScoresLastRecordId[gameType])+"/";
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(baseURL));
						IncaJewels.getInstance().startActivity(browserIntent);
							
				    }
				    catch(Exception e){}
		    	}	    		
	    		if(actionParam2 == 1)
	    		{
	    			winRef.initWindow(21);
	    			modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
	    		}
	    		else if(actionParam2 == 2)
	    		{
	    			if(lives == 0) winRef.initWindow(14);
	    			else doAction(20, 0, 0, false);
	    		}
	    		else if(actionParam2 == 3)
		    	{
		    		doAction(15, 0, 0, false);
		    	}
			break;
			// Exit request, gated by an ad like case 25; once the ad flow returns, the screen is
			// cleared and stillWorkFlag dropped.
			case 15:
				if(actionTypeOrWindowNumber == 0)
	    		{
					showAdAfterAction = 15;
					showAdAfterActionParam = 4;
					showAdAfterActionParam2 = actionParam2;
	    			
	    			doAction(36, 0, 0, false);
	    			return true;
	    		}
	    		
	    		actionTypeOrWindowNumber = showAdAfterActionParam;
	    		actionParam2 = showAdAfterActionParam2;
	    		
				clearScreen = true;
				stillWorkFlag = false;
			break;
			// Builds a score upload request. Option 0 sends the current score for this game type.
			// Option 1 skips the request and goes straight to the result handler (35) with the
			// stored error option. Other options send every pending best as type:score pairs each
			// ended by '#', e.g. bits 0b101 give 0:s0#2:s2#.
			case 31: 
				String requestString;
				if(actionTypeOrWindowNumber == 0)
				{				
					requestString = "&gid=8&score="+gameType+":"+score;
				}
	    		else if(actionTypeOrWindowNumber == 1)
	    		{
	    			doAction(35, doActionAfterRequestErrorOption, 0, false);
	    			break;
	    		}
	    		else
	    		{
	    			requestString = "&gid=8&score=";
					for(int gameTypeScore = 0;gameTypeScore<3;gameTypeScore++)
					{
						if((uploadDoneFlag & (1 << gameTypeScore)) != 0) requestString+=gameTypeScore+":"+highScores[gameTypeScore]+"#";
					}
	    		}
				
				// Success and failure both route to action 35: success with the request option,
				// failure with the option mapped here (0 to 1, 3 to 4, 5 to 6). hiddenLineData[9]
				// records which of options 3 and 5 started the request.
				doActionAfterRequest = 35;
				doActionAfterRequestOption = actionTypeOrWindowNumber;
				doActionAfterRequestError = 35;
				
				if(actionTypeOrWindowNumber == 0) doActionAfterRequestErrorOption = 1;
				else if(actionTypeOrWindowNumber == 3)
				{
					doActionAfterRequestErrorOption = 4;
	    			hiddenLineData[9] = 0;
				}
	    		else if(actionTypeOrWindowNumber == 5)
				{
					doActionAfterRequestErrorOption = 6;
	    			hiddenLineData[9] = 1;
				}
	    		
	    		// hiddenLineData[7] stays 1 while a request waits for login. An authorized user
	    		// clears it and sends now. Otherwise the request is parked in the three AfterAuth
	    		// fields and the login window 20 opens, and case 30 sends it after login.
	    		hiddenLineData[7] = 1;

				if(onlineScoreRef.isPreAutorized || onlineScoreRef.isAutorized)
				{
					hiddenLineData[7] = 0;
					modePrepare(LOOP_MODE_WAIT_FOR_ANSWER);
					onlineScoreRef.doHTTPAction(3, actionTypeOrWindowNumber, requestString);
					break;
				}
				
				requestActionAfterAuth = 3;
				requestOptionAfterAuth = actionTypeOrWindowNumber;
				requestStringAfterAuth = requestString;
				winRef.initWindow(20);
			break;
			// Ad flow. A positive adFreeCounter skips one ad and resumes the gated action at once
			// with option 999. Otherwise options run in order across server answers: 0 requests
			// the ad description, 1 fetches its banner image, 2 shows it, 3 handles a click and 4
			// closes. The first two register the next option in doActionAfterRequest for
			// doActionAfterServerAnswer.
			case 36:
				if(adFreeCounter > 0)
	    		{
	    			adFreeCounter--;
					doAction(showAdAfterAction, 999, 0, false);
					return true;
	    		}
				
				if(actionTypeOrWindowNumber == 0) //preload
				{
					doActionAfterRequest = 36;
					doActionAfterRequestOption = 1;
					modePrepare(LOOP_MODE_WAIT_FOR_ANSWER);
					onlineScoreRef.doHTTPREquest(adMan.getRequestURL());
					break;
				}
				else if(actionTypeOrWindowNumber == 1) //parse and load image
	    		{
					modePrepare(LOOP_MODE_WAIT_FOR_ANSWER);
					doActionAfterRequest = 36;
					doActionAfterRequestOption = 2;
					// An empty response has no banner to fetch, so option 2 runs directly and
					// falls back to the bundled image.
					if(onlineScoreRef.responseString.equals("")) doAction(doActionAfterRequest, doActionAfterRequestOption, 0, false);
					else onlineScoreRef.getHTTPImage(adMan.getBannerImageURL(onlineScoreRef.responseString));
					break;
	    		}
				else if(actionTypeOrWindowNumber == 2)
	    		{
	    			// With no prior connection error, a downloaded image becomes sprite 99 and
	    			// enables saving; a failure to build the sprite counts as a connection error.
	    			if(connErrorCounter == 0)
					{
	    				if(onlineScoreRef.imageHTTP != null)
						{
	    					try
	    					{
	    						mainSprites[99] = new Sprite(onlineScoreRef.imageHTTP);
	    						clickURL = adMan.getClickURL();
	    						savingEnabled = true;
	    					}
	    					catch(Exception e)
	    					{
	    						connErrorCounter++;
	    					}
						}
	    				else connErrorCounter++;
					}
					// On any error sprite 99 comes from the bundled image, or reuses sprite 89 if
					// that cannot load; saving is disabled and the config is saved for the current
					// user.
					if(connErrorCounter != 0 || onlineScoreRef.imageHTTP == null)
					{
						try
						{
							mainSprites[99] = new Sprite(TrantorImage.createImage("/tgl.png"));
							Thread.yield();
						}
						catch(Exception e)
						{
							mainSprites[99] = mainSprites[89];
						}
						
						clickURL = "http://m.studio.example/fromgame/8/";
						savingEnabled = false;
						funcRef.saveConfig(onlineScoreRef.userLogin, false);
					}
					
					StringBuffer gapLine = new StringBuffer();
					if(mainSprites[99] != null)
					{
						// Reserves room for the banner inside the window text: the newline count
						// is half the banner height in text lines, plus one, placed both before
						// and after the image tag. E.g. a 100-pixel banner with 20-pixel font
						// lines gives (5 + 2) / 2 + 1 = 4 newlines on each side.
						int addLine = (mainSprites[99].frameHeight/mainSprites[87].frameHeight + 2)/2 + 1;
						for(int xx=0;xx<addLine;xx++) gapLine.append("\n");			
					}						
					
					// The sponsor text is used only when the banner really came from the server;
					// otherwise the shorter fallback text wraps the same image tag.
					if(connErrorCounter == 0 && onlineScoreRef.imageHTTP != null) textItems[136] = new StringBuffer("We are able to provide you with a full free version of Inca Jewels thanks to our sponsors. Please support us by clicking on the banner."+gapLine+"#P0990400V00"+gapLine);			
					else textItems[136] = new StringBuffer("Visit www.studio.example"+gapLine+"#P0990400V00"+gapLine);		
					
					winRef.initWindow(27);
					modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
					// Timestamp read by drawWindowCustomElementsAfter, which enables the
					// right-side icon 5 seconds after this window opens.
					demoTimeCounter = System.currentTimeMillis();
					winRef.setIconState(Window.ICON_ON_RIGHT_SIDE,Window.ICON_DISABLED);
	    		}
	    		else if(actionTypeOrWindowNumber == 3) //click
				{
					// A click on a real banner clears adFreeCounter; the browser is opened and the
					// gated action then resumes with option 999.
					try
					{
						if(connErrorCounter == 0) adFreeCounter = 0;
						if(showAdAfterAction == 22) currentLevel++;		
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(clickURL));
						IncaJewels.getInstance().startActivity(browserIntent);					
					}
					catch(Exception e){}   
					doAction(showAdAfterAction, 999, 0, false);
	    			break;
	    		}
	    		else if(actionTypeOrWindowNumber == 4) 
				{
	    			doAction(showAdAfterAction, 999, 0, false);
	    			break;
				}
			break;
			// After the score window: a new best shows the score list, otherwise action 19 returns
			// to the menu.
			case 21:
				if(gotNewHighScore)
				{
					modePrepare(LOOP_MODE_WINDOWS_DRIVEN);				
					doAction(20, 0, 0, false);
				}
				else
	    		{
	    			doAction(19, 0, 0, false);
	    		}
			break;
			// Stores the upload preference (0 off, 1 on) and its visible flag. On first launch the
			// soft key icons and window 28 properties are set before window 25 opens; otherwise
			// window 3 opens.
			case 95:
				if(actionTypeOrWindowNumber == 0)
	    		{	
	    			optionsData[17][0] = 0;    			
	    			hiddenLineData[12] = 0;
	    		}
	    		else if(actionTypeOrWindowNumber == 1) 
	    		{
	    			optionsData[17][0] = 1;
	    			hiddenLineData[12] = 1;
	    		}
	    		
	    		if(firstLaunch)
	    		{
	    			softKeyIconsPropSet[32][0] = 2;
	    			softKeyIconsPropSet[32][1] = 1;
	    			softKeyIconsPropSet[32][2] = 5;
	    			windowPropSet[28][6] = 1;
					windowPropSet[28][7] = 5;
					
					winRef.initWindow(25);
	    		}
				else winRef.initWindow(3);
			break;
			// Switches language by pointing textItems at that language's strings. On first launch
			// it continues to window 1, or to window 2 with touch set 1 when there is no sound
			// object, and clears firstLaunch.
			case 96:
				currentLanguage = actionTypeOrWindowNumber;
				textItems = languageItems[currentLanguage];
				if(firstLaunch)
				{
					windowPropSet[25][6] = 1;
					windowPropSet[25][7] = 3;
					if(soundRef != null) winRef.initWindow(1);
					else
					{
						winRef.initWindow(2);
						currentTouchButtonSet = 1;
					}
					firstLaunch = false;
				}
				else winRef.initWindow(3);
			break;
			// Life lost: shows an interstitial, decrements lives and stops sound. With lives left
			// the level restarts through pre-game. At zero the game ends, continue mode is cleared
			// and the game-over picture is drawn centred into the field background buffer, which
			// windows 14, 15, 17 and 26 paint behind themselves.
			case 26:
				IncaJewels.getInstance().cb.showInterstitial();
				lives--;
				soundRef.stopSound(false);
				
				if(lives == 0)
				{
					hiddenLineData[0] = 0;
					continueMode = false;
					modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
					
					// The clip is widened to the whole screen so both the picture and the fill
					// fallback can cover the buffer.
					gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
					try
					{
						splashRef = TrantorImage.createImage(assetsSizeFolder+"/d.png");
						gameFieldFieldBackGraphics.drawImage(splashRef,(gameFieldBackGround.getWidth() - splashRef.getWidth())/2,(gameFieldBackGround.getHeight() - splashRef.getHeight())/2,TrantorGraphics.TOP|TrantorGraphics.LEFT);
						splashRef = null;
					    System.gc();
					    Thread.yield();
					}
					catch(Exception e) 
					{
						gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight); //if image is not found - then clear whole field with the color
						splashRef = null;
					}
					
					gotNewHighScore = false;
					if(IncaJewels.getInstance().useGooglePlayScore)
					{
						// Checked before the high score is raised, which would hide a threshold reached in this game.
						boolean needToUpdateAchievements = funcRef.checkAchievementUnlock();
						Games.Leaderboards.submitScore(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType], score);
						if(score > highScores[gameType])
						{
							highScores[gameType] = score;
							IncaJewels.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType]),1);	
						}
						if(needToUpdateAchievements) 
						{
							IncaJewels.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(IncaJewels.getInstance().mHelper.getApiClient()),1);
						}
						winRef.initWindow(14);
						return true;
					}
					
					// Local best: text 104 is rebuilt for each language; with uploading on, the
					// type bit is set and window 15 opens. Every other case ends in window 14.
					if(score > highScores[gameType])
					{
						highScores[gameType] = score;
						for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
			    		{
							languageItems[languageIndex][104] = new StringBuffer(languageItems[languageIndex][18].toString());
							coreRef.convertNumberToString(languageItems[languageIndex][104],score,0,0,false);
			    		}
						gotNewHighScore = true;
						if(optionsData[17][0] == 1) 
			    		{
			    			uploadDoneFlag = (uploadDoneFlag & 7) | (1 << gameType);
			    			hiddenLineData[8] = (uploadDoneFlag != 0) ? 1 : 0;			    			

			    			winRef.initWindow(15);
			    			return true;
			    		}	
					}
					winRef.initWindow(14);
					return true;
				}
				else
				{
					modePrepare(LOOP_MODE_PRE_GAME);
				}
			break;
			case 9:
				winRef.initWindow(-1);
			break;	
			// Routes to 22, so both actions advance the level.
			case 28: 
				doAction(22, 0, 0, false);
			break;
			// Advances to the next level. Reaching TOP_LEVEL wraps the level to 0, ends continue
			// mode and shows the final window 17 over the win picture. Otherwise the level becomes
			// this type's start level, its label is refreshed in every language, the unlocked
			// limit is raised when needed, and pre-game starts.
			case 22:
				if(IncaJewels.getInstance().useGooglePlayScore && funcRef.checkAchievementUnlock()) 
				{
					IncaJewels.getInstance().startActivityForResult(Games.Achievements.getAchievementsIntent(IncaJewels.getInstance().mHelper.getApiClient()),1);
				}				
				currentLevel++;
				if(currentLevel == TOP_LEVEL)
				{	
					soundRef.stopSound(false);
					currentLevel = 0;			
					hiddenLineData[0] = 0;
					continueMode = false;
					
					gameFieldFieldBackGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
					try
					{
						splashRef = TrantorImage.createImage(assetsSizeFolder+"/w.png");
						gameFieldFieldBackGraphics.drawImage(splashRef,(gameFieldBackGround.getWidth() - splashRef.getWidth())/2,(gameFieldBackGround.getHeight() - splashRef.getHeight())/2,TrantorGraphics.TOP|TrantorGraphics.LEFT);
						splashRef = null;
					    System.gc();
					    Thread.yield();
					}
					catch(Exception e) 
					{
						gameFieldFieldBackGraphics.fillRect(0, 0, deviceScreenWidth, deviceScreenHeight); //if image is not found - then clear whole field with the color
						splashRef = null;
					}
					
					winRef.initWindow(17);
					modePrepare(LOOP_MODE_WINDOWS_DRIVEN);	
					break;
				}
				
				startLevel[gameType] = currentLevel;	
				for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
	    		{
					coreRef.convertNumberToString(languageItems[languageIndex][20+gameType], startLevel[gameType]+1,0,0,false);
	    		}
				
				if(currentLevel > topUnlockedLevel[gameType]) 
				{
					topUnlockedLevel[gameType] = currentLevel;
				}				
				
				modePrepare(LOOP_MODE_PRE_GAME);	
			break;
			// Opens window 10 with its text slot set to 75 plus the option, so option 2 shows text
			// 77.
			case 29:
				
				windowPropSet[10][0] = actionTypeOrWindowNumber+75;
				winRef.initWindow(10);
			break;
			// Opens the more-games link and returns; only when the browser cannot start does it
			// open window 2 through action 1.
			case 16:
				try
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(MORE_GAMES_LINK));
					IncaJewels.getInstance().startActivity(browserIntent);
					return true;
			    }
			    catch(Exception e)
			    {
			    	actionTypeOrWindowNumber = 2;
			    }
				doAction(1, actionTypeOrWindowNumber, 0, false);
			break;
			// Sets sound from the chosen option: 99 enables sound, starts music 0 and stores the
			// option as on; anything else stores it as off. Window 2 opens with touch set 1 either
			// way.
			case 8: //changeSoundState()	
				if(soundRef != null)
				{
					if(actionTypeOrWindowNumber == 99)
					{
						soundRef.isActive = true;
						soundRef.playSound(0,-1);
						optionsData[0][0] = 1;
					}
					else
					{
						soundRef.isActive = false;
						optionsData[0][0] = 0;
					}
				}
				winRef.initWindow(2);
				currentTouchButtonSet = 1;
				break;    		
			
			// Opens the window in the low half and enters window-driven mode. Window 2 also starts
			// music 0 and uses touch set 1; every other window uses no touch buttons (-1).
			case 1:
				if(actionTypeOrWindowNumber == 2 && soundRef != null) soundRef.playSound(0,-1);
				winRef.initWindow(actionTypeOrWindowNumber);
				modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
				if(actionTypeOrWindowNumber == 2) currentTouchButtonSet = 1;
				else currentTouchButtonSet = -1;
				resetTouchVars();    			
			break;
			// Option 0 quits: the screen is cleared and stillWorkFlag dropped.
			case 3:
    			if(actionTypeOrWindowNumber == 0) //exit
    			{
    				clearScreen = true;  
    				stillWorkFlag = false;
    			}
			break;
			// Return to the menu, gated by an ad like 25; afterwards an interstitial is shown,
			// pause is cleared and window 2 opens with music.
			case 19:
				if(actionTypeOrWindowNumber == 0)
	    		{
					showAdAfterAction = 19;
					showAdAfterActionParam = 4;
					showAdAfterActionParam2 = actionParam2;
	    			
	    			doAction(36, 0, 0, false);
	    			return true;
	    		}
	    		
	    		actionTypeOrWindowNumber = showAdAfterActionParam;
	    		actionParam2 = showAdAfterActionParam2;

				IncaJewels.getInstance().cb.showInterstitial();

				isPaused = false;
				winRef.initWindow(2);
				modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
				soundRef.playSound(0,-1);
				currentTouchButtonSet = 1;
			break;
			
			// High scores. With Play Games the leaderboard of this game type opens. Otherwise
			// every stored best is formatted into text 104 and appended under its game type title,
			// and the result replaces the text shown by window 7.
			case 20:
				
				if(IncaJewels.getInstance().useGooglePlayScore)
				{					
					IncaJewels.getInstance().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(IncaJewels.getInstance().mHelper.getApiClient(), playGoogleLeaderBoardIds[gameType]),1);	
					break;
				}				
				
				StringBuffer highScoresStr = new StringBuffer();
				highScoresStr.append(textItems[15]);
				for(int hc=0;hc<highScores.length;hc++)
				{
					textItems[104] = new StringBuffer();
					coreRef.convertNumberToString(textItems[104],highScores[hc],0,0,false);
					highScoresStr.append("\n\n"+textItems[30 + hc]+"\n"+textItems[104]);
				}
				textItems[windowPropSet[7][0]] = highScoresStr;
				winRef.initWindow(7);
				break;
			// Account handling. 0 opens the account window when authorized, else the login window.
			// 1 logs in and 2 registers with the login and password from the input texts; a
			// request parked by case 31 is sent instead, with aa=0 or aa=1 appended. 3 logs out to
			// the default user, resets game data, reloads its config and re-enters option 0. 4
			// closes the login window.
			case 30:
	    		if(actionTypeOrWindowNumber == 0)
		    	{
	    			if(onlineScoreRef.isPreAutorized || onlineScoreRef.isAutorized)
	    			{
	    				winRef.initWindow(21);
	    			}
	    			else
	    			{
	    				funcRef.saveConfig(onlineScoreRef.userLogin, false);
				    	winRef.initWindow(20);
	    			}
		    	}
	    		else if(actionTypeOrWindowNumber == 1 || actionTypeOrWindowNumber == 2)
	    		{
	    			for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
		    		{
						onlineScoreRef.userLogin = languageItems[languageIndex][114].toString();
						onlineScoreRef.userPassword = languageItems[languageIndex][115].toString();
		    		}
	    			
	    			modeAfterWaitComplete = 2;
	    			modePrepare(LOOP_MODE_WAIT_FOR_ANSWER);

	    			if(requestActionAfterAuth != -1)
					{
	    				requestStringAfterAuth+="&aa="+((actionTypeOrWindowNumber == 1) ? 0 : 1);
						onlineScoreRef.doHTTPAction(requestActionAfterAuth, requestOptionAfterAuth, requestStringAfterAuth);
						break;
					}
	    			
					// Without a parked request, the login or registration result comes back as
					// action 30 option 0 on both success and failure.
					doActionAfterRequest = actionNumber;
					doActionAfterRequestOption = 0;
					doActionAfterRequestError = actionNumber;
					doActionAfterRequestErrorOption = 0;
					onlineScoreRef.doHTTPAction((actionTypeOrWindowNumber == 1) ? 0 : 1, 0, "");
	    		}
	    		else if(actionTypeOrWindowNumber == 3) 
	    		{
	    			funcRef.saveConfig(onlineScoreRef.userLogin, false);  
	    			onlineScoreRef.isPreAutorized = false;
	    			onlineScoreRef.isAutorized = false;
	    			
	    			onlineScoreRef.userLogin = "DEFAULTUSER";
	    			onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
			    	hiddenLineData[6] = 1;
					for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
		    		{
						languageItems[languageIndex][114] = new StringBuffer("DEFAULTUSER");
						languageItems[languageIndex][115] = new StringBuffer("DEFAULTUSER_PASSWORD");
						languageItems[languageIndex][116] = new StringBuffer("*******");		    			
		    		}
			    	
			    	setInitialGameData();
					funcRef.loadConfig(onlineScoreRef.userLogin);
			    	if(soundRef.isActive) soundRef.playSound(0,-1);
					else soundRef.stopSound(true);
						    	
			    	doAction(30, 0, 1, false);
	    		}
	    		else if(actionTypeOrWindowNumber == 4)
	    		{
	    			// If a request was parked, closing login reports its failure through 31 option
	    			// 1; otherwise the default user is restored and window 3 opens.
	    			if(hiddenLineData[7] == 1) 
	    			{
	    				doAction(31, 1, 0, false);
						return true;
	    			}
	    			else
	    			{
	    				onlineScoreRef.userLogin = "DEFAULTUSER";
		    			onlineScoreRef.userPassword = "DEFAULTUSER_PASSWORD";
	    				winRef.initWindow(3);
	    			}
	    		}
			break;
			// Continue from the menu. When no loaded config is pending and the option is not 1,
			// the running level just resumes. Option 1 resets score, lives and spells first; then
			// the level restarts through pre-game in continue mode.
			case 12:
				soundRef.stopSound(false);
				winRef.isActive = false;
				if(!continueAfterLoadConfig && actionTypeOrWindowNumber != 1)
				{
					modePrepare(LOOP_MODE_IN_GAME);				
					doAction(14, 0, 0, false);
					soundRef.resumeSound(1);
					break;
				}
				
				if(actionTypeOrWindowNumber == 1)
				{
					setInitialGameData();
				}
				
				continueAfterLoadConfig = false;
				continueMode = true;
				hiddenLineData[0] = 1;
				modePrepare(LOOP_MODE_PRE_GAME);
			break;
			
			// Level selector for the game type in the low half. Direction 2 steps down and wraps
			// below 0 to the highest unlocked level; anything else steps up and wraps to 0 past 49
			// or past the unlocked limit. E.g. with level 3 unlocked, 3 + 1 becomes 0 and 0 − 1
			// becomes 3. Labels show the level 1-based.
			case 23:
				if(actionDirection == 2)
				{
					startLevel[actionTypeOrWindowNumber]--;
					if(startLevel[actionTypeOrWindowNumber] < 0) startLevel[actionTypeOrWindowNumber] = topUnlockedLevel[actionTypeOrWindowNumber];
				}
				else 
				{
					startLevel[actionTypeOrWindowNumber]++;
					if(startLevel[actionTypeOrWindowNumber] > 49 || startLevel[actionTypeOrWindowNumber] > topUnlockedLevel[actionTypeOrWindowNumber]) startLevel[actionTypeOrWindowNumber] = 0;
				}
				
				for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
	    		{
					coreRef.convertNumberToString(languageItems[languageIndex][20+actionTypeOrWindowNumber], startLevel[actionTypeOrWindowNumber]+1,0,0,false);
	    		}
			break;
			
			// Starts text entry into slot 0 (login) or 1 (password) with the given maximum length.
			// For the login, the current value is pre-filled into edit buffer 117 of every
			// language when it is shorter than 11 characters.
			case 97:
				targetTextItemSlot = actionTypeOrWindowNumber;    			
				maxInputTextLength = actionParam2;
				modePrepare(LOOP_MODE_INPUT_TEXT_CONTROL);
				if(targetTextItemSlot == 0 && textItems[114].length() < 11)
				{	
					for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
		    		{
						languageItems[languageIndex][117].append(textItems[114]);
		    		}
				}
			break;
			
			// Ends text entry; option 99 discards it. Otherwise slot 0 stores the edit buffer as
			// the login, as one StringBuffer shared by all languages, and slot 1 stores it as the
			// password with one star per character in text 116 for display. The login window 20
			// reopens either way.
			case 98:
				if(actionTypeOrWindowNumber != 99)
	    		{
					if(targetTextItemSlot == 0)
		    		{
		    			StringBuffer loginText = new StringBuffer(textItems[117].toString());
		    			for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
		    			{
		    				languageItems[languageIndex][114] = loginText;
		    			}
		    		}
		    		else if(targetTextItemSlot == 1)
		    		{
		    			textItems[115] = new StringBuffer(textItems[117].toString());
		    			textItems[116].setLength(0);
			    		for(int i=0;i<textItems[117].length();i++) textItems[116].append("*");
			    		for(int languageIndex = 0;languageIndex < TOTAL_LANGUAGES; languageIndex++)
		    			{
		    				languageItems[languageIndex][115] = textItems[115];
		    			}
		    		}
	    		}	    		
	    		winRef.initWindow(20);
	    		modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
			break;
			// Result of an online request, by option: 0 shows message 130, 3 and 5 show message
			// 134, 4 exits via 15, 1 shows window 14 when no lives are left or the score list
			// otherwise, and 6 opens the account window.
			case 35:
	    		hiddenLineData[7] = 0;
				if(actionTypeOrWindowNumber == 0) showNotificationWindow(130, 99, 0, false);
				else if(actionTypeOrWindowNumber == 4) doAction(15, 0, 0, false);
				else if(actionTypeOrWindowNumber == 3) showNotificationWindow(134, 99, 0, false);
				else if(actionTypeOrWindowNumber == 1)
				{
					if(lives == 0) winRef.initWindow(14);
					else doAction(20, 0, 0, false);
				}
				else if(actionTypeOrWindowNumber == 5) showNotificationWindow(134, 99, 0, false);
				else if(actionTypeOrWindowNumber == 6)
	    		{
					winRef.initWindow(21);
	    			modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
	    		}
	    	break;    	
			default:
			break;
		}
		// Every action that reaches this point plays click sound 2 if asked and forces a full
		// repaint.
		if(playSound) soundRef.playSound(2,1);
		clearScreen = true;
		return true;
	}

	/**
	 * Called when an online request completes; lastErrorCode -1 means success. For exec or auth
	 * answers (type 0), a successful login or registration, or any success while not logged in,
	 * marks the user authorized, resets game data and loads that user's config; a score answer
	 * (action 3) is parsed. The error test runs afterwards, so a parse failure that sets code 5 is
	 * reported instead of running the pending action.
	 */
	@Override
	public void doActionAfterServerAnswer() {
		/** ответ EXEC или AUTHORIZATION args1 - код ошибки*/
		if(onlineScoreRef.currentRequestType == 0) {
			if(onlineScoreRef.lastErrorCode == -1) {
				if(onlineScoreRef.isAutorized == false && onlineScoreRef.isPreAutorized == false || onlineScoreRef.lastActionId == 0 || onlineScoreRef.lastActionId == 1) {
					/** регистрация или авторизация: флаг авторизации*/
					onlineScoreRef.isAutorized = true;
					hiddenLineData[6] = 0;
					/** инициализируем данные */
					setInitialGameData();
					/** загружаем конфиг */
					funcRef.loadConfig(onlineScoreRef.userLogin);
					/** подрубаем звук */
					if(soundRef.isActive) soundRef.playSound(0, -1);
					else soundRef.stopSound(true);
				}
				/** продолжаем начальную загрузку */
				if(onlineScoreRef.lastActionId == 3) proceedScoresFromServerAnswer();
			}
			/** если вернулась ошибка, показываем ее */
			if(onlineScoreRef.lastErrorCode != -1) {
				// Codes other than 0 and 5 also drop authorization and send the message's close to
				// login (30). Messages are text 118 + code, so code 5 shows text 123.
				if(onlineScoreRef.lastErrorCode != 0 && onlineScoreRef.lastErrorCode != 5) {
					onlineScoreRef.isAutorized = false;
					onlineScoreRef.isPreAutorized = false;
					hiddenLineData[6] = 1;
					showNotificationWindow(118+onlineScoreRef.lastErrorCode, 30, 0, true);
				} else showNotificationWindow(118+onlineScoreRef.lastErrorCode, doActionAfterRequestError, doActionAfterRequestErrorOption, true); 
			} else {
				/** высчитываем отложенное действие после получения ответа */
				doAction(doActionAfterRequest, doActionAfterRequestOption, 0, false);
				// The pending action has run, so all deferred request state is reset to -1 or
				// empty, including any request parked for after login.
				doActionAfterRequest = -1;
				doActionAfterRequestOption = -1;
				doActionAfterRequestError = -1;
				doActionAfterRequestErrorOption = -1;
				requestActionAfterAuth = -1; 
				requestOptionAfterAuth = -1; 
				requestStringAfterAuth = "";
			}
		} else if(onlineScoreRef.currentRequestType == 1 || onlineScoreRef.currentRequestType == 2) {
			/** ответ SAVE или INITIALIZEGAME -- отображаем сохранение */
			if(onlineScoreRef.lastErrorCode == -1) {
				/** грузим то действие, которое отложили */
				doAction(doActionAfterRequest, doActionAfterRequestOption, 0, false);
				// A successful save or game-init answer runs the deferred action and clears the
				// consecutive failure count.
				connErrorCounter = 0;
			} else {
				// The third failure in a row shows a different message, and closing it ends the
				// game at once (999: no new ad request, which would fail again). A success resets
				// the count.
				if(++connErrorCounter < 3) showNotificationWindow(137, 36, 2, true);
				else showNotificationWindow(138, 15, 999, true);
			}
		}
	}

	/** загрузка скоров с сервера */
	private void proceedScoresFromServerAnswer() {
		// Parses the score answer from the third character on, as numbers ended by ':' or '#'.
		// Within a record the fields are board id, record id and three values written to texts 131
		// to 133; '#' starts the next record unless it is the last character. E.g. after the first
		// two characters, 1:57:3:12:900# stores record 57 for board 1. Any other character, or an
		// empty field such as '::', sets lastErrorCode to 5.
		int curNumber = 0, startPos = 2, k, currentSlotId = 0, boardId = -1;
		int updateFlag = 0, recordId = 0;
		try {
			char[] responseChars = onlineScoreRef.responseString.toCharArray();
			for(k = startPos; k < responseChars.length; k++) {
				if(responseChars[k] == '#' || responseChars[k] == ':' || responseChars[k] >= '0' && responseChars[k] <= '9'
					) {
				} else {
					onlineScoreRef.lastErrorCode = 5;
					break;
				}
				if(responseChars[k] == ':' || responseChars[k] == '#') {
					curNumber = Integer.valueOf(String.valueOf(responseChars, startPos, k - startPos));
					switch(currentSlotId) {
					case 0: /** id доски */
						boardId = curNumber;
						break;
					case 1: /** id записи */
						recordId = curNumber;
						// Only boards inside highScoresLastRecordId are stored, and only bits 0 to
						// 2 can be set in updateFlag.
						if(boardId >=0 && boardId < highScoresLastRecordId.length) {
							highScoresLastRecordId[boardId] = recordId;
							updateFlag |= (1 << boardId) & 0x07;
						}
						break;
					case 2: /** лвл */
					case 3: /** имя */
					case 4: /** очки */
						coreRef.convertNumberToString(textItems[129+currentSlotId], curNumber, 0, 0, false);
						break;
					}
					startPos = k + 1;
					currentSlotId++;
				}
				if(responseChars[k] == '#') {
					/** переходим к следующему рекорду */
					if (k != responseChars.length - 1) {
						currentSlotId = 0;
					}
				}
			}
			/** сбрасываем соотв. флаг загрузки */
			updateFlag = ~(updateFlag & 0x07);
			// Clears the pending-upload bit of every board that returned a record: e.g.
			// uploadDoneFlag 0b011 with board 1 confirmed becomes 0b001.
			uploadDoneFlag = uploadDoneFlag & 0x07;
			uploadDoneFlag = uploadDoneFlag & updateFlag;
			hiddenLineData[8] = uploadDoneFlag == 0 ? 0 : 1;
		} catch(Exception e) {
			onlineScoreRef.lastErrorCode = 5;
		}
	}

	/** сброс данных в начале игры*/
	private void setInitialGameData() {
		// Resets per-game values: score and both score accumulators to 0, one life, no pause, and
		// every spell's charge count (spellData[i][2]) together with its option slot 6 + i to 0.
		score = 0;
		scoreForBonus = 0;
		scoreForLive = 0;
		lives = 1;
		isPaused = false;
		for(int i=0;i< spellData.length;i++) {
			/** зарядка скилл-коэф.*/
			spellData[i][2] = 0;
			/** изи-скилл коэф. */
			optionsData[6+i][0] = 0;
		}
	}

	/**
	 * Prepares the level banner. Each background serves 13 levels (level 27 uses background 2),
	 * and its resource file is loaded only when it differs from the one in memory; otherwise
	 * loading is marked done at once. The banner joins the game type title, the level label with
	 * the 1-based level number, and text 34, shown in window 8.
	 */
	@Override
	protected void initPreGame() {
		int backgroundIndex;
		/** 13 уровней на фазу */
		backgroundIndex = currentLevel / 13;
		if(loadedBackGroundIndex != backgroundIndex) {
			coreRef.initLoadResources(assetsSizeFolder+"/res" + (backgroundIndex+BACKGROUNDS_START_INDEX) + ".dat", 0);
			levelLoadingStatus = LOADING_STATUS_BACKGROUND;
			loadedBackGroundIndex = backgroundIndex;
		} else {
			levelLoadingStatus = LOADING_STATUS_ALL_READY;
		}
		textItems[10].delete(0, textItems[10].length());
		StringBuffer interLevelText = new StringBuffer();
		// Two digits from the tenth level on, so currentLevel 9 shows 10.
		int digits = (currentLevel >= 9)?2:1;
		StringBuffer levelNumberText = new StringBuffer((digits == 1)? "0" : "00");
		coreRef.convertNumberToString(levelNumberText,currentLevel+1,0,digits,false);		
		interLevelText.append(textItems[30+gameType] + "\n\n"
				+ textItems[33] + levelNumberText + "\n\n" + textItems[34]);
		textItems[10] = interLevelText;
		winRef.initWindow(8);
	}

	/**
	 * Loads resources step by step each frame until the background is ready, then runs the banner
	 * window. Keys 7 and 9 open the rate and more-games links, and all key and touch state is
	 * cleared afterwards so the press is not handled again; errors starting the browser are
	 * ignored.
	 */
	@Override
	protected void inPreGame() {
		if(levelLoadingStatus != LOADING_STATUS_ALL_READY) {
			resInitReady = coreRef.loadResources();
			if(resInitReady && levelLoadingStatus == LOADING_STATUS_BACKGROUND) {
				levelLoadingStatus = LOADING_STATUS_ALL_READY;
			}
		}
		if(levelLoadingStatus == LOADING_STATUS_ALL_READY) {
			try {
				if ((coreRef.keyCode & Core.GAME_NUM_7) == Core.GAME_NUM_7) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(RATE_GAME_LINK));  
					IncaJewels.getInstance().startActivity(i);
					coreRef.keyCode = 0; coreRef.holdKeyStore = 0; coreRef.holdKeyCode = 0; coreRef.holdKeyCounter = 10;
					coreRef.tempKeyStore = 0; coreRef.pressedKey = 0;
					resetTouchVars();
				}
				if ((coreRef.keyCode & Core.GAME_NUM_9) == Core.GAME_NUM_9) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MORE_GAMES_LINK));  
					IncaJewels.getInstance().startActivity(i);
					coreRef.keyCode = 0; coreRef.holdKeyStore = 0; coreRef.holdKeyCode = 0; coreRef.holdKeyCounter = 10;
					coreRef.tempKeyStore = 0; coreRef.pressedKey = 0;
					resetTouchVars();
				}				
			} catch(Exception e) {
			}
			winRef.processWindow();
		}
	}

	/**
	 * Builds the level field, or redraws it around a loaded state, clears particles and text
	 * slots, and starts the level. A new level puts the rotator at cell (4, 4) with needCheck and
	 * inFall set, resets combo, spell, freeze and timer state, and flies the stones in. A loaded
	 * state skips the fly-in and starts at once.
	 */
	protected void initGame() {
		prepareLevelMap(loadGameState);
		
		funcRef.clearParticles();
		funcRef.clearTextSlots();
		clearScreen = true;
		tripleTouchStage = 0;
		
		if(!loadGameState) {
			/** -- * мечинг алгоритмом * -- */
			frameFieldY = 4;
			frameFieldX = 4;
			inFall = true;
			needCheck = true;
			rotateComplete = true;
			justMakeMove = false;
			chainCounter = 0;
			magicLastBeatColor = -1;
			freezeCountdown = 0; 
			secTimer = mSecTimer = 0; 
			addictiveCounter = 0;
			addictiveTimer = 0;
			// Pixel frame position: cell size times field coordinate plus the field offset, less
			// the backspot offsets used for all stone sprites.
			frameX = frameFieldX * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET - BACKSPOT_X_OFFSET;
			frameY = frameFieldY * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET - BACKSPOT_Y_OFFSET;
			
			// Even rows start with edge direction -1 and frame phase 1, odd rows with +1 and phase
			// 0.
			if(frameFieldY % 2 == 0) {
				framePhase = 1;frameEdgeDirection = -1;
			} else {
				framePhase = 0; frameEdgeDirection = 1;
			}
		}
		if(!loadGameState) prepareInterMode(INTER_MODE_FLY_IN);
		else {
			prepareInterMode(INTER_MODE_START_LEVEL);
			loadGameState = false;
		}
		coreRef.delayRepeatMode = true;
		coreRef.keyCode = 0;
		soundRef.playSound(1, 1);
	}

	/**
	 * Lays out a level from resArrayMapping[2], one byte per cell with levels stored back to back:
	 * finds the bounding box of used cells, centres it on screen, and draws the cell underlays
	 * into the background buffer. On a new level it also fills GameField, rolls random cells and
	 * sets the colour quotas and step budget. With loadGameStateMode the stones are kept and only
	 * the drawing and underlay flags are redone.
	 */
	private void prepareLevelMap(boolean loadGameStateMode) {
		if (loadGameStateMode == false) {
			for (int i = 0; i < GAME_FIELD_HEIGHT; i++) {
				for (int j = 0; j < GAME_FIELD_WIDTH; j++) {
					for (int z = 0; z < GameField[i][j].length; z++) {
						GameField[i][j][z] = 0;
					}
				}
			}
		}
		// The background buffer is cleared and the backdrop sprite 51 is centred on it; underlays
		// go on top, so paintInGame only copies this buffer.
		coreRef.clearScreen(gameFieldBackGround.getWidth(), gameFieldBackGround.getHeight(), 0, gameFieldFieldBackGraphics);
		gameFieldFieldBackGraphics.drawImage(mainSprites[51].spriteImages[0], (deviceScreenWidth - mainSprites[51].spriteImages[0].getWidth()) / 2, (deviceScreenHeight - mainSprites[51].spriteImages[0].getHeight()) / 2, TrantorGraphics.TOP
				| TrantorGraphics.LEFT);

		//высота HUD панели
		int tipsY = mainSprites[64].frameHeight;
		// HUD height is the hint panel, the time panel and the lower bar; a lower bar only 1 pixel
		// high counts as absent.
		int heroY = tipsY + mainSprites[69].frameHeight;
		panelHUDHeight = heroY + (mainSprites[71].frameHeight > 1 ? mainSprites[71].frameHeight : 0);
		if (deviceScreenHeight < 480) {		//для телефонов с разрешением меньше 480 не рисуем панель со счетом
			scoreTop = 0;
			// Very small screens (under 128 high, or exactly 320x240) get no HUD space at all.
			if (deviceScreenHeight < 128) panelHUDHeight = 0;
			if (deviceScreenWidth == 320 && deviceScreenHeight == 240) panelHUDHeight = 0;
		} else {
			// Taller screens reserve one and a half font lines at the top for the score.
			scoreTop = winRasterFontSet[3].frameHeight + winRasterFontSet[3].frameHeight / 2;
		}

		byte[] levelMaps = resArrayMapping[2];
		// Each level takes GAME_FIELD_WIDTH * GAME_FIELD_HEIGHT bytes, so level n starts at n
		// times that.
		int levelOffset = currentLevel * GAME_FIELD_WIDTH * GAME_FIELD_HEIGHT;
		int tempX;
		int tempY;
		boolean odd = false;

		fieldLeftEdge = GAME_FIELD_WIDTH;
		fieldRightEdge = 0;
		fieldTopEdge = GAME_FIELD_HEIGHT;
		fieldBottomEdge = 0;
		for (int i = 0; i < GAME_FIELD_HEIGHT; i++) {
			for (int j = 0; j < GAME_FIELD_WIDTH; j++) {
				tempX = j;
				tempY = i;
				// Cell codes: 0 no cell, 12 granite, 1 to 8 a fixed stone index of code − 1, 9 a
				// random colour; 21 to 29 are chained stones and codes above 30 carry a bonus,
				// both with the cell code in the last digit. For the bounds only the last digit
				// matters.
				int cellType = levelMaps[tempY * GAME_FIELD_WIDTH + levelOffset + tempX];
				if (cellType >= 20) cellType %= 10;
				if (cellType != 0 && cellType != 12) {
					if(tempY < fieldTopEdge) {
						fieldTopEdge = tempY;
					}
					if (tempY > fieldBottomEdge) {
						fieldBottomEdge = tempY;
					}
					if (tempX < fieldLeftEdge) {
						fieldLeftEdge = tempX;
					}
					// odd ends up true when an odd row reaches the rightmost column; odd rows sit
					// half a stone to the right, so such a field is half a stone wider. An even
					// row clears it only when it pushes the edge further right.
					if (tempX >= fieldRightEdge) {
						if ((tempY % 2) != 0) {	//нечетная строка
							odd = true;
						} else {				//четная строка
							if (fieldRightEdge != tempX) {
								odd = false;
							}
						}
						fieldRightEdge = tempX;
					}
				}
			}
		}
		// Right and bottom become exclusive limits; all loops below run left ≤ x < right and top ≤
		// y < bottom.
		fieldRightEdge += 1;
		fieldBottomEdge += 1;

		int fieldColumns = (fieldRightEdge - fieldLeftEdge);
		int currentFieldWidth = (fieldColumns * STONE_WIDTH) + (odd ? STONE_WIDTH / 2 : 0);
		int currentFieldHeight = (fieldBottomEdge - fieldTopEdge) * STONE_HEIGHT;
		// Centres the used columns: e.g. a 480 screen, 9 columns of 48 and an odd right row give
		// width 456 and offset (480 − 456) / 2 = 12, less fieldLeftEdge columns so column indices
		// can be used directly.
		int fieldOffsetX = (((deviceScreenWidth - currentFieldWidth) / 2) - fieldLeftEdge * STONE_WIDTH);
		// A further shift of a quarter of the stone-to-backspot difference to the right for fields
		// without the half-stone overhang, or an eighth to the left for those with it.
		GAME_FIELD_LEFT_EDGE_OFFSET = fieldOffsetX + (!odd ?  (STONE_WIDTH - BACKSPOT_X_OFFSET) / 4 : -(STONE_WIDTH - BACKSPOT_X_OFFSET) / 8);
		// Vertical centring: above 240 pixels the top reserve is scoreTop plus one font line, and
		// the field is centred in what remains above the HUD. E.g. height 800, reserve 50, HUD 150
		// and 9 rows of 60 give 50 + (800 − 150 − 50 − 540) / 2 = 80, less fieldTopEdge rows.
		GAME_FIELD_TOP_EDGE_OFFSET = (((deviceScreenHeight > 240) ? scoreTop + winRasterFontSet[3].frameHeight : 0) + (deviceScreenHeight - panelHUDHeight - ((deviceScreenHeight > 240) ? scoreTop + winRasterFontSet[3].frameHeight : 0) - currentFieldHeight) / 2) - fieldTopEdge * STONE_HEIGHT;
		if (loadGameStateMode == false) {
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = levelMaps[tempY * GAME_FIELD_WIDTH + levelOffset + tempX];
					int bonusType = 0;
					boolean isChainedStone = false;
					// Bonus code example: 45 gives bonus ((45 − 30) / 10) + 1 = 2 on cell code 5;
					// 25 is a chained stone with cell code 5.
					if (cellType > 20) {
						if (cellType > 30) {
							bonusType = ((cellType - 30) / 10) + 1;
						} else {
							isChainedStone = true;
						}
						cellType %= 10;
					}
					if (cellType != 0 && cellType != 12) {		//рисуем тень и подложку ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						int shadowOffset = 0;
						// Shadow offset per known underlay width, from 2 pixels at width 16 up to
						// 12 at 128; any other width draws the shadow right under the cell.
						if(mainSprites[50].frameWidth == 16) {
							shadowOffset = 2;
						} else if(mainSprites[50].frameWidth == 30) {
							shadowOffset = 3;
						} else if(mainSprites[50].frameWidth == 44) {
							shadowOffset = 5;
						} else if(mainSprites[50].frameWidth == 64) {
							shadowOffset = 6;
						} else if(mainSprites[50].frameWidth == 100) {
							shadowOffset = 9;
						} else if(mainSprites[50].frameWidth == 128) {
							shadowOffset = 12;
						}
						mainSprites[73].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET + shadowOffset, posY - BACKSPOT_Y_OFFSET + shadowOffset, 0, 1);
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, 0, 1);
					}
					if (cellType == 9 && cellType != 12) {		//массив заполняется просто нулями
						for (int z = 0; z < GameField[tempY][tempX].length; z++) {
							GameField[tempY][tempX][z] = 0;
						}
					} else {
						// Non-random cells get their stone now; a chained code becomes
						// STATUS_CHAIN_LOCKED_CELL, otherwise a bonus code adds its bonus.
						addCell(tempX, tempY, cellType);
						if (isChainedStone == true) {
							GameField[tempY][tempX][CELL_STATUS] = STATUS_CHAIN_LOCKED_CELL;
						} else if (bonusType != 0) {					//бонусы
							addBonus(tempX, tempY, bonusType);
						}
					}
				}
			}

			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = levelMaps[tempY * GAME_FIELD_WIDTH + levelOffset + tempX];
					if (cellType % 10 == 9) {
						// Random cells were zeroed in the first pass, so they do not count as
						// neighbours here. The colour is rerolled up to 31 times until no
						// neighbour survives the difficulty trim; otherwise the last roll stays.
						// A chained or bonus random cell gets its chain or bonus after the colour.
						boolean clearWay = false;
						//подбираем случайный цвет без готовых линий, не более 31 попытки
						for (int attempt = 0; clearWay == false && attempt <= 30; attempt++) {
							addCell(tempX, tempY, 9);
							if (checkAround(tempX, tempY, 1) == 2) {
								clearWay = true;
							}
						}
						if (cellType > 20 && cellType < 30) {
							GameField[tempY][tempX][CELL_STATUS] = STATUS_CHAIN_LOCKED_CELL;
						} else if (cellType > 30) {
							addBonus(tempX, tempY, ((cellType - 30) / 10) + 1);
						}
					}
					// Code 8 and chained cells get a marked underlay and a score factor in index
					// 17: 2 for code 8 and 4 for chained, read by proceedDeadStones.
					if (cellType == 8 || (cellType > 20 && cellType < 30)) {				//особая подложка ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						GameField[tempY][tempX][17] = cellType == 8 ? 2 : 4;
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, cellType == 8 ? 1 : 2, 1);
					}
				}
			}

			/// calculating how much stones need to be removed
			for (int i = 0; i < localStonesToComplete.length; i++) {
				localStonesToComplete[i] = 0;
			}
			int totalStonesCounter = 0;
			int cnt = 0;
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					// Quota base: every cell whose stone index is below STONES_QUANTITY counts
					// once, and every third of the remaining cells in the box counts as well.
					if (GameField[tempY][tempX][STONE_INDEX] < STONES_QUANTITY) {
						localStonesToComplete[GameField[tempY][tempX][STONE_INDEX]]++;
						++totalStonesCounter;
					} else {
						if (cnt++ % 3 == 0) {
							++totalStonesCounter;
						}
					}
				}
			}
			int levelStonesCounter = totalStonesCounter + currentLevel / 10;

			// Target count: e.g. 60 counted cells on level 25 outside meditation give 62 and 2 ×
			// 62 + 60 + 20 = 204 stones; meditation uses the 62 only once.
			stonesToComplete = (gameType == GAME_TYPE_MEDITATION ? 1 : 2) * (levelStonesCounter) + totalStonesCounter + (totalStonesCounter) / 3;
			levelStonesToComplete = stonesToComplete;
			// Default step budget: two thirds of the target, less a tenth of that for each
			// difficulty step below 2; for 204 stones that is 136 − 13 × (2 − difficulty).
			baseStepValue = ((stonesToComplete / 3) * 2) - ((stonesToComplete / 3) * 2 / 10) * ((2 - difficultyLevel));

			int totalTaskStonesCounter = 0;
			// The target is split evenly over the colours, into the live quotas and their copies
			// at i + STONES_QUANTITY; the remainder is dropped from stonesToComplete, e.g. 204 / 7
			// = 29 each and a target of 203.
			for (int i = 0; i < STONES_QUANTITY; i++) {
				int stones = (stonesToComplete / STONES_QUANTITY);
				totalTaskStonesCounter += stones;
				localStonesToComplete[i] = stones;
				localStonesToComplete[i + STONES_QUANTITY] = stones;
			}
			if ((stonesToComplete - totalTaskStonesCounter) != 0) stonesToComplete = totalTaskStonesCounter;

			// Type 2 also starts with the first colour as the only one that counts, then falls
			// through to share the timed budget of type 1.
			switch (gameType) {
			case 2:
				stepByStepCurrentStoneIndex = 0;
			case 1:
				// Game types 1 and 2 run on the clock and recompute the step budget from the
				// rounded total. For 70 stones this is (69 + 23 * difficultyLevel + 14) * 10, so
				// 830 on difficulty 0.
				baseStepValue = (stonesToComplete / 3) * 3 + (stonesToComplete / 3) * (difficultyLevel);
				baseStepValue += stonesToComplete / 5;
				baseStepValue *= 10;
				break;
			}
			// Levels start with the full budget; the HUD bar shows currentStepValue as a share of
			// baseStepValue.
			currentStepValue = baseStepValue;
		} else {		//игра в режиме loadGameStateMode
			// A loaded state keeps the saved quotas and budget; only the original target is taken
			// from the current count, and the underlays are redrawn.
			levelStonesToComplete = stonesToComplete;
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = levelMaps[tempY * GAME_FIELD_WIDTH + levelOffset + tempX];
					if (cellType > 20) cellType %= 10;
					if (cellType != 0 && cellType != 12) {		//рисуем тень и подложку ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						int shadowOffset = 0;
						if(mainSprites[50].frameWidth == 16) {
							shadowOffset = 2;
						} else if(mainSprites[50].frameWidth == 30) {
							shadowOffset = 3;
						} else if(mainSprites[50].frameWidth == 44) {
							shadowOffset = 5;
						} else if(mainSprites[50].frameWidth == 64) {
							shadowOffset = 6;
						} else if(mainSprites[50].frameWidth == 100) {
							shadowOffset = 9;
						} else if(mainSprites[50].frameWidth == 128) {
							shadowOffset = 12;
						}
						mainSprites[73].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET + shadowOffset, posY - BACKSPOT_Y_OFFSET + shadowOffset, 0, 1);
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, 0, 1);
					}
				}
			}
			for (tempY = fieldTopEdge; tempY < fieldBottomEdge; tempY++) {
				for (tempX = fieldLeftEdge; tempX < fieldRightEdge; tempX++) {
					int cellType = levelMaps[tempY * GAME_FIELD_WIDTH + levelOffset + tempX];
					if (cellType == 8 || (cellType > 20 && cellType < 30)) {				//особая подложка ячейки
						int posX = STONE_WIDTH * tempX + GAME_FIELD_LEFT_EDGE_OFFSET + ((tempY % 2) != 0 ? (STONE_WIDTH / 2) : 0);
						int posY = STONE_HEIGHT * tempY + GAME_FIELD_TOP_EDGE_OFFSET;
						GameField[tempY][tempX][17] = cellType == 8 ? 2 : 4;
						mainSprites[50].drawPhase(gameFieldFieldBackGraphics, posX - BACKSPOT_X_OFFSET, posY - BACKSPOT_Y_OFFSET, cellType == 8 ? 1 : 2, 1);
					}
				}
			}
		}
		for (int i = 0; i < localStonesBlinkingPhases.length; i++) {
			localStonesBlinkingPhases[i] = i;
		}

		//!!! Рисуем панельку подсказок.
		if (mainSprites[64].frameHeight > 1) {
			// Hint panel centred at the bottom, above the lower bar when that bar exists.
			int panelX = (deviceScreenWidth - mainSprites[64].frameWidth) / 2;
			int panelY = deviceScreenHeight - mainSprites[64].frameHeight - (mainSprites[71].frameHeight > 1 ? mainSprites[71].frameHeight : 0);
			mainSprites[64].drawPhase(gameFieldFieldBackGraphics, panelX, panelY, 0, 0);
		}
	}

	/**
	 * Writes a fresh stone into a cell and returns its stone index. Odd rows are placed half a
	 * stone to the right. Codes 1 to 8 give index code − 1 and status resting, 9 a random colour 0
	 * to 6 (a draw up to 699 divided by 100), 12 granite with index 255, and 0 only marks the cell
	 * empty and keeps its old index. The drawn position starts at the target and the fall links 9
	 * to 12 are cleared to -1.
	 */
	private int addCell(int x, int y, int cellType) {
		int[] currentStone = GameField[y][x];		//[x,y] stone
		currentStone[0] = STONE_WIDTH * x + GAME_FIELD_LEFT_EDGE_OFFSET + ((y % 2) != 0 ? (STONE_WIDTH / 2) : 0);
		currentStone[1] = STONE_HEIGHT * y + GAME_FIELD_TOP_EDGE_OFFSET;
		currentStone[3] = 0;	//img phase
		currentStone[4] = 0;	//счетчик анимации
		if (cellType != 0 && cellType <= 9) {
			currentStone[CELL_STATUS] = STATUS_STATIC_ACTIVE_CELL;		///only stone
			if (cellType == 9) {		//случайный цвет
				currentStone[STONE_INDEX] = coreRef.randomizator(699) / 100;
			} else {
				currentStone[STONE_INDEX] = cellType - 1;
			}
			// Index 2 is the sprite drawn for the cell, normally equal to the stone index.
			currentStone[2] = currentStone[STONE_INDEX] + 0;
		} else if (cellType == 12) {	//granite
			currentStone[CELL_STATUS] = STATUS_WALL_CELL;
			currentStone[STONE_INDEX] = 255;		//granite stone type
			currentStone[2] = 0;		//start image phase (from sprite)
		} else if (cellType == 0) {
			currentStone[CELL_STATUS] = STATUS_EMPTY_CELL;
		}
		currentStone[6] = currentStone[0];	//начальная координаты Х шарика для анимации
		currentStone[7] = currentStone[1];	//начальная координаты Y шарика для анимации
		currentStone[8] = 0;	//параметры для анимации падения шаров
		currentStone[9] = -1;		//координаты Х шарика куда перемещаемся
		currentStone[10] = -1;	//координаты Y шарика куда перемещаемся
		currentStone[11] = -1;	//координаты Х шарика откуда перемещаемся
		currentStone[12] = -1;	//координаты Y шарика откуда перемещаемся
		currentStone[13] = 0;
		currentStone[14] = 0;
		currentStone[16] = 0;		//marked
		return (currentStone[STONE_INDEX]);
	}

	/**
	 * Collects the cells in straight lines through (posX, posY) along the three hex axes into
	 * aroundStones as (x, y) pairs, centre first, and returns the ints used (2 per cell).
	 * timeOutStones gets 1 for the centre and 2, 3 and so on outward on each side as explosion
	 * delays. action 0 keeps lines of three or more (a return above 2 is a match), 1 tests a new
	 * stone by difficulty, and 3 takes every cell up to the edge or granite.
	 */
	private int checkAround(int posX, int posY, int action) {		//поиск соседних шаров по трем линиям; возвращает заполненную длину aroundStones
		int points = 0;

		// A wildcard centre (index 16 equal to 1) returns 2 at once unless action is 2.
		if (GameField[posY][posX][16] == 1 && action != 2) {		//действие "не тыркнуть".
			points = 2;
		} else {
			// Stone index 7 never forms lines; such a centre returns 0.
			if (GameField[posY][posX][STONE_INDEX] != 7) {		//камешек типа 7 не проверяем
				boolean evenY;
				int sameStoneCounter = 0;		//for search ring or horizontal bar (_o_o_ or Ooo)
				points = 0;
				timeOutStones[points >> 1] = 1;	///первая ячейка забита 1, дальше номера шагов по линии

				this.aroundStones[points++] = posX;
				aroundStones[points++] = posY;

				// lineID 0 is the horizontal row, -1 runs up-left and down-right, +1 up-right and
				// down-left. Each pass walks both directions one cell per loop until both have
				// stopped.
				for (int lineID = -1; lineID < 2; lineID++) {		//номер линии направления: -1, 0, +1 (все остальные - забиты)
					int maxPoints = points;		//текущий предел массива (для сравнения)
					int oposCounter = 2;	// condition for two equal addresses in line (direction of filling for future find) one step down
					int posCounter = 2;	// condition for two equal addresses in line (direction of filling for future find) one step up

					boolean posEnabled = true;
					boolean oposEnabled = true;
					int checkPosX = posX;		//текущие координаты ячейки в цикле (direction up)
					int checkPosY = posY;		//текущие координаты ячейки в цикле (direction up)
					int checkOposX = posX;		//текущие координаты опоссной ячейки в цикле (direction down)
					int checkOposY = posY;		//текущие координаты опоссной ячейки в цикле (direction down)

					do {
						if (lineID == 0) {
							--checkPosX;	//horizontal line
							++checkOposX;	//horizontal line
						} else {
							// Diagonal steps depend on row parity because odd rows sit half a
							// stone right: going up-left from an even row moves one column left,
							// from an odd row it keeps the column, and the down direction mirrors
							// this.
							evenY = (((checkPosY & 1) == 0) ? true : false);
							boolean evenOposY = (((checkOposY & 1) == 0) ? true : false);
							if (lineID == -1) {
								checkPosX -= evenY ? 1 : 0;
								checkOposX += !evenOposY ? 1 : 0;
							} else if (lineID == 1) {
								checkPosX += !evenY ? 1 : 0;
								checkOposX -= evenOposY ? 1 : 0;
							}
							--checkPosY;
							++checkOposY;
						}

						// A direction stops at the box edge or granite (index 255). The right and
						// bottom tests use equality because the walk moves one column or row at a
						// time, and the bounds are tested before the array is read.
						if ((posEnabled == true) && (checkPosX < fieldLeftEdge || checkPosX == fieldRightEdge || checkPosY < fieldTopEdge || checkPosY == fieldBottomEdge || GameField[checkPosY][checkPosX][STONE_INDEX] == 255)) posEnabled = false;	//либо левый, либо правый край, либо топ(1) либо гранит
						if ((oposEnabled == true) && (checkOposX < fieldLeftEdge || checkOposX == fieldRightEdge || checkOposY < fieldTopEdge || checkOposY == fieldBottomEdge || GameField[checkOposY][checkOposX][STONE_INDEX] == 255)) oposEnabled = false;		//либо левый, либо правый край, либо топ(1) либо гранит

						// Only cells with a status bit in 0x132 can extend the line; a matching
						// colour, a wildcard (except for action 1) or action 3 adds the cell with
						// the next delay.
						if (posEnabled == true && (GameField[checkPosY][checkPosX][CELL_STATUS] & 0x132) != 0) {
							if (GameField[checkPosY][checkPosX][STONE_INDEX] == GameField[posY][posX][STONE_INDEX] || ((GameField[checkPosY][checkPosX][16] == 1) && action != 1) || action == 3) {
								timeOutStones[points >> 1] = posCounter++;
								this.aroundStones[points++] = checkPosX;
								aroundStones[points++] = checkPosY;
								if (GameField[checkPosY][checkPosX][CELL_STATUS] == STATUS_DISAPPEARING_CELL)sameStoneCounter++;
								// A wildcard that joins takes the centre's colour here, which
								// changes the field even when the call is only a check.
								if (GameField[checkPosY][checkPosX][16] == 1)		//если промеченный шар, то меняем цвет на цвет центра
								{
									GameField[checkPosY][checkPosX][STONE_INDEX] = GameField[posY][posX][STONE_INDEX];
								}
							} else {
								posEnabled = false;
							}
						} else posEnabled &= false;
						if (oposEnabled == true && (GameField[checkOposY][checkOposX][CELL_STATUS] & 0x132) != 0) {
							if (GameField[checkOposY][checkOposX][STONE_INDEX] == GameField[posY][posX][STONE_INDEX] || ((GameField[checkOposY][checkOposX][16] == 1) && action != 1) || action == 3) {
								timeOutStones[points >> 1] = oposCounter++;
								this.aroundStones[points++] = checkOposX;
								aroundStones[points++] = checkOposY;
								if (GameField[checkOposY][checkOposX][CELL_STATUS] == STATUS_DISAPPEARING_CELL)sameStoneCounter++;
								if (GameField[checkOposY][checkOposX][16] == 1)		//если промеченный шар, то меняем цвет на цвет центра
								{
									GameField[checkOposY][checkOposX][STONE_INDEX] = GameField[posY][posX][STONE_INDEX];
									continue;
								}
							} else {
								oposEnabled &= false;
								continue;
							}
						} else {
							oposEnabled = false;
							continue;
						}
					} while (posEnabled != false || oposEnabled != false);
					// Line pruning for action 0: a line that added fewer than two cells (points −
					// maxPoints below 4 ints), or that holds two or more cells already exploding,
					// is rolled back.
					if (action == 0 && ((points - maxPoints < 4) || sameStoneCounter >= 2)) {
						points = maxPoints;
					} else if (action == 1 && difficultyLevel != 0) {			//check for hole
						if (difficultyLevel == 1) {		//normal game
							if (lineID == 0) {
								if (points - maxPoints < 4) {
									points = maxPoints;
								}
							}
						} else if (difficultyLevel == 2) {		//hard game
							if (points - maxPoints < 4) {
								points = maxPoints;
							}
						}
					}
				}
			}
		}
		return (points);
	}

	/**
	 * Moves a stone's state (ints 2 to 16) into the destination and leaves the source empty and
	 * unmarked. Target coordinates 0 and 1 are not copied while the drawn position 6 and 7 is, so
	 * the stone is animated from where it was toward the new cell. The destination is marked
	 * falling with the through-fall flag cleared.
	 */
	private void stoneCopy(int srcX, int srcY, int destX, int destY) {
		for (int i = 2; i < 17; i++) {
			GameField[destY][destX][i] = GameField[srcY][srcX][i];
		}
		GameField[srcY][srcX][CELL_STATUS] = STATUS_EMPTY_CELL;
		GameField[srcY][srcX][16] = 0;
		GameField[destY][destX][CELL_STATUS] = STATUS_IN_FALL_CELL;
		GameField[destY][destX][8] = 0;
	}

	/*
	 * Check single stone for fall possibility (moving straight down or diagonally)
	 * x - source X position of stone
	 * y - source Y position of stone
	 */
	private void checkFallStone(int x, int y) {
		// First advances a stone that is already moving, then lets a resting stone claim a free
		// cell below. Speeds are fixed pixel steps per frame chosen by screen width.
		boolean fall = false;
		boolean fallThrow = false;
		// cells passed through by the falling stone
		int coordX2 = -1;
		int coordY2 = -1;
		int coordX = -1;
		int coordY = -1;
		int side = 0;
		
		int stoneX = x;
		int stoneY = y + 1;
		
		// [0],[1] - target position, [6],[7] - drawn position, [5] - cell state
		int[] s = GameField[y][x];

		if (s[CELL_STATUS] == STATUS_IN_FALL_CELL || s[CELL_STATUS] == STATUS_IN_ROTATE_CELL) {
			if (s[CELL_STATUS] == STATUS_IN_ROTATE_CELL) {
				// rotation in progress - move stone visually
				if (s[7] != s[1]) {
					// Rotating stones move on both axes at once until they reach the row, then
					// finish x alone. The move ends after the four frames counted down in index 13
					// whatever the distance, and the final snap puts the stone exactly on its
					// target.
					if (deviceScreenWidth >= 1080) {
						s[7] += ( s[7] > s[1] ? -28 : 28 );
						s[6] += ( s[6] < s[0]? 13 : -13 );
					} else if (deviceScreenWidth >= 720) {
						s[7] += ( s[7] > s[1] ? -22 : 22 );
						s[6] += ( s[6] < s[0]? 11 : -11 );
					} else if (deviceScreenWidth >= 480) {
						s[7] += ( s[7] > s[1] ? -16 : 16 );
						s[6] += ( s[6] < s[0]? 8 : -8 );
					} else if (deviceScreenWidth >= 320) {
						s[7] += ( s[7] > s[1] ? -10 : 10 );
						s[6] += ( s[6] < s[0]? 5 : -5 );
					} else if (deviceScreenWidth >= 240) {
						s[7] += ( s[7] > s[1] ? -4 : 4 );
						s[6] += ( s[6] < s[0]? 2 : -2 );
					}
				} else {
					if (deviceScreenWidth >= 1080) {
						s[6] += ( s[6] > s[0]? -13 : 13 );
					} else if (deviceScreenWidth >= 720) {
						s[6] += ( s[6] > s[0]? -11 : 11 );
					} else if (deviceScreenWidth >= 480) {
						s[6] += ( s[6] > s[0]? -8 : 8 );
					} else if (deviceScreenWidth >= 320) {
						s[6] += ( s[6] > s[0]? -6 : 6 );
					} else if (deviceScreenWidth >= 240) {
						s[6] += ( s[6] > s[0]? -4 : 4 );
					}
				}
			} else {
				// Falling stones move down every frame; their x moves toward the target only when
				// index 8 is 0, so a stone dropping two rows through a gap stays in its column.
				if (s[7] != s[1]) {
					if (deviceScreenWidth >= 1080) {
						s[7] += 28;
					} else if (deviceScreenWidth >= 720) {
						s[7] += 22;
					} else if (deviceScreenWidth >= 480) {
						s[7] += 16;
					} else if (deviceScreenWidth >= 320) {
						s[7] += 8;
					} else if (deviceScreenWidth >= 240) {
						s[7] += 6;
					}
				}
				if (s[8] == 0 && s[6] != s[0]) {
					if (deviceScreenWidth >= 1080) {
						s[6] += ( s[6] < s[0]? 13 : -13 );
					} else if (deviceScreenWidth >= 720) {
						s[6] += ( s[6] < s[0]? 11 : -11 );
					} else if (deviceScreenWidth >= 480) {
						s[6] += ( s[6] < s[0]? 7 : -7 );
					} else if (deviceScreenWidth >= 320) {
						s[6] += ( s[6] < s[0]? 5 : -5 );
					} else if (deviceScreenWidth >= 240) {
						s[6] += ( s[6] < s[0]? 3 : -3 );
					}
				}
			}

			// && binds tighter than ||: a falling stone ends when it reaches its target row, a
			// rotating one when its frame counter passes zero. The decrement only runs for
			// rotating stones.
			if (s[7] >= s[1] && s[CELL_STATUS] == STATUS_IN_FALL_CELL || s[CELL_STATUS] == STATUS_IN_ROTATE_CELL && ( s[13]-- == 0)) {
				// movement finished
				if (s[CELL_STATUS] == STATUS_IN_ROTATE_CELL) {
					rotateComplete = true;
					needCheck = true;
				} else {
					// A landed stone frees the cells it reserved on the way (indices 9 and 10, 11
					// and 12) if they are still reserved.
					if (s[9] != -1 && GameField[s[10]][s[9]][CELL_STATUS] == STATUS_BLOCK_CELL) GameField[s[10]][s[9]][CELL_STATUS] = STATUS_EMPTY_CELL;
					if (s[11] != -1 && GameField[s[12]][s[11]][CELL_STATUS] == STATUS_BLOCK_CELL) GameField[s[12]][s[11]][CELL_STATUS] = STATUS_EMPTY_CELL;
				}

				// A granite cell carried by a rotation returns to wall status; any other stone
				// becomes resting, and a landing sets stoneFallComplete for the landing sound.
				if (s[STONE_INDEX] != 255) {
					if (s[CELL_STATUS] == STATUS_IN_FALL_CELL) {
						stoneFallComplete = true;
					}
					s[CELL_STATUS] = STATUS_STATIC_ACTIVE_CELL;
				} else {
					s[CELL_STATUS] = STATUS_WALL_CELL;
				}
				
				s[7] = s[1];
				s[6] = s[0];
			} else {
				// stone is still moving
				inFall = true;
			}
		}

		// Nothing falls while frozen, and only rows with a row below them (y ≤ bottom − 2) can
		// fall.
		if (freezeCountdown == 0 && s[CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL && y <= fieldBottomEdge - 2) {
			// try to fall relative below
			if (x == fieldLeftEdge || x == fieldRightEdge - 1) {
				// check edge cell
				if ((y & 1) != 0 && x == fieldLeftEdge) {
					// left edge: the cell aside is on the right
					side = 1;
				} else if ((y & 1) == 0 && x == fieldRightEdge - 1) {
					// right edge: the cell aside is on the left
					side = -1;
				}
				
				// Edge stones fall straight when that cell is empty or reserved. side stays 0
				// where the second cell below lies outside the box, so those stones can only fall
				// straight down.
				if (GameField[stoneY][x][CELL_STATUS] == STATUS_EMPTY_CELL || GameField[stoneY][x][CELL_STATUS] == STATUS_BLOCK_CELL) {
					stoneX = x;
					fall = true;
					
					if (side != 0 && GameField[stoneY][x + side][CELL_STATUS] == STATUS_EMPTY_CELL) {
						// the cell aside below is free as well
						coordX2 = x + side;
						coordY2 = y + 1;
					}
					
				} else if ((side != 0 && GameField[stoneY][x + side][CELL_STATUS] == STATUS_EMPTY_CELL) || (side < 0 && GameField[stoneY][x + side][CELL_STATUS] == STATUS_BLOCK_CELL)) {
					stoneX = x + side;
					fall = true;
				}
			} else {
				// Inside the box the two cells below are x − 1 and x for even rows and x and x + 1
				// for odd rows, so side names the non-straight one.
				if ((y & 1) == 0) {
					side = -1;
				} else {
					side = 1;
				}
			
				// When both cells are free the stone falls straight and remembers the side cell.
				// When only the side cell is free and the straight one holds a settled stone (not
				// through-falling, not reserved), fallThrow marks a diagonal move, which rules out
				// the two-row drop. The last branch is the mirror case.
				if (GameField[stoneY][x + side][CELL_STATUS] == STATUS_EMPTY_CELL && GameField[stoneY][x][CELL_STATUS] == STATUS_EMPTY_CELL) {
					stoneX = x;
					fall = true;
					
					// both cells below are free: remember the one aside
					coordX2 = x + side;
					coordY2 = stoneY;
					
				} else if (GameField[stoneY][x + side][CELL_STATUS] == STATUS_EMPTY_CELL) {
					stoneX = x + side;
					fall = true;
					if (GameField[stoneY][x][8] != 1 && GameField[stoneY][x][CELL_STATUS] != STATUS_BLOCK_CELL) {
						fallThrow = true;
					}
				} else if (GameField[stoneY][x][CELL_STATUS] == STATUS_EMPTY_CELL) {
					stoneX = x;
					fall = true;
					if (GameField[stoneY][x + side][8] != 1 && GameField[stoneY][x + side][CELL_STATUS] != STATUS_BLOCK_CELL) {
						fallThrow = true;
					}
				}
			}
			if (fall) {
				// free cell two rows below: fall through
				if (y < fieldBottomEdge - 2 && (GameField[y + 2][x][CELL_STATUS] == STATUS_EMPTY_CELL || GameField[y + 2][x][CELL_STATUS] == STATUS_BLOCK_CELL)) {
					// Two-row drop: if (x, y + 2) is empty or reserved and the move is not
					// diagonal, the stone goes there directly, passing between the cells below.
					// The cell it would have entered becomes coordX/Y and fallThrow now means
					// reserve them. A diagonal move clears the flag and moves only one row.
					if (!fallThrow) {
						coordX = stoneX;
						coordY = stoneY;
						stoneX = x;
						stoneY++;
					}
					
					if (!fallThrow) {
						fallThrow = true;
					} else {
						fallThrow = false;
					}
				} else {
					fallThrow = false;
				}
				// move stone to its new cell
				stoneCopy(x, y, stoneX, stoneY);
				
				s = GameField[stoneY][stoneX];
				
				// Reserved cells cannot be filled by other stones during the drop, and index 8 = 1
				// keeps this stone from drifting sideways. Links 9 to 12 hold the reserved cells,
				// or -1, so the landing can free them.
				if (fallThrow) {
					GameField[coordY][coordX][CELL_STATUS] = STATUS_BLOCK_CELL;
					if (coordX2 != -1) GameField[coordY2][coordX2][CELL_STATUS] = STATUS_BLOCK_CELL;
					s[8] = 1;
				}
				s[9] = coordX;
				s[10] = coordY;
				s[11] = coordX2;
				s[12] = coordY2;

				// Any move keeps inFall set, so proceedControls refuses turns and needCheck is
				// only raised once everything has landed.
				inFall = true;
			}
		}
	}

	/**
	 * Per-frame game step. Pause keys, windows, particles and inter-level animations come first.
	 * Then stones fall, matches are resolved once the field is settled after a turn or fall, cells
	 * animate and explode, holes refill, and bonuses are granted. Level end or time-out is checked
	 * next, and only then input is read and timers ticked. The score gained over the frame feeds
	 * the bonus and extra-life accumulators.
	 */
	@Override
	protected void inGame() {
		int i, j;
		int scoreStore;

		int d;

		// Right soft key, # or Back pauses the game (action 13) when no window is open.
		if ((coreRef.keyCode & Core.GAME_KEY_RIGHT_SOFT) == Core.GAME_KEY_RIGHT_SOFT || (coreRef.keyCode & Core.GAME_KEY_POUND) == Core.GAME_KEY_POUND || winRef.isBackPressed) {
			if (!winRef.isActive) {
				doAction(13, 0, 0, true);
				coreRef.keyCode = 0;
				winRef.isBackPressed = false;
				return;
			}			
		}
		
		if (winRef.isActive) {
			winRef.processWindow();
			return;
		}
		
		funcRef.proceedParticles();
		
		scoreStore = score;
		// While an inter-level animation runs it owns the frame and the field logic below is
		// skipped.
		if (proceedInterLevel()) {
			return;
		}

		stoneFallComplete = false;
			

		{
			// switchFall keeps last frame's state, so the change from moving to still raises
			// needCheck once.
			boolean switchFall = inFall;
			// mark that no stones are in suspended state
			inFall = false;
			// Step 1: go downside and check each stone for fall possibility
			for (i = fieldBottomEdge - 1; i > fieldTopEdge - 1; i--) {
				// Rows are scanned bottom-up so a stone can move into a cell freed this same frame
				// by the stone below; each row is scanned left-to-right or right-to-left at
				// random.
				if (coreRef.randomizator(1000) > 500) {
					for (j = fieldRightEdge - 1; j >= fieldLeftEdge; j--) {
						checkFallStone(j, i);
					}
				} else {
					for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
						checkFallStone(j, i);
					}
				}
			}
			
			// all movement has just stopped
			if (!inFall && switchFall) {
				needCheck = true;
			}
			
			if (stoneFallComplete) {
				// stone fall complete
				soundRef.playSoundWithStop(6, 1);
			}
		}
		
		int magicForFire;
		
		// Matching runs only when no rotation is animating and something requested a check: a
		// landing, a finished rotation or a refill.
		if (rotateComplete && needCheck) {
			// check completed
			boolean gotLine;
			int comboCounter;
			
			gotLine = false;
			// compute linked stones of one color and remove them
			comboCounter = 0;
			magicForFire = -1;
			boolean justMakeMoveCopy = justMakeMove;
			
			for (i = fieldTopEdge; i < fieldBottomEdge; i++) {
				// check field for complete line cycle
				for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
					// Only resting stones start a match, so stones still falling or already
					// exploding are skipped.
					if (GameField[i][j][CELL_STATUS] != STATUS_STATIC_ACTIVE_CELL) continue;
					// get the linked stones data array
					d = checkAround(j, i, 0); 
					if (d > 2) {
						gotLine = true;

						// Spell arming uses only the first match after a player turn. Clearing the
						// same colour on two such turns in a row fires that colour's spell if it
						// has charges. A different colour clears any mark; with no mark set, the
						// colour is marked if it has charges.
						if (justMakeMove) {
							// spells system
							justMakeMove = false;
							int actualBeatColor = GameField[i][j][STONE_INDEX];
							if (magicLastBeatColor == actualBeatColor && spellData[magicLastBeatColor][2] > 0) {
								// second series of the same color activates the spell
								magicForFire = magicLastBeatColor;
								magicLastBeatColor = -1;
							} else if (magicLastBeatColor == -1 || magicLastBeatColor == actualBeatColor) {
								// need to mark first color series
								if (spellData[actualBeatColor][2] > 0) magicLastBeatColor = actualBeatColor; 
							} else {
								// need to clear last color mark
								magicLastBeatColor = -1; 
							}
						}						
						comboCounter++;

						// combo system
						System.arraycopy(aroundStones, 0, deadStones, 0, d); 
						// deadStones starts as the matched line; checkExplodeStones then adds
						// every further line of three that runs through a dead stone, and every
						// two extra cells (4 ints) add one to the combo count.
						deadStonesPointer = d; 

						// explosion system
						checkExplodeStones(0, d, 0);
						if (deadStonesPointer > d) comboCounter += (deadStonesPointer - d) / 4; 
						// checkExplodeStones leaves aroundStones overwritten, so the full dead
						// list is copied back for proceedDeadStones, which reads its cells from
						// aroundStones.
						System.arraycopy(deadStones, 0, aroundStones, 0, deadStonesPointer); 

						funcRef.addScore(proceedDeadStones(deadStonesPointer, false));
						
					}
				}
			}

			if (gotLine) {
				// chainCounter counts settled passes with a match in one cascade; proceedControls
				// pays it out and clears it once the field is still.
				if (comboCounter != 0) {
					//one pass of cascade
					chainCounter++; 
					// give the addictive system for game
					if (justMakeMoveCopy && gameType != GAME_TYPE_STEP_BY_STEP) {
						// A player-made match within the 2-second window of the previous one
						// counts toward the streak; every third such match adds 1/30 of the base
						// budget, capped at the base. Step-by-step games never use this.
						if (addictiveTimer > 0) {
							addictiveCounter++;
							
							if (addictiveCounter == 3) {
								if (gameType == GAME_TYPE_ARCADE) {
									currentStepValue += baseStepValue / 30; 
								} else if (gameType == GAME_TYPE_MEDITATION) {
									currentStepValue += baseStepValue / 30; 
								}
								if (currentStepValue > baseStepValue) {
									currentStepValue = baseStepValue;
								}
								addictiveCounter = 0;
							}
							addictiveTimer = 2;
						} else {
							//2 sec for chain
							addictiveTimer = 2;
							addictiveCounter = 0;
						}
					}
				}
				
				// Two or more lines in one pass score comboCounter × POINTS_PER_COMBO and show
				// combo particle 40, 41 or 42 (combo count minus 2, capped at 2).
				if (comboCounter >= 2) {
					// combo system
					funcRef.addScore(comboCounter * POINTS_PER_COMBO);
					comboCounter -= 2;
					if (comboCounter > 2) comboCounter = 2;

					funcRef.addParticle(3, 1, 0, 0, 0, 10, 1, 40 + comboCounter, 0, 0);
				}
				
				// A spell that reports failure keeps its charge.
				if (magicForFire != -1) {
					if (proceedMagic(magicForFire)) {
						spellData[magicForFire][2]--;
						// spells system
						optionsData[magicForFire + OPTION_DATA_SPELL_ARRAY_OFFSET][0]--; 
					}
				}
			}
			// justMakeMove is cleared even when nothing matched, so only the first check after a
			// turn counts as the player's.
			needCheck = false;
			justMakeMove = false;
		}
		// animate the field cells
		// flag of empty cells to fill
		boolean hasHoles = false;
		// stone explode
		boolean hasDisappear = false;
		boolean explSpriteSwitch;
		// One random pick per frame chooses explosion sprite 54 or 55 for every cell that finishes
		// this frame.
		if (coreRef.randomizator(1000) > 500) {
			explSpriteSwitch = true;
		} else {
			explSpriteSwitch = false;
		}
		for (i = fieldTopEdge; i < fieldBottomEdge; i++) {
			for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
				int[] s = GameField[i][j];
				
				// Empty and rotating cells both trigger fillHoles, which fills only empty cells.
				if (s[CELL_STATUS] == STATUS_EMPTY_CELL || s[CELL_STATUS] == STATUS_IN_ROTATE_CELL) {
					hasHoles = true;
				} else if (s[CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL) {
					// Bonus stones animate constantly: a wildcard cycles its own sprite, other
					// bonuses the bonus sprite 36 + type.
					if (s[16] != 0) {
						if (s[16] == 1) {
							s[3] = mainSprites[s[2]].animSpriteMulti(s[3], 1);
						} else {
							s[3] = mainSprites[s[16] + 36].animSpriteMulti(s[3], 1);
						}
					} else {
						// Plain stones run the idle sprite 49 once, then wait 100 frames plus a
						// random amount up to 400. Starting the wait also copies the stone index
						// into the drawn sprite, which is when a recoloured stone shows its new
						// colour.
						if (s[4] == 0) {
							// idle animation
							s[3] = mainSprites[49].animSpriteMulti(s[3], 1);
							if (s[3] == 0) {
								s[4] = 100 + coreRef.randomizator(400);
								s[2] = s[STONE_INDEX] + 0;
							}
						} else {
							// wait before the next idle animation
							s[4]--;
						}
					}
				} else if (s[CELL_STATUS] == STATUS_DISAPPEARING_CELL) {
					// stone explode animation
					s[3] = mainSprites[s[2]].animSpriteMulti(s[3], 1);
					hasDisappear = true;

					// lifetime of explode sprite
					s[13]--;
					// When the explosion's frame counter runs out the cell empties and particles
					// spawn; inFall is set so the stones above start falling next frame.
					if (s[13] <= 0) {
						// animation complete - cancel
						s[3] = 0;

						// amount of particles, reduced when many are alive
						d = 3; 

						// Particles per cell start at 3 and drop once more than 33 are alive: d =
						// 3 − ((alive − 33) / 8 + 1). E.g. 50 alive gives 0, raised to 1; 70 alive
						// gives −2, which stays, so one splinter and no stars.
						if (funcRef.aliveParticlesCount > 33) {
							d -= ((funcRef.aliveParticlesCount - 33) / 8) + 1;
							if (d <= 0 && d >= -1) d = 1;
						}

						for (int countParticles = 0; countParticles < (d <= 1 ? 1 : 2); countParticles++) {
							// splinter particle
							if (GameField[i][j][STONE_INDEX] != 7) {
								// Splinter sprites come four per colour from 10 on, so colour 2
								// starts at 18; index-7 stones use sprite 7 and a single splinter.
								int splinterSprite = GameField[i][j][STONE_INDEX] * 4 + coreRef.randomizator(4);
								splinterSprite += 10;
								funcRef.addParticle(6, 64, j, i, 0, 0, 2, splinterSprite, 0, 0);
							} else {
								funcRef.addParticle(6, 64, j, i, 0, 0, 2, 7, 0, 0);
								break;
							}
						}

						// select color of stars
						int starSprite = 56;		
						// Star sprite 56 plus a random offset, picked once per cell.
						starSprite += coreRef.randomizator(3);
						
						for (int countParticles = 0; countParticles < d; countParticles++) {
							// particle star
							funcRef.addParticle((coreRef.randomizator(1000) > 500 ? 0 : 1) + 4, 80, j, i, 0, 0, 2, starSprite, 0, 0);
						}
						
						// explosion
						funcRef.addParticle(1, 80, j, i, 0, 0, 1, (explSpriteSwitch ? 54 : 55), 0, 0);

						s[CELL_STATUS] = STATUS_EMPTY_CELL;
						inFall = true;
					}					
				} else if (s[CELL_STATUS] == STATUS_CHAIN_UNLOCKED_CELL) {
					s[CELL_STATUS] = STATUS_STATIC_ACTIVE_CELL;
				}
			}
		}
		
		if (hasHoles) {
			fillHoles(); 
		}
		
		// bonus system
		if (scoreForBonus > (baseStepValue * 50 + difficultyLevel * 50 * 10) * (gameType + 1)
				|| scoreForBonus > (gameType + 1) * 1000 && coreRef.randomizator(1000) > 998) {
			// give out a bonus
			if (coreRef.randomizator(1000) > (2 - difficultyLevel) * 150) {
				// A bonus is due once scoreForBonus exceeds (baseStepValue × 50 + difficulty ×
				// 500) × (gameType + 1), or by a roughly one-in-a-thousand chance per frame past
				// (gameType + 1) × 1000 points. It is placed only when a roll beats (2 −
				// difficulty) × 150 of 1000, about 70% at difficulty 0; a lost roll forfeits the
				// points, a failed placement keeps them.
				if (addBonus(-1, -1, -1)) {
					scoreForBonus = 0;
				}
			} else {
				scoreForBonus = 0;
			}
		}

		// Once the target is met, freezeCountdown is decremented here every frame; after it passes
		// zero it stays non-zero, which stops falling and refilling while the last effects finish,
		// and the level ends when no cell is exploding and no particle is alive.
		if (stonesToComplete == 0) {
			if (freezeCountdown-- == 10000) {
				d = searchStones(5, 319, 513, -1, false); 
				for (i = 0; i < d; i += 2) {
					GameField[aroundStones[i + 1]][aroundStones[i]][CELL_STATUS] = STATUS_WALL_CELL; 
				}
			}
			// all stones cleared and effects finished
			if (!hasDisappear && funcRef.particlesTopIndex == -1) {
				prepareInterMode(INTER_MODE_NEXT_LEVEL);
			}
		} else {
			// game continue playing
			
			if (currentStepValue <= 0) {
				// Out of time: a charge of spell 7 is spent automatically to add time; with none
				// left the life is lost, but only once the field is still and no rotation is
				// animating.
				if (spellData[7][2] > 0) {
					spellData[7][2]--;
					optionsData[13][0]--;
					proceedMagic(7);
				} else if (!hasDisappear && rotateComplete && !inFall) {
					prepareInterMode(INTER_MODE_LOSE_LIFE); 
					return;
				}
			}
			
			// Input is handled after all field updates, so a turn made now starts animating next
			// frame.
			proceedControls(hasDisappear);
				
			// The freeze runs down one per frame; when it ends while spell 8 has charges, that
			// spell adds another 200 frames.
			if (freezeCountdown != 0) {
				freezeCountdown--;
				if (freezeCountdown == 0) {
					if (spellData[8][2] > 0) {
						proceedMagic(8); 
					}
				}
			}
			
			// milliseconds counter; a late tick's surplus comes off the next deadline, and after a gap
			// of twice the interval or more the next tick is due at once
			long nowMillis = System.currentTimeMillis();
			if (nowMillis - mSecTimer >= 100) {
				mSecTimer = nowMillis - (( (nowMillis - mSecTimer) < 200) ? (nowMillis - mSecTimer) - 100 : 100);
				// Timed types lose one step per 100 ms unless frozen, so a budget of 830 lasts 83
				// seconds.
				if (gameType == GAME_TYPE_ARCADE || gameType == GAME_TYPE_STEP_BY_STEP) {
					if (freezeCountdown == 0) currentStepValue--; 
				}
			}
				
			// seconds counter
			if (nowMillis - secTimer >= 1000) {
				secTimer = nowMillis - (((nowMillis - secTimer) < 2000) ? (nowMillis - secTimer) - 1000 : 1000);
				// addictiveTimer counts whole-second ticks, so its value of 2 leaves between one
				// and two seconds for the next match.
				if (addictiveTimer > 0) addictiveTimer--; 
			}
			
			// The frame's score gain, whatever its source, also fills the bonus and extra-life
			// accumulators.
			if (score != scoreStore) {
				// score calculation
				scoreForBonus += (score - scoreStore);
				scoreForLive += (score - scoreStore);
			}
		}
	}

	/*
	 * Check if the point is in triangle.
	 * Return true if point is on the same side of all three edges.
	 */
	private boolean isPointInsideTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
		// Takes the sign of the edge cross product for each of the three edges and accepts the
		// point when all three agree, i.e. all above 0 or all at or below 0. proceedControls uses
		// huge triangles (±1000 pixels) from the frame centre to split the screen into four 90°
		// wedges; e.g. with corners (0,0), (1000,−1000), (−1000,−1000), the point (0,−50) gives
		// −50000, −1900000 and −50000, so it is inside.
		boolean aSide;
		boolean bSide;
		boolean cSide;
		
		aSide = ((px - x1) * (y1 - y2) + (py - y1) * (x2 - x1)) > 0;
		bSide = ((px - x2) * (y2 - y3) + (py - y2) * (x3 - x2)) > 0;
		cSide = ((px - x3) * (y3 - y1) + (py - y3) * (x1 - x3)) > 0; 
			
		return ((aSide == bSide) && (bSide == cSide));
	}

  /**
   * Обработка управления: клавиши, тапы и свайпы.
   */
  private void proceedControls(boolean hasDisappear) {
    // 0 — рамка не двигалась, 1 — сдвиг по вертикали, 2 — сдвиг по горизонтали
    int moveDetect = 0;
    // Handles one frame of player input: fires an armed spell on key 5, turns taps into pending
    // frame moves (touch mode 0) or a three-cell selection (mode 1), moves the frame at most one
    // step, and once the field is still pays the chain bonus and turns on a swipe or key 1 or 3.
    // The values saved here let a rejected frame move be undone completely.
    int tmpFrameX = frameX;
    int tmpFrameFieldX = frameFieldX;
    int tmpFrameY = frameY;
    int tmpFrameFieldY = frameFieldY;
    int tmpFramePhase = framePhase;
    int tmpFrameDirection = frameEdgeDirection;
    
    // Обработка заклинания
    if (((coreRef.keyCode & Core.GAME_NUM_5) == Core.GAME_NUM_5) && (magicLastBeatColor != -1)
        && (spellData[magicLastBeatColor][2] > 0)) {
      // Key 5 casts the armed spell early; the mark is cleared even if the spell found nothing.
      if (proceedMagic(magicLastBeatColor)) { // проводим заклинание
        spellData[magicLastBeatColor][2]--;
        optionsData[magicLastBeatColor + OPTION_DATA_SPELL_ARRAY_OFFSET][0]--;
      }
      magicLastBeatColor = -1;
    }
    
    // просчитываем направление
    if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 0) {
      boolean noRotate = true;
      
      // A new tap is taken only after earlier pending moves have run out.
      if ((tapStatus != TAP_STATUS_NO_TAP) && (autoMoveTargetXCounter == 0)
          && (autoMoveTargetYCounter == 0)) {
        // Wedges are centred on the frame sprite 48; a short tap sets a single step up, down,
        // right or left depending on which 90° wedge holds the tap.
        int tapTargetX = frameX + (mainSprites[48].frameWidth >> 1);
        int tapTargetY = frameY + (mainSprites[48].frameHeight >> 1);
        if (tapStatus == TAP_STATUS_TAP) {
          // собираем значения для будущего движения
          if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
              tapTargetX - 1000, tapTargetY - 1000, tapX, tapY)) {
            autoMoveTargetYCounter = -1;
          } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY + 1000,
              tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
            autoMoveTargetYCounter = 1;
          } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
              tapTargetX + 1000, tapTargetY + 1000, tapX, tapY)) {
            autoMoveTargetXCounter = 1;
          } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX - 1000, tapTargetY - 1000,
              tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
            autoMoveTargetXCounter = -1;
          }
        } else if ((tapStatus == TAP_STATUS_LONG_TAP) || (tapStatus == TAP_STATUS_PRESS)) {
          // Перепроверяем «длинный тап»
          if ((tapX >= GAME_FIELD_LEFT_EDGE_OFFSET) && (tapX <= RIGHT_OFFSET)
              && (tapY >= GAME_FIELD_TOP_EDGE_OFFSET) && (tapY <= BOTTOM_OFFSET)) {
            // Внутри игрового поля
            // Ищем ячейку, в которой произошёл тап
            // Осмотрим каждую ячейку
            for (int y = 0; y < 9; y++) {
              for (int x = 0; x < 9; x++) {
                int[] cell = GameField[y][x];
                // The hit test uses each cell's drawn position (indices 6 and 7) over a fixed 9 by
                // 9 scan.
                int cellLeftEdge = cell[6];
                int cellTopEdge = cell[7];
                // Попали?
                if ((tapX >= cellLeftEdge) && (tapX <= (cellLeftEdge + STONE_WIDTH))
                    && (tapY >= cellTopEdge) && (tapY <= (cellTopEdge + STONE_HEIGHT))) {
                  // Смотрим, расположена ячейка на одной линии с ротатором или строкой ниже
                  if (y == frameFieldY) {
                    // Long tap in the frame's row: the X counter is twice the column difference,
                    // because each frame move is half a cell, with a two half-step correction that
                    // depends on frameEdgeDirection.
                    autoMoveTargetXCounter = (x - frameFieldX) << 1;
                    if ((x > frameFieldX) && (autoMoveTargetXCounter != 2)
                        && (frameEdgeDirection == -1)) {
                      autoMoveTargetXCounter -= 2;
                    }
                    noRotate = false;
                  } else if (y - 1 == frameFieldY) {
                    // A tap on the row below uses the same half-step count, corrected the other
                    // way.
                    autoMoveTargetXCounter = (x - frameFieldX) << 1;
                    if ((x < frameFieldX) && (autoMoveTargetXCounter != 2)
                        && (frameEdgeDirection == 1)) {
                      autoMoveTargetXCounter += 2;
                    }
                    noRotate = false;
                  } else {
                    // находится ли ячейка в столбце с ротатором?
                    if ((x >= frameFieldX) && (x <= (frameFieldX + 1))) {
                      // Taps in the frame's two columns above or below set a row counter; below
                      // the frame, it is one less beyond the first row.
                      autoMoveTargetYCounter = y - frameFieldY;
                      if ((y > frameFieldY) && (autoMoveTargetYCounter > 1)) {
                        autoMoveTargetYCounter--;
                      }
                      noRotate = false;
                    }
                  }
                  break;
                }
              }
              if (!noRotate) break;
            }
          }
          // No usable cell was hit: a counter of 9 rows or 18 half-steps drives the frame toward
          // the field edge on the tapped side; steps that would leave the field are skipped until
          // the counter runs out.
          if (noRotate) {
            // подходящая ячейка не найдена — двигаем рамку до края в сторону тапа
            if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
                tapTargetX - 1000, tapTargetY - 1000, tapX, tapY)) {
              autoMoveTargetYCounter = -9;
            } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY + 1000,
                tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
              autoMoveTargetYCounter = 9;
            } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX + 1000, tapTargetY - 1000,
                tapTargetX + 1000, tapTargetY + 1000, tapX, tapY)) {
              autoMoveTargetXCounter = 18;
            } else if (isPointInsideTriangle(tapTargetX, tapTargetY, tapTargetX - 1000, tapTargetY - 1000,
                tapTargetX - 1000, tapTargetY + 1000, tapX, tapY)) {
              autoMoveTargetXCounter = -18;
            }
          }
        }
        // генерируем «пустое» нажатие для недопущения продолжения движений
        tapX = NO_DATA;
        // The tap is consumed so it is not applied again next frame.
        tapY = NO_DATA;
        tapStatus = TAP_STATUS_NO_TAP;
        tapStartTime = NO_DATA;
      }
    } else if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 1) {
      // режим выбора трёх ячеек касаниями
      if (tapStatus == TAP_STATUS_TAP) {
        // Touch mode 1 selects three cells forming a triangle: first any pickable cell, then one
        // of its six neighbours, then one of up to two cells bordering both; that third tap turns
        // them. A tap that does not fit the current stage restarts the selection from that cell.
        boolean tapWorked = false;
        for (int y = fieldTopEdge; y < fieldBottomEdge; y++) {
          for (int x = fieldLeftEdge; x < fieldRightEdge; x++) {
            // смотрим, не дыра ли ему на пути
            if ((GameField[y][x][CELL_STATUS] & 0x188) == 0) {
              // Cells with a status bit in 0x188 cannot be picked; the hit box is the cell shifted
              // by half the underlay overhang and by PAD_Y_CORRECTION.
              int fieldCellX = (GAME_FIELD_LEFT_EDGE_OFFSET) + (x * STONE_WIDTH) + ((y % 2 == 0)? 0: (STONE_WIDTH / 2));
              int fieldCellY = (GAME_FIELD_TOP_EDGE_OFFSET) + (y * STONE_HEIGHT);
              fieldCellX -= ((mainSprites[50].frameWidth - STONE_WIDTH) / 2);
              fieldCellY -= PAD_Y_CORRECTION;
              if (((tapX > fieldCellX) && (tapX < (fieldCellX + STONE_WIDTH)))
                  && ((tapY > fieldCellY) && (tapY < (fieldCellY + STONE_HEIGHT)))) {
                // первый шаг
                if (tripleTouchStage == 0) {
                  tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] = x;
                  tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] = y;
                  tripleTouchStage = 1;
                  tapWorked = true;
                } else if (tripleTouchStage == 1) {
                  // The neighbour table depends on the parity of the first cell's row.
                  int[] clockWise;
                  if ((tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] & 1) == 1) {
                    clockWise = nonEvenClockWise;
                  } else {
                    clockWise = evenClockWise;
                  }
                  for (int clockIndex = 0; clockIndex < clockWise.length; clockIndex += 3) {
                    int fieldCellTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE]
                        + clockWise[clockIndex];
                    int fieldCellTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE]
                        + clockWise[clockIndex + 1];
                    if ((fieldCellTryX >= fieldLeftEdge) && (fieldCellTryX < fieldRightEdge)
                        && (fieldCellTryY >= fieldTopEdge) && (fieldCellTryY < fieldBottomEdge)) {
                      if ((GameField[y][x][CELL_STATUS] & 0x188) == 0) {
                        if ((y == fieldCellTryY) && (x == fieldCellTryX)) {
                          tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] = fieldCellTryX;
                          tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] = fieldCellTryY;
                          tripleTouchStage = 2;
                          tapWorked = true;
                          break;
                        }
                      }
                    }
                  }
                  // Not a neighbour: the tapped cell becomes the new first cell and the stage
                  // stays 1.
                  if (!tapWorked) {
                    tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] = x;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] = y;
                    tapWorked = true;
                    break;
                  }
                  tapWorked = false;
                  // второй шаг :)
                  int beginX = 0, beginY = 0;
                  if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                    beginX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                  } else {
                    beginX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                  }
                  if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                    beginY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                  } else {
                    beginY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                  }
                  // The candidates are the two cells that border both chosen ones. For a
                  // horizontal pair they are above and below the left cell, one column further
                  // right on odd rows; e.g. for an even-row pair at columns 3 and 4 both
                  // candidates are column 3.
                  if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                    // обе ячейки на одной строке: третья сверху или снизу
                    tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = beginY - 1;
                    tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = beginX;
                    if (beginY % 2 != 0) tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]++;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = beginY + 1;
                    tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = beginX;
                    if (beginY % 2 != 0) tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]++;
                  } else {
                    if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                      // диагональ в одном столбце
                      tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = beginY;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = beginX;
                      if (beginY % 2 == 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]++;
                      } else {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]--;
                      }
                      tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = beginY + 1;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = beginX;
                      if (beginY % 2 == 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]--;
                      } else {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]++;
                      }
                    } else {
                      // нет, всё сложнее :)
                      tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = beginY;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = beginX;
                      if (beginY % 2 != 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]++;
                      }
                      tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = beginY + 1;
                      tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = beginX;
                      if (beginY % 2 == 0) {
                        tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]++;
                      }
                    }
                  }
                  // готово, однако нужно проверить на наличие дыр
                  if (!(((tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] < fieldLeftEdge)
                      || (tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] >= fieldRightEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] < fieldTopEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] >= fieldBottomEdge)
                      || ((GameField[tripleTouchY[TRIPLE_TOUCH_STAGE_THREE]][tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]][CELL_STATUS]
                      & 0x188) != 0)))) {
                    // ок
                    tapWorked = true;
                  } else {
                    // A candidate outside the box or on an unpickable cell is disabled with -1 and
                    // is not highlighted.
                    tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = -1;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = -1;
                  }
                  if (!(((tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] < fieldLeftEdge)
                      || (tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] >= fieldRightEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] < fieldTopEdge)
                      || (tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] >= fieldBottomEdge)
                      || ((GameField[tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR]][tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]][CELL_STATUS]
                          & 0x188) != 0)))) {
                    // ок
                    tapWorked = true;
                  } else {
                    tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] = -1;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] = -1;
                  }
                  // подходящей третьей ячейки нет — начинаем заново
                  if (!tapWorked) {
                    tripleTouchStage = 0;
                  }
                } else if (tripleTouchStage == 2) {
                  // третий шаг
                  if (((y == tripleTouchY[TRIPLE_TOUCH_STAGE_THREE])
                      && (x == tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]))
                      || ((y == tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR]) && (x == tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR]))) {
                    tapWorked = true;
                    // безошибочное нажатие — применяем изменения
                    int tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_THREE];
                    int tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_THREE];
                    if ((y == tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR])
                        && (x == tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR])) {
                      // нажата четвёртая ячейка: переносим её на место третьей
                      tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR];
                      tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR];
                      tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] = tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR];
                      tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] = tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR];
                    }
                    // раскрутка
                    int beginX, beginY, edgeDirection, rotate;
                    if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                      int sortX, sortY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (sortY < tapTryY) {
                        beginX = sortX;
                        beginY = sortY;
                        edgeDirection = -1;
                      } else {
                        beginX = tapTryX;
                        beginY = tapTryY;
                        edgeDirection = 1;
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] < tapTryY) {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      } else {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      }
                    } else if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] == tripleTouchY[TRIPLE_TOUCH_STAGE_THREE]) {
                      int sortX, sortY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tapTryX) {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortX = tapTryX;
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tapTryX) {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        sortY = tapTryY;
                      }
                      tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      if (sortY < tapTryY) {
                        beginX = sortX;
                        beginY = sortY;
                        edgeDirection = -1;
                      } else {
                        beginX = tapTryX;
                        beginY = tapTryY;
                        edgeDirection = 1;
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] < tapTryY) {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      } else {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      }
                    } else if (tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] == tripleTouchY[TRIPLE_TOUCH_STAGE_THREE]) {
                      int sortX, sortY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] <= tapTryX) {
                        sortX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      } else {
                        sortX = tapTryX;
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] <= tapTryX) {
                        sortY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      } else {
                        sortY = tapTryY;
                      }
                      tapTryX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      tapTryY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      if (sortY < tapTryY) {
                        beginX = sortX;
                        beginY = sortY;
                        edgeDirection = -1;
                      } else {
                        beginX = tapTryX;
                        beginY = tapTryY;
                        edgeDirection = 1;
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] < sortY) {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      } else {
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] > tripleTouchX[TRIPLE_TOUCH_STAGE_THREE]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      }
                    } else {
                      int lowX, lowY, highX, highY;
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        lowX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        lowX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] <= tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                        lowY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        lowY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                        highX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        highX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchY[TRIPLE_TOUCH_STAGE_TWO]) {
                        highY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE];
                      } else {
                        highY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO];
                      }
                      if (lowY != highY) {
                        // диагональ
                        tapTryX = highX;
                        tapTryY = highY;
                        if (tapTryX < lowX) {
                          tapTryY = lowY;
                          lowX = highX;
                          lowY = highY;
                        }
                      }
                      beginX = lowX;
                      if (lowY < tapTryY) {
                        beginY = lowY;
                        edgeDirection = -1;
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = -1;
                        } else {
                          rotate = 1;
                        }
                      } else {
                        beginY = tapTryY;
                        edgeDirection = 1;
                        if (tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] > tripleTouchX[TRIPLE_TOUCH_STAGE_TWO]) {
                          rotate = 1;
                        } else {
                          rotate = -1;
                        }
                      }
                    }
                    // A turn sets rotateComplete false until its animation ends and marks the next
                    // match as the player's; in meditation each turn costs a step unless frozen.
                    if (stonesRotate(edgeDirection, rotate, beginX, beginY)) {
                      rotateComplete = false;
                      justMakeMove = true;
                      if ((gameType == GAME_TYPE_MEDITATION) && (freezeCountdown == 0)) {
                        currentStepValue--;
                      }
                      soundRef.playSoundWithStop(4, 1);
                    }
                    // сбрасываем выбор
                    tripleTouchStage = 0;
                  }
                  // нажата другая ячейка — она становится первой
                  if (!tapWorked) {
                    // A third tap elsewhere starts a new selection with that cell.
                    tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] = x;
                    tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] = y;
                    tripleTouchStage = 1;
                    tapWorked = true;
                  }
                }
                break;
              }
            }
          }
        }
        // генерируем «пустое» нажатие для недопущения продолжения движений
        tapX = NO_DATA;
        tapY = NO_DATA;
        tapStatus = TAP_STATUS_NO_TAP;
        tapStartTime = NO_DATA;
        // A tap that hit no pickable cell, or hit one without effect, clears the selection.
        if (!tapWorked) {
          tripleTouchStage = 0;
        }
      }
    }
    
    // At most one direction moves per frame, up first; pending tap counters act like held keys.
    if ((autoMoveTargetYCounter < 0) || ((coreRef.keyCode & Core.GAME_KEY_UP) == Core.GAME_KEY_UP)
        || ((coreRef.keyCode & Core.GAME_NUM_2) == Core.GAME_NUM_2)) {
      // едем вверх
      if ((frameFieldY - 1) >= 0) {
        frameY -= STONE_HEIGHT;
        moveDetect = 1;
        frameFieldY--;
      }
    } else if ((autoMoveTargetYCounter > 0) || ((coreRef.keyCode & Core.GAME_KEY_DOWN) == Core.GAME_KEY_DOWN)
        || ((coreRef.keyCode & Core.GAME_NUM_8) == Core.GAME_NUM_8)) {
      // проверяем на превышение границы поля
      if ((frameFieldY + 1) <= (GameField.length - 2)) {
        // ок, едем вниз
        moveDetect = 1;
        // The frame covers rows y and y + 1, so it may go down only as far as the second-to-last
        // row.
        frameY += STONE_HEIGHT;
        frameFieldY++;
      }
    } else if ((autoMoveTargetXCounter < 0) || ((coreRef.keyCode & Core.GAME_KEY_LEFT) == Core.GAME_KEY_LEFT)
        || ((coreRef.keyCode & Core.GAME_NUM_4) == Core.GAME_NUM_4)) {
      // проверяем на задний ход
      if (!(((frameFieldX - 1) < 0)
          && ((frameFieldX < 0) || (frameEdgeDirection >= 0) || (frameFieldY % 2 == 0)))) {
        // ок, едем левее
        moveDetect = 2;
        // Horizontal moves are half a cell; the field column changes only on every other
        // half-step, depending on the current edge direction.
        frameX -= STONE_WIDTH / 2;
        if (frameEdgeDirection > 0) {
          if (frameFieldX - 1 >= 0) frameFieldX--;
        }
      }
    } else if ((autoMoveTargetXCounter > 0) || ((coreRef.keyCode & Core.GAME_KEY_RIGHT) == Core.GAME_KEY_RIGHT)
        || ((coreRef.keyCode & Core.GAME_NUM_6) == Core.GAME_NUM_6)) {
      // проверяем на задний ход
      if (((frameFieldX + 1) <= (GameField[0].length - 1))
          && ((frameFieldX != (GameField[0].length - 2)) || (frameFieldY % 2 == 0) || (frameEdgeDirection >= 0))) {
        // ок, едем правее
        moveDetect = 2;
        frameX += STONE_WIDTH / 2;
        if (frameEdgeDirection < 0) {
          if ((frameFieldX + 1) <= (GameField[0].length - 1)) frameFieldX++;
        }
      }
    }
    // приближаем счётчики автодвижения к нулю
    if (autoMoveTargetXCounter != 0) {
      // Each pending counter moves one step toward zero every frame, whether or not the frame
      // moved.
      if (autoMoveTargetXCounter > 0) {
        autoMoveTargetXCounter--;
      } else {
        autoMoveTargetXCounter++;
      }
    }
    if (autoMoveTargetYCounter != 0) {
      if (autoMoveTargetYCounter > 0) {
        autoMoveTargetYCounter--;
      } else {
        autoMoveTargetYCounter++;
      }
    }
    // Проверяем смены рядов
    if (moveDetect != 0) {
      // After a vertical move the column is adjusted for the change of row parity. Then the phase
      // is set and the edge direction flips, so every accepted move alternates between the two
      // triangle shapes.
      if (moveDetect == 1) {
        if ((frameFieldY % 2 != 0) && (frameEdgeDirection > 0)) {
          frameFieldX--;
        }
        if ((frameFieldY % 2 == 0) && (frameEdgeDirection < 0)) {
          frameFieldX++;
        }
      }
      framePhase = (frameEdgeDirection < 0) ? 0 : 1;
      frameEdgeDirection = (frameEdgeDirection > 0) ? -Math.abs(frameEdgeDirection) : Math.abs(frameEdgeDirection);
      // If a cell under the new spot cannot host the frame, everything saved at the start is
      // restored and pending tap moves are dropped.
      if (!checkRotatorPlaceforEmpty(frameEdgeDirection, frameFieldX, frameFieldY, false)) {
        frameX = tmpFrameX;
        frameFieldX = tmpFrameFieldX;
        frameY = tmpFrameY;
        frameFieldY = tmpFrameFieldY;
        framePhase = tmpFramePhase;
        frameEdgeDirection = tmpFrameDirection;
        autoMoveTargetXCounter = 0;
        autoMoveTargetYCounter = 0;
      } else {
        soundRef.playSoundWithStop(3, 1);
      }
    }
    
    // пока камни падают или исчезают, не крутим
    if (inFall || hasDisappear) {
      // No turns and no chain payout while stones fall or explode.
      return;
    }
    
    // бонус за цепочку
    if (chainCounter >= 2) {
      // Chain bonus once the cascade is over: POINTS_PER_CHAIN × passes, with particle 43, 44 or
      // 45 for 2, 3, or 4 and more passes.
      funcRef.addScore(POINTS_PER_CHAIN * chainCounter);
      chainCounter -= 2;
      if (chainCounter > 2) chainCounter = 2;
      funcRef.addParticle(3, 1, 0, 0, 0, 12, 1, 43 + chainCounter, 0, 0);
    }
    chainCounter = 0;
    
    // проверяем на свайп
    int rotatorCenterX = frameX + (mainSprites[47].frameWidth >> 1);
    // Swipes are read relative to the rotator centre and must be longer than half a stone width.
    // Drags right below the centre, left above it, down left of it or up right of it, or key 1,
    // turn with sense −1; the four opposite drags or key 3 turn with +1; anything else returns
    // without turning.
    int rotatorCenterY = frameY + (mainSprites[47].frameHeight >> 1);
    if (!(((optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 0)
        && (((pointerY > rotatorCenterY) && (pointerDX != 0) && (pointerDX > 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
            || ((pointerY < rotatorCenterY) && (pointerDX != 0) && (pointerDX < 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
            || ((pointerX < rotatorCenterX) && (pointerDY != 0) && (pointerDY > 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))
            || ((pointerX > rotatorCenterX) && (pointerDY != 0) && (pointerDY < 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))))
        || ((coreRef.keyCode & Core.GAME_NUM_1) == Core.GAME_NUM_1))) {
      if (!(((optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 0)
          && (((pointerY > rotatorCenterY) && (pointerDX != 0) && (pointerDX < 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
              || ((pointerY < rotatorCenterY) && (pointerDX != 0) && (pointerDX > 0) && (Math.abs(pointerDX) > (STONE_WIDTH / 2)))
              || ((pointerX < rotatorCenterX) && (pointerDY != 0) && (pointerDY < 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))
              || ((pointerX > rotatorCenterX) && (pointerDY != 0) && (pointerDY > 0) && (Math.abs(pointerDY) > (STONE_WIDTH / 2)))))
          || ((coreRef.keyCode & Core.GAME_NUM_3) == Core.GAME_NUM_3))) {
        return;
      }
      if (stonesRotate(frameEdgeDirection, 1, frameFieldX, frameFieldY)) {
        rotateComplete = false;
        justMakeMove = true;
        if ((gameType == GAME_TYPE_MEDITATION) && (freezeCountdown == 0)) {
          currentStepValue--;
        }
        soundRef.playSoundWithStop(4, 1);
      }
      // сбрасываем свайп
      pointerStartDragX = NO_DATA;
      // Drag state is reset after any attempted turn, so one swipe turns at most once.
      pointerDX = 0;
      pointerStartDragY = NO_DATA;
      pointerDY = 0;
      tapStartTime = 0;
    } else {
      if (stonesRotate(frameEdgeDirection, -1, frameFieldX, frameFieldY)) {
        rotateComplete = false;
        justMakeMove = true;
        if ((gameType == GAME_TYPE_MEDITATION) && (freezeCountdown == 0)) {
          currentStepValue--;
        }
        soundRef.playSoundWithStop(4, 1);
      }
      // сбрасываем свайп
      pointerStartDragX = NO_DATA;
      pointerDX = 0;
      pointerStartDragY = NO_DATA;
      pointerDY = 0;
      tapStartTime = 0;
    }
  }

	/**
	 * Switches the inter-level state and sets up its animation; any three-tap selection is
	 * dropped.
	 */
	private void prepareInterMode(int n){
		
		levelInterMode = n;
		tripleTouchStage = 0;
    	
		switch (n) {

		case INTER_MODE_START_LEVEL:

			// Start-level goes straight to normal play; both timers restart so the time spent
			// flying in is not charged.
			levelInterMode = INTER_MODE_IN_GAME;
			
			secTimer = System.currentTimeMillis();
			mSecTimer = System.currentTimeMillis();

			break;
			
			
		case INTER_MODE_LOSE_LIFE:
			
			// Lose-life starts at 30; proceedInterLevel begins the field burn when it sees 30 and
			// then counts down.
			inGameModeCounter = 30;
						
			funcRef.addParticle(1, 33, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, (lives == 1) ? 9 : 38, inGameModeCounter * 2, 0);
						
			break;	
			
		case INTER_MODE_NEXT_LEVEL:

			// The next-level banner particle is skipped from level 49 on. The remaining budget is
			// kept, floored at 12, so each of the 12 drain frames removes at least 1.
			if(currentLevel < 49){
				funcRef.addParticle(1, 33, deviceScreenWidth >> 1, deviceScreenHeight >> 1, 0, 0, 1, 39, 30*12, 0);
			}
			
			inGameModeCounter = 10;
			
			currentStepValueOnLevelComplete = currentStepValue;	
			
			if(currentStepValueOnLevelComplete < 12)currentStepValueOnLevelComplete = 12;

			break;
			
		case INTER_MODE_FLY_IN:
			// Fly-in direction bits: a vertical part 0, 1 or 2 (1 from above, 2 from below)
			// combined with 4, 8, 16 or nothing for the horizontal part, e.g. 1 | 8 = 9. An
			// all-zero pick becomes 17. Stones are first parked off-screen on the chosen axes.
			stonesAppearMode = coreRef.randomizator(699+800)/500;			
			stonesAppearMode |= ((4<<(coreRef.randomizator(999+1000)/500)) & 0x1f);
			
			if(stonesAppearMode == 0)stonesAppearMode = 17;
			
			for(int i = fieldTopEdge; i < fieldBottomEdge; ++i)
				for(int j = fieldLeftEdge; j < fieldRightEdge; ++j){
					if((stonesAppearMode & 3) != 0)GameField[i][j][7] = -STONE_HEIGHT;
					if((stonesAppearMode & 28) != 0)GameField[i][j][6] = -STONE_WIDTH;
				}
				
			inGameModeCounter = 0;
			
			break;

		default:
			break;
		}
	}

	/**
	 * Runs one frame of the current inter-level animation and returns true while one is active, so
	 * inGame skips play. Lose-life burns the field and then takes the life via action 26. Fly-in
	 * and next-level swing the stones on the sine table; next-level also turns the leftover budget
	 * into points before action 28 advances.
	 */
	private boolean proceedInterLevel(){
		
		int phi;
		int swingAmplitude;
		
		switch (levelInterMode) {

		case INTER_MODE_LOSE_LIFE:

			// The burn is set up when the counter reads 30 and fewer than 81 particles are alive;
			// otherwise the counter is held at 30 and the setup retried next frame.
			if(inGameModeCounter >= 30){
				
				if(funcRef.aliveParticlesCount < 9*9){

					int cx = 0, cy = 0, burnOrder = 0, burnDelay = 0;
					burnOrder = coreRef.randomizator(1000)/333;
					
					for(int i = fieldLeftEdge; i < fieldRightEdge; ++i)
						for(int j = fieldTopEdge; j < fieldBottomEdge; ++j){
							switch (burnOrder) {
							case 0:
								cx = (j&1) == 0 ? i : fieldRightEdge-1-(i-fieldLeftEdge);
								cy = j;
								burnDelay = i;
								break;

							case 1:
								cx = i;
								cy = (i&1) == 0 ? j : fieldBottomEdge-1-(j-fieldTopEdge);
								burnDelay = j;
								break;
								
							case 2:
								cx = i;
								cy = j;
								burnDelay = (j-fieldTopEdge>i-fieldLeftEdge)?j:i;
								break;

							default:
								break;
							}
							
							if((GameField[cy][cx][CELL_STATUS] & 0x81) == 0){
								GameField[cy][cx][13] = burnDelay;
								funcRef.addParticle(1, 80, cx, cy, 0, 0, 1, (j&1)==0 ? 55 : 54, 0, burnDelay);
							}
						}

				}
				else{
					inGameModeCounter++;
				}
			}

			if(inGameModeCounter-- < -25){
				doAction(26, 0, 0, false);
			}

			// cells whose delay has run out start burning
			for(int i = fieldLeftEdge; i < fieldRightEdge; ++i)
				for(int j = fieldTopEdge; j < fieldBottomEdge; ++j)
					if((GameField[j][i][CELL_STATUS] & 0x81) == 0 && GameField[j][i][13]-- < 0)GameField[j][i][CELL_STATUS] = STATUS_EMPTY_CELL;

			return true;

		case INTER_MODE_NEXT_LEVEL:
		case INTER_MODE_FLY_IN:

			if(levelInterMode == INTER_MODE_NEXT_LEVEL){
				
				int scoreAdd = 0;
				currentStepValue -= currentStepValueOnLevelComplete/12;
				if(currentStepValue > 0){
					
					if(inGameModeCounter <= 142)scoreAdd = (currentStepValueOnLevelComplete*10000/baseStepValue/12);
					
				}
				
				funcRef.addScore(scoreAdd);
				scoreForBonus += scoreAdd;
				scoreForLive += scoreAdd;
				
			}

			if(inGameModeCounter <= 144){
				
				swingAmplitude = 9 - ((levelInterMode == INTER_MODE_FLY_IN) ? 1 : -1);
				
				phi = swingAmplitude*STONE_HEIGHT*sin[inGameModeCounter%628]/99;
				
				int phiWidth = swingAmplitude*STONE_WIDTH*sin[inGameModeCounter%628]/99;

				if(levelInterMode == INTER_MODE_NEXT_LEVEL){
					
				
					if(deviceScreenWidth >= 1080){
						phiWidth = phiWidth/10*55;
						phi = phi/10*55;
					}else
					if(deviceScreenWidth >= 720){
						phiWidth = phiWidth/10*40;
						phi = phi/10*40;
					}else
					if(deviceScreenWidth >= 480){
						phiWidth = phiWidth/10*24;
						phi = phi/10*24;
					}else
					if(deviceScreenWidth >= 320){
						phiWidth = phiWidth/10*17;
						phi = phi/10*17;
					}else
					if(deviceScreenWidth >= 240){
						phiWidth = phiWidth/10*13;
						phi = phi/10*13;
					}
				}
				
				for(int row = fieldTopEdge; row < fieldBottomEdge; ++row)
					for(int i = fieldLeftEdge; i < 9; ++i){
						
						if((stonesAppearMode & 1) == 1)GameField[row][i][7] = (levelInterMode == INTER_MODE_FLY_IN) ? (phi-((8-row)*STONE_HEIGHT)+GAME_FIELD_TOP_EDGE_OFFSET) : (GameField[row][i][1]+phi);
							else if((stonesAppearMode & 2) == 2)GameField[row][i][7] = (levelInterMode == INTER_MODE_FLY_IN) ? (8*STONE_HEIGHT+GAME_FIELD_TOP_EDGE_OFFSET-phi+STONE_HEIGHT*row) : (GameField[row][i][1]-phi);
						if((stonesAppearMode & 4) == 4 || (((row&1)==1) && ((stonesAppearMode&16) == 16)))GameField[row][i][6] = (levelInterMode == INTER_MODE_FLY_IN) ? (8*STONE_WIDTH+GAME_FIELD_LEFT_EDGE_OFFSET-phiWidth+i*STONE_WIDTH+((((row&1)==1) ? STONE_WIDTH/2 : 0))) : (GameField[row][i][0]-phiWidth);
							else if((stonesAppearMode&8) == 8 || (((row&1)!=1) && ((stonesAppearMode&16) == 16)))GameField[row][i][6] = (levelInterMode == INTER_MODE_FLY_IN) ? (phiWidth-(8-i)*STONE_WIDTH+GAME_FIELD_LEFT_EDGE_OFFSET+((((row&1)==1) ? STONE_WIDTH/2 : 0))) : (GameField[row][i][0]+phiWidth);
					}

				inGameModeCounter += 12;
			}else{

				if(levelInterMode == INTER_MODE_FLY_IN){
					prepareInterMode(INTER_MODE_START_LEVEL);					
				}else if((inGameModeCounter++ > 240 || tapStatus == TAP_STATUS_TAP || currentLevel+1 == 50) && currentStepValue <= 0){
					doAction(28, 0, 0, false);
					tapX = NO_DATA;
					tapY = NO_DATA;
					tapStatus = TAP_STATUS_NO_TAP;
					tapStartTime = NO_DATA;
					soundRef.stopSound(false);
				}
			}
			
			return true;
		}
		
		return false;
	}

	private boolean addBonus(int cnX, int cnY, int bonusType){
		boolean cellFound = false;
		int cellPlacingFoundCycles = 50;
		
		if(bonusType == -1){
			int bonusRand = coreRef.randomizator(1000);
			if(bonusRand < 500){
				bonusType = (coreRef.randomizator(1000) > 500) ? 7 : 8;
			}else if(bonusRand < 700){
				bonusType = 1;
			}else if(bonusRand < 950){
				bonusRand = coreRef.randomizator(1000);
				if(bonusRand < 500)bonusType = 4;
				else if(bonusRand < 750)bonusType = 5;
				else bonusType = 6;
			}else{
				bonusType = 2;
			}
			
			if(bonusType == 0)return false;
		}
		
		boolean randomPlacing = (cnX == -1 || cnY == -1);
		
		while (!cellFound) {

			if (randomPlacing) {
				cnX = coreRef.randomizator(9);
			}

			if (randomPlacing) {
				cnY = coreRef.randomizator(9);
			}

			if(GameField[cnY][cnX][STONE_INDEX] != 7 && GameField[cnY][cnX][CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL && GameField[cnY][cnX][16] == 0){
			
				cellFound = true;
				
				// a lightning cell must not complete a match with any stone colour
				if(bonusType == 1){
					int savedStone = GameField[cnY][cnX][STONE_INDEX];
					for (int l = 0; l < 7; ++l){
						GameField[cnY][cnX][STONE_INDEX] = l;
						if(checkAround(cnX, cnY, 0) > 2){
							cellFound = false;
							break;
						}	
					}
					GameField[cnY][cnX][STONE_INDEX] = savedStone;
				}
			}

			if (!cellFound && cellPlacingFoundCycles-- == 0)
				return false;
		}
		
		GameField[cnY][cnX][16] = bonusType;
		
		if(bonusType == 1){
			GameField[cnY][cnX][2] = 9;
		}
		
		GameField[cnY][cnX][3] = 0;
		
		return true;
	}

	private void checkExplodeStones(int lastDead, int freeDead, int checkMode){
		int prevPointer;
		do{
			prevPointer = deadStonesPointer;
			for(int i = lastDead; i < freeDead; i+=2){
				int breakPointer = checkAround(deadStones[i], deadStones[i+1], checkMode);
				
				for(int m = 0; m < deadStonesPointer; m+=2)
					for(int n = 2; n < breakPointer; n+=2){

						if(deadStones[m] == aroundStones[n] && deadStones[m+1] == aroundStones[n+1]){
							aroundStones[n] = -1;							
						}
						
					}
				
				for(int n = 2; n < breakPointer; n+=2){

					if(aroundStones[n] != -1){
						deadStones[deadStonesPointer++] = aroundStones[n];
						deadStones[deadStonesPointer++] = aroundStones[n+1];
					}
					
				}
				
			}	
			freeDead = deadStonesPointer;
			lastDead = prevPointer;
		}while(prevPointer != deadStonesPointer);
	}

	private void fillHoles(){
		
		if(freezeCountdown != 0)return;
		
		for(int i = fieldLeftEdge; i < fieldRightEdge; ++i){
			
			int topR = -1, lx, ld;
			
			for(int j = fieldTopEdge; j < fieldBottomEdge; ++j){
				
				lx = (j&1) == 0 ? i-1 : i;
				ld = (j&1) == 0 ? i : i+1;
				
				if(lx < fieldLeftEdge)lx = fieldLeftEdge;
				if(ld == fieldRightEdge)ld = fieldRightEdge-1;
				
				if(GameField[j][i][CELL_STATUS] == STATUS_EMPTY_CELL){
					if(j == fieldTopEdge || ((j > fieldTopEdge) && ((GameField[j-1][lx][CELL_STATUS] == STATUS_WALL_CELL && GameField[j-1][ld][CELL_STATUS] != STATUS_EMPTY_CELL && lx != fieldLeftEdge)||(GameField[j-1][lx][CELL_STATUS] != STATUS_EMPTY_CELL && GameField[j-1][ld][CELL_STATUS] == STATUS_WALL_CELL && ld != fieldRightEdge-1))) ) {
					}
					else {
						break;
					}
				}
				else{
					continue;
				}
				
				topR = j;
				break;
			}

			if(topR < 0 || GameField[topR][i][CELL_STATUS] != STATUS_EMPTY_CELL)continue;
			
			boolean placed = false;
			
			// try ordinary stones that do not form a ready match; otherwise drop a fallback cell
			for(int l = 0; !placed; ++l){
				
				if(l <= 30 && (currentLevel <= 10 || coreRef.randomizator(1000) <= ((difficultyLevel-1)*15 + 970 - currentLevel/10))){	
					addCell(i, topR, 9);
					int cnt = checkAround(i, topR, 1);
					if((cnt == 2)){
						GameField[topR][i][CELL_STATUS] = STATUS_IN_FALL_CELL;
						GameField[topR][i][7] -= STONE_HEIGHT;
						placed = true;
					}
				}
				else{
					addCell(i, topR, 8);
					placed = true;
				}

			}
			
		}
		
		needCheck = true;
		
	}

    private int proceedDeadStones(int aroundPointer, boolean bombMode) {
        int i, j, k, stoneIndex, scoreTotal, bonusPointer;
        int cellTimeOut;
        int lockedPointer, explDirection;
        int leftBound, rightBound, topBound, bottomBound;
        int cY, cX;
        boolean wasBonusProceed, wasLocked;

        wasBonusProceed = false;
        bonusPointer = 0;
        wasLocked = false;
        lockedPointer = 0;
        if (coreRef.randomizator(1000) > 500) {
            explDirection = 0;
        } else {
            explDirection = 1;
        }
        scoreTotal = 0;
        leftBound = deviceScreenWidth;
        rightBound = 0;
        topBound = deviceScreenHeight;
        bottomBound = 0;
        for (k = 0; k < aroundPointer; k += 2) {
            cX = aroundStones[k];
            cY = aroundStones[k + 1];
            if (explDirection == 0) {
                cellTimeOut = timeOutStones[k >> 1];
            } else {
                cellTimeOut = timeOutStones[((aroundPointer - 2) >> 1) - (k >> 1)];
            }
            if (GameField[cY][cX][CELL_STATUS] == STATUS_CHAIN_LOCKED_CELL) {
                wasLocked = true;
                if (lockedPointer + 3 < lockedStones.length) {
                    lockedStones[lockedPointer++] = cX;
                    lockedStones[lockedPointer++] = cY;
                    lockedStones[lockedPointer++] = cellTimeOut;
                }
            } else {
                GameField[cY][cX][2] = GameField[cY][cX][STONE_INDEX];
                GameField[cY][cX][3] = 0;
                if (!bombMode) {
                    GameField[cY][cX][13] = cellTimeOut;
                }
                if (GameField[cY][cX][CELL_STATUS] != STATUS_DISAPPEARING_CELL) {
                    if (GameField[cY][cX][6] < leftBound) {
                        leftBound = GameField[cY][cX][6];
                    }
                    if (GameField[cY][cX][6] > rightBound) {
                        rightBound = GameField[cY][cX][6];
                    }
                    if (GameField[cY][cX][7] < topBound) {
                        topBound = GameField[cY][cX][7];
                    }
                    if (GameField[cY][cX][7] > bottomBound) {
                        bottomBound = GameField[cY][cX][7];
                    }
                    stoneIndex = 1;
                    if ((GameField[cY][cX][17] & 6) != 0) {
                        stoneIndex *= GameField[cY][cX][17] == 2 ? 2 : 4;
                    }
                    scoreTotal += stoneIndex * 10;
                    stoneIndex = GameField[cY][aroundStones[k]][STONE_INDEX];
                    if (localStonesToComplete[stoneIndex] > 0 && stoneIndex < 7) {
                        if (gameType == GAME_TYPE_MEDITATION || gameType == GAME_TYPE_ARCADE ||
                                (gameType == GAME_TYPE_STEP_BY_STEP && stoneIndex == stepByStepCurrentStoneIndex)) {
                            localStonesToComplete[stoneIndex]--;
                            if (stonesToComplete > 0) {
                                stonesToComplete--;
                            }
                            if (gameType == GAME_TYPE_STEP_BY_STEP && localStonesToComplete[stoneIndex] == 0) {
                                if (stepByStepCurrentStoneIndex + 1 < 7) {
                                    stepByStepCurrentStoneIndex++;
                                }
                            }
                        }
                    }
                }
                GameField[cY][cX][CELL_STATUS] = STATUS_DISAPPEARING_CELL;
                if (GameField[cY][cX][16] != 0) {
                    if (!bombMode) {
                        wasBonusProceed = true;
                        if (bonusPointer + 2 < bonusesOnBoard.length) {
                            bonusesOnBoard[bonusPointer++] = cX;
                            bonusesOnBoard[bonusPointer++] = cY;
                        } else {
                            GameField[cY][cX][16] = 0;
                        }
                        if (GameField[cY][cX][16] != 1) {
                            funcRef.addParticle(2, 68, cX, cY,
                                    1, 5,
                                    1,
                                    GameField[cY][cX][16] + 36,
                                    0, 0);
                        }
                    } else {
                        GameField[cY][aroundStones[k]][16] = 0;
                    }
                }
            }
        }
        if (wasBonusProceed) {
            stoneIndex = 0;
            for (k = 0; k < bonusPointer; k += 2) {
                stoneIndex += proceedBonus(bonusesOnBoard[k], bonusesOnBoard[k + 1], scoreTotal);
            }
            scoreTotal += stoneIndex;
        }
        if (!bombMode) {
            i = ((rightBound + STONE_WIDTH - leftBound) >> 1) + leftBound
                    - BACKSPOT_X_OFFSET / 2;
            j = ((bottomBound + STONE_HEIGHT - topBound) >> 1) + topBound
                    - BACKSPOT_Y_OFFSET / 2;
            if (freezeCountdown != 0) {
                scoreTotal = scoreTotal << 2;
            }
            k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(scoreTotal));
            //Add score parcle
            funcRef.addParticle(1, 35, i, j,
                    0, 0,
                    1,
                    k | 0x5e0000, 20,
                    0);
        }
        if (wasLocked) {
            for (i = 0; i < lockedPointer; i += 3) {
                GameField[lockedStones[i + 1]][lockedStones[i]][CELL_STATUS] = STATUS_CHAIN_UNLOCKED_CELL;
                funcRef.addParticle(1, 80,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        1, 55,
                        0, lockedStones[i + 2]);
                funcRef.addParticle(6,
                        64,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        2, 8,
                        0, lockedStones[i + 2]);
                funcRef.addParticle(1,
                        96,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        2, 8,
                        lockedStones[i + 2], 0);
                funcRef.addScore(50);
                k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(50));
                //Add score parcle
                funcRef.addParticle(1,
                        99,
                        lockedStones[i], lockedStones[i + 1],
                        0, 0,
                        1,
                        k | 0x5e0000, 20,
                        lockedStones[i + 2]);
            }
        }
        soundRef.playSound(5, 1);
        return scoreTotal;
    }

    private int proceedBonus(int x, int y, int deadScore) {
        int i, k, bonusScore, nextX, nextY, bombPointer;
        int checkArray[];
        int maxTimeOut = 0;
        int bonus;

        bonusScore = 0;
        bonus = GameField[y][x][16];
        GameField[y][x][16] = 0;
        switch (bonus) {
            case 2:
                if (gameType == GAME_TYPE_ARCADE || gameType == GAME_TYPE_STEP_BY_STEP) {
                    currentStepValue += baseStepValue / (1 - difficultyLevel + 4);
                } else {
                    currentStepValue += baseStepValue / (1 - difficultyLevel + 5);
                }
                if (currentStepValue > baseStepValue) {
                    currentStepValue = baseStepValue;
                }
                break;
            case 4:
            case 5:
                if (bonus == 4) {
                    soundRef.playSoundWithStop(9, 1);
                } else {
                    if (bonus == 5) {
                        soundRef.playSoundWithStop(8, 1);
                    } else {
                        soundRef.playSoundWithStop(8, 1);
                        soundRef.playSoundWithStop(9, 1);
                    }
                }
                bombPointer = 0;
                if ((y & 1) == 1) { //non-even line
                    if (bonus == 4) {
                        checkArray = nonEvenClockWise;
                    } else {
                        checkArray = nonEvenClockWiseBig;
                    }
                } else { //even
                    if (bonus == 4) {
                        checkArray = evenClockWise;
                    } else {
                        checkArray = evenClockWiseBig;
                    }
                }
                for (i = 0; i < checkArray.length; i += 3) {
                    nextX = x + checkArray[i];
                    nextY = y + checkArray[i + 1];
                    if (nextX >= fieldLeftEdge && nextX < fieldRightEdge
                            && nextY >= fieldTopEdge && nextY < fieldBottomEdge) {
                        if ((GameField[nextY][nextX][CELL_STATUS] & 0x112) != 0) {
                            timeOutStones[bombPointer >> 1] = checkArray[i + 2];
                            aroundStones[bombPointer++] = nextX;
                            aroundStones[bombPointer++] = nextY;
                        }
                    }
                }
                bonusScore = proceedDeadStones(bombPointer, true);
                GameField[y][x][13] = 1;
                for (i = 0; i < bombPointer; i += 2) {
                    k = timeOutStones[i >> 1];
                    if (k > maxTimeOut) {
                        maxTimeOut = k;
                    }
                    GameField[aroundStones[i + 1]][aroundStones[i]][13] = k;
                }
                //Add score parcle
                k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(bonusScore));
                funcRef.addParticle(2,
                        99,
                        x, y,
                        1, 8,
                        1,
                        k | 0x5e0000,
                        30,
                        maxTimeOut);
                break;
            case 6:
                soundRef.playSoundWithStop(8, 1);
                soundRef.playSoundWithStop(9, 1);
                bombPointer = checkAround(x, y, 3);
                bonusScore = proceedDeadStones(bombPointer, true);
                for (i = 0; i < bombPointer; i += 2) {
                    k = timeOutStones[i >> 1];
                    if (k > maxTimeOut) {
                        maxTimeOut = k;
                    }
                    GameField[aroundStones[i + 1]][aroundStones[i]][13] = k;
                }
                //Add score parcle
                k = funcRef.setValueForFreeTextSlot(new StringBuffer().append(bonusScore));
                funcRef.addParticle(2,
                        67,
                        x, y,
                        1, 8,
                        1,
                        k | 0x5e0000,
                        30,
                        maxTimeOut);
                break;
            case 7:
                bonusScore = deadScore * 4;
                break;
            case 8:
                bonusScore = deadScore * 9;
                break;
        }
        soundRef.playSoundWithStop(7, 1);
        return bonusScore;
    }

    private boolean proceedMagic(int spellType) {
        boolean succeeded;
        int stonesCounter;
        int i, j, k;
        int x, y, oldIndex;

        stonesCounter = -1;
        switch (spellType) {
            case 0:
                stonesToComplete = 0;
                stonesCounter = searchStones(5, 831, 1, 0, true);
                freezeCountdown = mainSprites[59].getLastFrameIndex() + 10000 - 2;
                break;
            case 1:
                k = 12 - currentLevel / 15;
                for (i = 0; i < k; i++) {
                    timeOutStones[0] = coreRef.randomizator(3);
                    for (j = 0; j < 3; j++) {
                        x = coreRef.randomizator(9);
                        y = coreRef.randomizator(9);
                        if (GameField[y][x][CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL &&
                                GameField[y][x][16] == 0) {
                            aroundStones[0] = x;
                            aroundStones[1] = y;
                            //Add animation particle
                            funcRef.addParticle(1,
                                    80,
                                    x, y,
                                    0, 0, 1, 59, 0, 0);
                            funcRef.addScore(proceedDeadStones(2, false));
                            break;
                        }
                    }
                }
                break;
            case 2:
                stonesCounter = searchStones(15, 7, 0, -1, true);
                break;
            case 3:
                stonesCounter = searchStones(16, 0, 2, -1, true);
                break;
            case 4:
                stonesCounter = searchStones(5, 256, 1, 0, true);
                break;
            case 5:
                k = 12 - currentLevel / 15;
                for (i = 0; i < k; i++) {
                    for (j = 0; j < 10; j++) {
                        x = fieldLeftEdge + coreRef.randomizator(fieldRightEdge - fieldLeftEdge);
                        y = fieldTopEdge + coreRef.randomizator(fieldBottomEdge - fieldTopEdge);
                        if (GameField[y][x][CELL_STATUS] == STATUS_STATIC_ACTIVE_CELL &&
                                GameField[y][x][16] == 0 &&
                                GameField[y][x][2] == GameField[y][x][STONE_INDEX]) {
                            oldIndex = GameField[y][x][STONE_INDEX];
                            if (addCell(x, y, 9) != oldIndex && checkAround(x, y, 1) == 2) {
                                //Add animation particle
                                funcRef.addParticle(1,
                                        80,
                                        x, y,
                                        0, 0, 1, 59, 0, 0);
                                GameField[y][x][2] = oldIndex;
                                break;
                            } else {
                                addCell(x, y, oldIndex + 1);
                            }
                        }
                    }
                }
                break;
            case 6:
                freezeCountdown = difficultyLevel * 50 + 200 + currentLevel;
                break;
            case 7:
                currentStepValue += baseStepValue / (1 - difficultyLevel + (gameType == GAME_TYPE_ARCADE ? 4 : 5));
                if (currentStepValue > baseStepValue) {
                    currentStepValue = baseStepValue;
                }
                break;
            case 8:
                spellData[8][2]--;
                optionsData[14][0]--;
                freezeCountdown += 200;
                if (gameType == GAME_TYPE_ARCADE) {
                }
                break;
        }
        if (stonesCounter == 0) {
            succeeded = false;
        } else {
            if (stonesCounter > 0) {
                funcRef.addScore(proceedDeadStones(stonesCounter, false));
            }
            soundRef.playSound(10, 1);
            succeeded = true;
        }
        return succeeded;
    }

    private int searchStones(int searchIndex, int searchValue, int checkType, int excludeValue, boolean addMagicExploading) {
        int i, j, testValue, aroundPointer;
        aroundPointer = 0;
        for (i = fieldTopEdge; i < fieldBottomEdge; i++) {
            for (j = fieldLeftEdge; j < fieldRightEdge; j++) {
                testValue = GameField[i][j][searchIndex];
                if ((checkType == 0 && testValue == searchValue)
                        || (checkType == 2 && testValue != excludeValue && testValue != searchValue)
                        || (checkType == 1 && (testValue & searchValue) != 0 && (excludeValue & testValue) == 0)) {
                    aroundStones[aroundPointer++] = j;
                    aroundStones[aroundPointer++] = i;
                    if (addMagicExploading) {
                        //Add animation particle
                        funcRef.addParticle(1,
                                80,
                                j, i,
                                0, 0, 1, 59, 0, 0);
                    }
                }
            }
        }
        return aroundPointer;
    }

    private boolean stonesRotate(int vertDir, int rotDir, int x, int y) {
        int i;
        boolean goodRotate = false;

        if (checkRotatorPlaceforEmpty(vertDir, x, y, true) == true) {
            System.arraycopy(GameField[y][x], 0, tempStorage, 0, tempStorage.length);
            if (rotDir < 0) {
                // Move each stone one slot forward along rotateMatrix, the saved stone fills the first slot
                i = 4;
                while (i > 1) {
                    if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][CELL_STATUS] != STATUS_EMPTY_CELL) {
                        rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i + 3] + y, rotateMatrix[i + 2] + x);
                    } else {
                        GameField[rotateMatrix[i + 3] + y][rotateMatrix[i + 2] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
                    }
                    i -= 2;
                }
                if (tempStorage[CELL_STATUS] != STATUS_EMPTY_CELL) {
                    rotatorCopy(tempStorage, rotateMatrix[3] + y, rotateMatrix[2] + x);
                } else {
                    GameField[rotateMatrix[3] + y][rotateMatrix[2] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
                }
            } else {
                // Move each stone one slot back along rotateMatrix, the saved stone fills the last slot
                i = 2;
                while (i < 6) {
                    if (GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x][CELL_STATUS] != STATUS_EMPTY_CELL) {
                        rotatorCopy(GameField[rotateMatrix[i + 1] + y][rotateMatrix[i] + x], rotateMatrix[i - 1] + y, rotateMatrix[i - 2] + x);
                    } else {
                        GameField[rotateMatrix[i - 1] + y][rotateMatrix[i - 2] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
                    }
                    i += 2;
                }
                if (tempStorage[CELL_STATUS] != STATUS_EMPTY_CELL) {
                    rotatorCopy(tempStorage, rotateMatrix[5] + y, rotateMatrix[4] + x);
                } else {
                    GameField[rotateMatrix[5] + y][rotateMatrix[4] + x][CELL_STATUS] = STATUS_EMPTY_CELL;
                }
            }
            goodRotate = true;
        }
        return goodRotate;
    }

	// checks the three fields covered by a rotator; false if one of them is not usable
	// or, in real rotation mode, if all three are inactive
	private boolean checkRotatorPlaceforEmpty(int typeRot, int x, int y, boolean realRot) {
		if (y % 2 == 0) {
			rotateMatrix = (typeRot > 0) ? rotArrayEdgeUpC : rotArrayEdgeDownC;
		} else {
			rotateMatrix = (typeRot > 0) ? rotArrayEdgeUpNC : rotArrayEdgeDownNC;
		}
		int emptyCount = 0;
		for (int ii = 0; ii < 6; ii += 2) {
			int usableMask = 3;
			if (!realRot) {
				usableMask |= 0x3c;
			}

			if ((GameField[rotateMatrix[ii + 1] + y][rotateMatrix[ii] + x][CELL_STATUS] & usableMask) == 0) {
				return false;
			} else {
				if (realRot) {
					if (GameField[rotateMatrix[ii + 1] + y][rotateMatrix[ii] + x][CELL_STATUS] == STATUS_EMPTY_CELL) {
						emptyCount++;
					}
				}
			}
		}
		if (emptyCount != 3) {
			return true;
		} else {
			return false;
		}
	}

	private void rotatorCopy(int state[], int y1, int x1) {
		System.arraycopy(state, 2, this.GameField[y1][x1], 2, 15);
		this.GameField[y1][x1][CELL_STATUS] = STATUS_IN_ROTATE_CELL;
		this.GameField[y1][x1][13] = 3;
		this.GameField[y1][x1][8] = 0;
		return;
	}

	@Override
	public void paint(Canvas g) {
		if (active == true) {
			active = false;

			canvasGraphics.setGraphics(g);

			if (gameCanvas.canvasStatus != 0) {
				coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
				canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
				if (gameCanvas.canvasStatus == 1 && gameCanvas.wrongResolutionIcon != null
						|| gameCanvas.canvasStatus == 2 && gameCanvas.wrongOrientationIcon != null) {
					TrantorImage wr_icon = null;
					if (gameCanvas.canvasStatus == 1) {
						wr_icon = gameCanvas.wrongResolutionIcon;
					} else {
						wr_icon = gameCanvas.wrongOrientationIcon;
					}

					canvasGraphics.drawImage(wr_icon, (gameCanvas.getWidth() - wr_icon.getWidth()) / 2, (gameCanvas
							.getHeight() - wr_icon.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
					canvasGraphics.setColor(0xff0000);
					canvasGraphics.fillRect(gameCanvas.getWidth() - 15, gameCanvas.getHeight() - 15, 10, 10);
				}
				active = true;
				return;
			} else if (this.clearScreen == true) {
				coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
				this.clearScreen = false;
			}
			switch (loopMode) {
			case 0:
				if (splashRef != null) {
					if (currentSplahIndex < SPLASH_FILES.length) {
						coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(),
								SPLASH_BACKGROUND_COLORS[currentSplahIndex], canvasGraphics);
					}
					canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
					canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2,
							(gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
				} else {
					coreRef.clearScreen(gameCanvas.getWidth(), gameCanvas.getHeight(), 0, canvasGraphics);
				}
				break;
			case 1:
				canvasGraphics.setClip(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
				if (splashRef != null) {
					canvasGraphics.drawImage(splashRef, (gameCanvas.getWidth() - splashRef.getWidth()) / 2,
							(gameCanvas.getHeight() - splashRef.getHeight()) / 2, TrantorGraphics.TOP | TrantorGraphics.LEFT);
				}
				if (resGlobalIndex != 0) {
					mainSprites[62].draw(canvasGraphics, gameCanvas.getWidth() - mainSprites[62].frameWidth,
							mainSprites[62].frameHeight >> 4, -1);

					mainSprites[62].animSprite(1);
				}
				break;
			case 2:
				winRef.drawWindow(canvasGraphics);
				if (showTitleLogo == true) {
					int yLogo = MENU_TOP_OFFSET;
					if (winRef.winYPos < MENU_TOP_OFFSET) {
						yLogo = winRef.winYPos;
					}
					yLogo -= mainSprites[89].frameHeight;
					mainSprites[89].draw(canvasGraphics, deviceScreenWidth - mainSprites[89].frameWidth >> 1, yLogo, -1);
				}

				break;

			case 3:
			case 6:
				winRef.drawWindow(canvasGraphics);
				break;
			case 4:
				paintInGame();
				break;

			case 7:
				coreRef.drawString(canvasGraphics, mainSprites[87], gameCanvas.getWidth() >> 1, gameCanvas
						.getHeight() >> 1, WAIT_MODE_ANIMATION_HOLDER, 0, 0xffffff, 3, 0);
				break;
			default:
				break;
			}

			if (levelInterMode == INTER_MODE_IN_GAME && loopMode == LOOP_MODE_IN_GAME && winRef.isActive == false || loopMode == LOOP_MODE_WINDOWS_DRIVEN) {
				if (hasPointerEvent == true && currentTouchButtonSet != -1) {
					canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
					for (int cnt = 0; cnt < touchButtonsDataSet[currentTouchButtonSet].length; cnt++) {
						int action = touchButtonsDataSet[currentTouchButtonSet][cnt];
						if (touchButtonsData[action][9] == 0) {
							boolean buttonStatus = (coreRef.keyCodeCopy & touchButtonsData[action][3]) == touchButtonsData[action][3];

							int xPos = touchButtonsData[action][7];
							int yPos = touchButtonsData[action][5];
							int id = touchButtonsData[action][0] + (1 * (buttonStatus == true ? 4 : 0));
							if (touchButtonsImages[id] != null) {
								canvasGraphics.drawImage(touchButtonsImages[id], xPos, yPos, TrantorGraphics.TOP | TrantorGraphics.LEFT);
							} else {
								canvasGraphics.setColor(buttonStatus == true ? 0xff0000 : 0xcccccc);
								// no image: draw the button outline
								int rightV = touchButtonsData[action][8] - 1;
								int bottomV = touchButtonsData[action][6] - 1;
								final int point1_X = xPos;
								final int point1_Y = yPos;
								final int point2_X = rightV;
								final int point2_Y = point1_Y;
								canvasGraphics.drawLine(point1_X, point1_Y, point2_X, point2_Y);

								final int point3_X = point2_X;
								final int point3_Y = bottomV;
								canvasGraphics.drawLine(point2_X, point2_Y, point3_X, point3_Y);

								final int point4_X = point1_X;
								final int point4_Y = point3_Y;
								canvasGraphics.drawLine(point3_X, point3_Y, point4_X, point4_Y);

								canvasGraphics.drawLine(point4_X, point4_Y, point1_X, point1_Y);
							}

						}
					}
				}

			}

			active = true;
			restoreScreen = false;
		}
	}

	@Override
	protected void paintInGame() {
		this.canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
		canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP | TrantorGraphics.LEFT);

		drawHUD();

		if (optionsData[OPTION_TOUCH_CONTROL_MODE][0] == 1) {
			if (tripleTouchStage > 0) {

				if (tripleTouchStage == 1) {
					int[] searchByArray = null;
					if ((tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] & 1) == 1) {
						searchByArray = nonEvenClockWise;
					} else {
						searchByArray = evenClockWise;
					}
					int posX = 0, posY = 0;
					for (int cnt = 0; cnt < searchByArray.length; cnt += 3) {
						posX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] + searchByArray[cnt];
						posY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] + searchByArray[cnt + 1];
						if (posX >= fieldLeftEdge && posX < fieldRightEdge) {
							if (posY >= fieldTopEdge && posY < fieldBottomEdge) {
								if ((GameField[posY][posX][CELL_STATUS] & 0x188) == 0) {
									int spotX = posX * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET + (posY % 2 != 0 ? (STONE_WIDTH / 2) : 0);
									int spotY = posY * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

									mainSprites[75].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY
											- BACKSPOT_Y_OFFSET, 0, 1);
								}
							}
						}

					}
				}

				int spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_ONE] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
						+ (tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
				int spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_ONE] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

				mainSprites[74].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0, 1);
			}

			if (tripleTouchStage >= 2) {
				int spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_TWO] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
						+ (tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
				int spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_TWO] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

				mainSprites[74].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0, 1);

				if (tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] >= 0) {
					spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_THREE] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
							+ (tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
					spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_THREE] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

					mainSprites[75].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0,
							1);
				}

				if (tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] >= 0) {
					spotX = tripleTouchX[TRIPLE_TOUCH_STAGE_FOUR] * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET
							+ (tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] % 2 != 0 ? (STONE_WIDTH / 2) : 0);
					spotY = tripleTouchY[TRIPLE_TOUCH_STAGE_FOUR] * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET;

					mainSprites[75].drawPhase(canvasGraphics, spotX - BACKSPOT_X_OFFSET, spotY - BACKSPOT_Y_OFFSET, 0,
							1);
				}

			}

			if (tripleTouchStage == 3) {

			}
		}

		for (int y = fieldTopEdge; y < fieldBottomEdge; y++) {
			for (int x = fieldLeftEdge; x < fieldRightEdge; x++) {
				int cell[] = GameField[y][x];
				if ((cell[CELL_STATUS] & 0x89) == 0) {
					if (cell[16] != 0) {
						// A value of 1 animates the stone itself with phase cell[3]. Other
						// nonzero values draw the stone at phase 0 with bonus sprite 36 + value
						// centered on it, so 2 gives sprite 38.
						if (cell[16] == 1) {

							mainSprites[cell[2]].drawPhase(canvasGraphics, cell[6], cell[7],
									cell[3], 1);
						} else {

							mainSprites[cell[2]].drawPhase(canvasGraphics, cell[6], cell[7], 0, 1);

							final int bonus_index = (cell[16] + 36);
							mainSprites[bonus_index].drawPhase(canvasGraphics, cell[6]
									+ ((mainSprites[50].frameWidth - mainSprites[bonus_index].frameWidth) >> 1)
									- BACKSPOT_X_OFFSET, cell[7]
									+ ((mainSprites[50].frameHeight - mainSprites[bonus_index].frameHeight) >> 1)
									- BACKSPOT_Y_OFFSET, cell[3], 1);
						}
					} else if (cell[16] == 0) {
						mainSprites[cell[2]].drawPhase(canvasGraphics, cell[6], cell[7], 0, 1);
						if (cell[CELL_STATUS] == STATUS_CHAIN_LOCKED_CELL) {
							mainSprites[8].draw(canvasGraphics, cell[6] - BACKSPOT_X_OFFSET
									+ ((mainSprites[50].frameWidth - mainSprites[8].frameWidth) >> 1), cell[7]
									- BACKSPOT_Y_OFFSET
									+ ((mainSprites[50].frameHeight - mainSprites[8].frameHeight) >> 1), 1);
						}

						if (cell[3] != 0) {
							mainSprites[49].drawPhase(canvasGraphics, cell[6] - BACKSPOT_X_OFFSET,
									cell[7] - BACKSPOT_Y_OFFSET, cell[3], 1);
						}
					}
				}

			}
		}
		this.coreRef.convertNumberToString(textItems[18], score, 0, 0, false);
		coreRef.drawString(canvasGraphics, winRasterFontSet[3], deviceScreenWidth >> 1, scoreTop, textItems[18], -1,
				0xffffff, 1, 0);

		if (levelInterMode == INTER_MODE_IN_GAME) {

		}

		if (levelInterMode == INTER_MODE_IN_GAME && optionsData[OPTION_TOUCH_CONTROL_MODE][0] != 1) {

			if (framePhase == 0) {
				mainSprites[47].drawPhase(canvasGraphics, frameX, frameY, frameAnimPhase, 1);
			} else {
				mainSprites[48].drawPhase(canvasGraphics, frameX, frameY, frameAnimPhase, 1);
			}
			frameAnimPhase = mainSprites[47].animSpriteMulti(frameAnimPhase, 1);
		}

		funcRef.drawParticles(canvasGraphics);
		if (winRef.isActive == true) {
			winRef.drawWindow(canvasGraphics);
		}

		mainSprites[8].animSprite(1);
	}

	@Override
	public void drawWindowCustomElementsBefore(Window win, TrantorGraphics g) {
		switch (win.windowIndex) {
		default:
			break;
		case 15:
		case 14:
		case 17:
		case 26:
			canvasGraphics.setClip(0, 0, deviceScreenWidth, deviceScreenHeight);
			canvasGraphics.drawImage(gameFieldBackGround, 0, 0, TrantorGraphics.TOP | TrantorGraphics.LEFT);
			break;

		}
	}

	@Override
	public void drawWindowCustomElementsAfter(Window window, TrantorGraphics canvasGraphics) {
		switch (window.windowIndex) {
			case 22:
				StringBuffer currentSymbolData;
				if (currentInputTextCase == 0) {
					currentSymbolData = SYMBOL_DATA_LOWER_CASE;
				} else {
					currentSymbolData = SYMBOL_DATA_UPPER_CASE;
				}

				for (int y = 0; y < gridRowNumber; y++) {
					for (int x = 0; x < GRID_SYMBOLS_IN_ROW; x++) {
						int charIndex = GRID_SYMBOLS_IN_ROW * y + x;
						if (charIndex >= currentSymbolData.length()) {
							break;
						}

						char curChar = currentSymbolData.charAt(charIndex);
						int currentSymbolX = symbolGridStartX + symbolGapX * x;
						int currentSymbolY = symbolGridStartY + symbolGapY * y;

						int buttonLeft =
							currentSymbolX - (mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth >> 1);
						int buttonTop = currentSymbolY;
						mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].drawPhase(
							canvasGraphics, buttonLeft, buttonTop, 0, -1);
						mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].drawPhase(
							canvasGraphics, buttonLeft + mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].
							frameWidth, buttonTop, 2, -1);

						// The raster font's phases start at the space character
						char glyphPhase = (char) (curChar - 32);
						winRasterFontSet[0].drawPhase(
							canvasGraphics,
							currentSymbolX +
							(mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth -
							 winRasterFontSet[0].frameWidth >>
							 1) +
							(winRasterFontSet[0].frameWidth -
							 winRasterFontSet[0].getSpriteInfo(6, glyphPhase) >>
							 1),
							currentSymbolY +
							(mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameHeight -
							 winRasterFontSet[0].frameHeight >>
							 1),
							glyphPhase, -1);
					}
				}

				int nameStringWidth = coreRef.drawString(canvasGraphics, 
						mainSprites[86],
						deviceScreenWidth >> 1, inputStringY,
						textItems[117], // Text entered in the input grid
						0, 16777215,
						3, 0);

				coreRef.drawString(canvasGraphics, mainSprites[87],
						(deviceScreenWidth - nameStringWidth >> 1) - mainSprites[56].frameWidth,
						inputStringY, textItems[104],
						0, 16777215,
						3, 0);

				coreRef.drawString(canvasGraphics, mainSprites[87],
						(deviceScreenWidth + nameStringWidth >> 1) + mainSprites[56].frameWidth,
						inputStringY, textItems[104],
						0, 16777215,
						3, 0);
				break;

			case 27:
				if (System.currentTimeMillis() - demoTimeCounter > 5000L) {
        			winRef.setIconState(Window.ICON_ON_RIGHT_SIDE, Window.ICON_ENABLED);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void inInputTextControl() {
		StringBuffer currentSymbolData;
		char pressedChar = '#';

		if (currentInputTextCase == 0) {
			currentSymbolData = SYMBOL_DATA_LOWER_CASE;
		} else {
			currentSymbolData = SYMBOL_DATA_UPPER_CASE;
		}

		if (hasPointerEvent) {
			if (tapStatus != TAP_STATUS_NO_TAP) {
				for (int y = 0; y < gridRowNumber; y++) {
					for (int x = 0; x < GRID_SYMBOLS_IN_ROW; x++) {
						int charIndex = GRID_SYMBOLS_IN_ROW * y + x;
						if (charIndex >= currentSymbolData.length()) {
							break;
						}

						int buttonLeft = symbolGridStartX + symbolGapX * x -
							(symbolGapX - mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth >> 1);
						int buttonTop = symbolGridStartY + symbolGapY * y -
							(symbolGapY - mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameHeight >> 1);

						if ((tapStatus == TAP_STATUS_TAP || tapStatus == TAP_STATUS_LONG_TAP) && tapX > buttonLeft &&
								tapX < symbolGapX + buttonLeft &&
								tapY > buttonTop &&
								tapY < symbolGapY + buttonTop) {
							inputTextCursorOffset = GRID_SYMBOLS_IN_ROW * y + x;
							pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
							tapX = NO_DATA;
							tapY = NO_DATA;
							tapStatus = TAP_STATUS_NO_TAP;
							tapStartTime = NO_DATA;
						}
					}
				}
			}
		} else {
			int inputTextCursorOffsetCopy = inputTextCursorOffset;

			if ((this.coreRef.keyCode & Core.GAME_KEY_UP) == Core.GAME_KEY_UP ||
					(this.coreRef.keyCode & Core.GAME_NUM_2) == Core.GAME_NUM_2) {
				inputTextCursorOffset -= GRID_SYMBOLS_IN_ROW;
				if (inputTextCursorOffset < 0) {
					inputTextCursorOffset = (gridRowNumber - 1) * GRID_SYMBOLS_IN_ROW +
						inputTextCursorOffsetCopy;
					if (inputTextCursorOffset >= currentSymbolData.length()) {
						inputTextCursorOffset -= GRID_SYMBOLS_IN_ROW;
					}
				}

				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & Core.GAME_KEY_DOWN) == Core.GAME_KEY_DOWN ||
					(this.coreRef.keyCode & Core.GAME_NUM_8) == Core.GAME_NUM_8) {
				inputTextCursorOffset += GRID_SYMBOLS_IN_ROW;
				if (inputTextCursorOffset >= currentSymbolData.length()) {
					inputTextCursorOffset %= GRID_SYMBOLS_IN_ROW;
				}

				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & Core.GAME_KEY_RIGHT) == Core.GAME_KEY_RIGHT ||
					(this.coreRef.keyCode & Core.GAME_NUM_6) == Core.GAME_NUM_6) {
				inputTextCursorOffset++;
				if (inputTextCursorOffset % GRID_SYMBOLS_IN_ROW == 0) {
					inputTextCursorOffset -= GRID_SYMBOLS_IN_ROW;
				} else if (inputTextCursorOffset >= currentSymbolData.length()) {
					inputTextCursorOffset -=
						inputTextCursorOffset % GRID_SYMBOLS_IN_ROW;
				}

				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & Core.GAME_KEY_LEFT) == Core.GAME_KEY_LEFT ||
					(this.coreRef.keyCode & Core.GAME_NUM_4) == Core.GAME_NUM_4) {
				if (inputTextCursorOffset % GRID_SYMBOLS_IN_ROW == 0) {
					inputTextCursorOffset += GRID_SYMBOLS_IN_ROW;
					if (inputTextCursorOffset > currentSymbolData.length()) {
						inputTextCursorOffset = currentSymbolData.length();
					}
				}

				inputTextCursorOffset--;
				this.coreRef.keyCode = 0;
			}

			if ((this.coreRef.keyCode & Core.GAME_KEY_FIRE) == Core.GAME_KEY_FIRE) {
				pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
				this.coreRef.keyCode = 0;
			} else if ((this.coreRef.keyCode & Core.GAME_NUM_5) == Core.GAME_NUM_5) {
				pressedChar = currentSymbolData.charAt(inputTextCursorOffset);
				this.coreRef.keyCode = 0;
			}
		}

		if (pressedChar == '[') {
			int currentLength = textItems[117].length();
			textItems[117].setLength(currentLength > 0 ? currentLength - 1 : 0);
		} else if (pressedChar == '\\') {
			currentInputTextCase = (currentInputTextCase == 0) ? 1 : 0;
		} else if (pressedChar == ']') {
			doAction(98, 99, 0, true);
		} else if (pressedChar == '^') {
			doAction(98, 0, 0, true);
		} else if (pressedChar == '#') {
			// No symbol was chosen
		} else {
			if (textItems[117].length() < maxInputTextLength) {
				textItems[117].append(pressedChar);
			}
		}
	}

	private void drawHUD() {
		try {
			// Calculates the height and vertical position for the drawing of the
			// HUD area.
			// The height of the area is dictated by the panel sprite and the
			// turn time bar sprites.
			// A sprite whose height is not greater than 1 adds no height.
			int panelHeight =
				(mainSprites[64].frameHeight > 1 ?
				 mainSprites[64].frameHeight :
				 0) +
				mainSprites[69].frameHeight +
				(mainSprites[71].frameHeight > 1 ?
				 mainSprites[71].frameHeight :
				 0);
			int panelY =
				this.deviceScreenHeight - panelHeight +
				(panelHeight -
				 (mainSprites[0].frameHeight +
				  winRasterFontSet[1].getSpriteInfo(5, 16) +
				  winRasterFontSet[1].getSpriteInfo(7, 16))) /
				2;

			// Draws each stone still required to complete the level.
			for (int i = 0; i < 7; i++) {
				if (localStonesToComplete[i] != 0) {
					// Centered horizontally in its seventh of the screen
					int stoneX = this.deviceScreenWidth / 7 / 2 +
						this.deviceScreenWidth / 7 * i -
						mainSprites[i].frameWidth / 2;

					mainSprites[i].drawPhase(canvasGraphics, stoneX, panelY, 0, 0);
					// On small screens the counter is drawn above the turn
					// time panel.
					if (this.deviceScreenHeight < 160) {
						this.funcRef.drawNumberString(
							stoneX + mainSprites[i].frameWidth / 2 +
							winRasterFontSet[1].frameWidth / 2,
							this.deviceScreenHeight - mainSprites[69].frameHeight -
							winRasterFontSet[1].getSpriteInfo(7, 16), localStonesToComplete[i],
							1, 1);
					} else {
						// Displays the stone counter under the stone sprite.
						this.funcRef.drawNumberString(
							stoneX + mainSprites[i].frameWidth / 2,
							panelY + mainSprites[i].frameHeight, localStonesToComplete[i], 1, 1);
					}
				}
			}

			if (gameType == GAME_TYPE_STEP_BY_STEP) {
			}

			int panelTurnTimeX =
				(this.deviceScreenWidth - mainSprites[69].frameWidth) / 2;
			int panelTurnTimeYTop = (this.deviceScreenHeight -
									 (mainSprites[64].frameHeight > 1 ?
									  mainSprites[64].frameHeight :
									  0) -
									 mainSprites[69].frameHeight -
									 (mainSprites[71].frameHeight > 1 ?
									  mainSprites[71].frameHeight :
									  0));
			int panelTurnTimeYBottom =
				this.deviceScreenHeight - mainSprites[71].frameHeight;

			mainSprites[69].draw(canvasGraphics, panelTurnTimeX,
				panelTurnTimeYTop, 0);

			// Draws the bottom turn time bar only if it is not a simple 1 pixel
			// high sprite.
			if (mainSprites[71].frameHeight > 1) {
				mainSprites[71].draw(canvasGraphics, panelTurnTimeX,
					panelTurnTimeYBottom, 0);
			}

			int fillWidth =
				(currentStepValue < 0 ? 0 : currentStepValue) * 1000 / baseStepValue *
				deviceScreenWidth / 1000;

			Sprite.initClipRegionArea(
				5, 0, panelTurnTimeYTop, fillWidth,
				mainSprites[70].frameHeight);

			mainSprites[70].draw(canvasGraphics,
				panelTurnTimeX, panelTurnTimeYTop, 5);
			Sprite.initClipRegionArea(
				5, this.deviceScreenWidth - fillWidth,
				panelTurnTimeYBottom, fillWidth,
				mainSprites[72].frameHeight);
			mainSprites[72].draw(canvasGraphics,
				panelTurnTimeX, panelTurnTimeYBottom,
				5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
