package com.mellato;

import android.content.Intent;
import android.net.Uri;

/** ОСНОВНОЙ КЛАСС ИГРЫ
 */

public class GameMain extends GameMainCommon {
	/** исходные данные по заклинаниям (отсчет / флаг активации / целевая координата оп. Y) (параметры меняются в процессе)*/
	public int[][] spellData = {
			/*SPELL_AUTOFILL*/			{6,3,0},
			/*SPELL_BLOCK*/				{3,3,0},
			/*SPELL_FREEZE*/			{2,3,0},
			/*SPELL_MAGIC_HAMMER*/		{3,3,0},
			/*SPELL_MAGIC_BOMB*/		{3,3,0},
			/*SPELL_RECOLOR*/			{2,3,0},
			/*SPELL_RECOLOR_2*/			{2,3,0},
			/*SPELL_MAGIC_LASER*/		{2,3,0},
			/*SPELL_CHAOS*/				{1,3,0}};		
	
	/** счетчики */
	public int freezeCountdown, magicLastBeatColor;
	/** направление до солнышка (+фаза) */
	public int frameEdgeDirection;
	/** параметры перемещения маркеров солнышка по осям */
	public int frameX,frameY,frameFieldX,frameFieldY,framePhase;
	/** очки до бонуса и до жизни */	
	public int scoreForBonus, scoreForLive;
	/** таймеры */
	private long secTimer, mSecTimer;
	/** счетчик непрерывного мечинга */
	public int chainCounter;
	/** данные для колонки аддиктивного мечинга */
	public int addictiveCounter, addictiveTimer;
	/** если камни еще падают, но есть комбинация (вязкий способ)?*/
	public boolean rotateComplete;
	/** падают ли камни прямо сейчас?*/
	public boolean inFall;
	/** нужно ли вызвать проверку комбинации? */
	public boolean needCheck;
	/** флаг для красивого мечинга*/
	public boolean justMakeMove;

	@Override
	public void doActionAfterServerAnswer() {
		/** ответ EXEC или AUTHORIZATION args1 - код ошибки*/
		if(onlineScoreRef.currentRequestType == 0) {
			if(onlineScoreRef.lastErrorCode == -1) {
				// && binds tighter than ||, so this runs when the user is neither authorized nor
				// pre-authorized, or when the action is 0 or 1.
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
				// Codes 0 and 5 keep the authorization and run the deferred error action. Any
				// other code drops the authorization and opens window action 30.
				if(onlineScoreRef.lastErrorCode != 0 && onlineScoreRef.lastErrorCode != 5) {
					onlineScoreRef.isAutorized = false;
					onlineScoreRef.isPreAutorized = false;
					hiddenLineData[6] = 1;
					// The message text index is 118 plus the error code.
					showNotificationWindow(118+onlineScoreRef.lastErrorCode, 30, 0, true);
				} else showNotificationWindow(118+onlineScoreRef.lastErrorCode, doActionAfterRequestError, doActionAfterRequestErrorOption, true); 
			} else {
				/** высчитываем отложенное действие после получения ответа */
				doAction(doActionAfterRequest, doActionAfterRequestOption, 0, false);
				// The deferred action is cleared only after it has run, so it runs once.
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
				connErrorCounter = 0;
			} else {
				// The third failure in a row shows a different message. A success resets the
				// count.
				if(++connErrorCounter < 3) showNotificationWindow(137, 36, 2, true);
				else showNotificationWindow(138, 15, 0, true);
			}
		}
	}
	/** загрузка скоров с сервера */
	private void proceedScoresFromServerAnswer() {
		int curNumber = 0, startPos = 2, k, currentSlotId = 0, boardId = -1;
		int updateFlag = 0, curBoardNumber = 0;
		try {
			char[] curChar = onlineScoreRef.responseString.toCharArray();
			// The response is read from index 2; fields end with ':' and records end with '#'. Any
			// other non-digit character sets error 5 and stops parsing.
			for(k = startPos; k < curChar.length; k++) {
				if(curChar[k] == '#' || curChar[k] == ':' || curChar[k] >= '0' && curChar[k] <= '9'
					) {
				} else {
					onlineScoreRef.lastErrorCode = 5;
					break;
				}
				if(curChar[k] == ':' || curChar[k] == '#') {
					// The number spans from startPos up to k. An empty span such as "::" makes
					// valueOf throw, and the catch turns that into error 5.
					curNumber = Integer.valueOf(String.valueOf(curChar, startPos, k - startPos));
					switch(currentSlotId) {
					case 0: /** id доски */
						boardId = curNumber;
						break;
					case 1: /** id записи */
						curBoardNumber = curNumber;
						if(boardId >=0 && boardId < highScoresLastRecordId.length) {
							highScoresLastRecordId[boardId] = curBoardNumber;
							// Only boards 0 to 2 can set a flag because of the 0x07 mask; board 1
							// gives 0x02.
							updateFlag |= (1 << boardId) & 0x07;
						}
						break;
					case 2: /** лвл */
					case 3: /** имя */
					case 4: /** очки */
						// Slots 2 to 4 go into textItems 131 to 133.
						coreRef.convertNumberToString(textItems[129+currentSlotId], curNumber, 0, 0, false);
						break;
					}
					startPos = k + 1;
					currentSlotId++;
				}
				if(curChar[k] == '#') {
					/** переходим к следующему рекорду */
					if (k != curChar.length - 1) {
						currentSlotId = 0;
					}
				}
			}
			/** сбрасываем соотв. флаг загрузки */
			updateFlag = ~(updateFlag & 0x07);
			uploadDoneFlag = uploadDoneFlag & 0x07;
			uploadDoneFlag = uploadDoneFlag & updateFlag;
			hiddenLineData[8] = uploadDoneFlag == 0 ? 0 : 1;
		} catch(Exception e) {
			onlineScoreRef.lastErrorCode = 5;
		}
	}
	/** сброс данных в начале игры*/
	private void setInitialGameData() {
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
	@Override
	protected void initPreGame() {
		int lvlNo;
		/** 13 уровней на фазу */
		lvlNo = currentLevel / 13;
		if(loadedBackGroundIndex != lvlNo) {
			coreRef.initLoadResources(assetsSizeFolder+"/res" + (lvlNo+10) + ".dat", 0);
			levelLoadingStatus = 2;
			loadedBackGroundIndex = lvlNo;
		} else {
			levelLoadingStatus = 0;
		}
		textItems[10].delete(0, textItems[10].length());
		StringBuffer ds1 = new StringBuffer();
		// The shown number is currentLevel + 1, so the width becomes 2 once it reaches 10.
		int digit = (currentLevel >= 9)?2:1;
		StringBuffer dz1 = new StringBuffer((digit == 1)? "0" : "00");
		coreRef.convertNumberToString(dz1,currentLevel+1,0,digit,false);		
		ds1.append(textItems[30+gameType] + "\n\n"
				+ textItems[33] + dz1 + "\n\n" + textItems[34]);
		textItems[10] = ds1;
		winRef.initWindow(8);
	}
	@Override
	protected void inPreGame() {
		if(levelLoadingStatus != 0) {
			resInitReady = coreRef.loadResources();
			if(resInitReady && levelLoadingStatus == 2) {
				levelLoadingStatus = 0;
			}
		}
		// The window waits until the level resources have finished loading.
		if(levelLoadingStatus == 0) {
			try {
				if ((coreRef.keyCode & 0x800) == 0x800) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(RATE_GAME_LINK));  
					IncaJewels.getInstance().startActivity(i);
					// Key and touch state is cleared so that one press opens the link only once.
					coreRef.keyCode = 0; coreRef.holdKeyStore = 0; coreRef.holdKeyCode = 0; coreRef.holdKeyCounter = 10;
					coreRef.tempKeyStore = 0; coreRef.pressedKey = 0;
					resetTouchVars();
				}
				if ((coreRef.keyCode & 0x2000) == 0x2000) {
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
			frameX = frameFieldX * STONE_WIDTH + GAME_FIELD_LEFT_EDGE_OFFSET - BACKSPOT_X_OFFSET;
			frameY = frameFieldY * STONE_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET - BACKSPOT_Y_OFFSET;
			
			// With frameFieldY 4 the marker starts at phase 1 and moves in direction -1.
			if(frameFieldY % 2 == 0) {
				framePhase = 1;frameEdgeDirection = -1;
			} else {
				framePhase = 0; frameEdgeDirection = 1;
			}
		}
		if(!loadGameState) prepareInterMode(4);
		else {
			prepareInterMode(1);
			// prepareLevelMap has already used the flag, so clearing it here makes the next
			// initGame start a fresh game.
			loadGameState = false;
		}
		coreRef.delayRepeatMode = true;
		coreRef.keyCode = 0;
		soundRef.playSound(1, 1);
	}	
	
}
