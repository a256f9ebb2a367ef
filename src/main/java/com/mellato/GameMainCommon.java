/*
 * Drives the game's main thread. It steps through splash images, then loads resource sets one by
 * one, then runs one-time setup of fonts, the text-input grid, windows, touch buttons and ads, and
 * finally hands each frame to the mode handler chosen by loopMode. run() locks the surface canvas
 * about every 50 ms, calls gameLoop() and paints. modePrepare() is the single place that switches
 * loopMode, and it also clears pending key and touch input. Mode handlers such as inGame() and
 * inPreGame() are empty here and do nothing unless overridden.
 */
package com.mellato;

import android.graphics.Canvas;

import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;
import com.mellato.core.ThirdParty.AdManager;
import com.mellato.core.Window;
import com.mellato.core.Wrapper;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * Owns the render thread; the same instance supplies the Runnable and the per-mode hooks, sharing
 * its state with GameMainSetup.
 */
public class GameMainCommon extends GameMainSetup implements Runnable {

	/**
	 * Prepares the given loop mode and switches to it.
	 * Resets key and touch state.
	 */
	public void modePrepare(int mode) {
		// Screen clearing is the default; modes that draw over the previous frame turn it off
		// below.
		clearScreen = true;

		switch (mode) {
		// splash screen
		case LOOP_MODE_SPLASH:
			// A splash image that fails to load backdates the timer by SPLASH_TIME_LIMIT, so the
			// next gameLoop tick sees the time as expired and moves on at once.
			try {
				splashRef = TrantorImage.createImage(assetsSizeFolder
						+ SPLASH_FILES[currentSplahIndex]);
				demoTimeCounter = System.currentTimeMillis();
				clearScreen = false;
			} catch (Exception e) {
				splashRef = null;
				demoTimeCounter = System.currentTimeMillis() - SPLASH_TIME_LIMIT;
			}
			break;
		// resources loading
		case LOOP_MODE_RES_INIT:
			// Starts loading the resource set at resGlobalIndex; inPersistentResLoad() then
			// advances it step by step each tick.
			coreRef.initLoadResources(
					resGlobalData[resGlobalIndex],
					resGlobalDataType[resGlobalIndex]);
			clearScreen = false;
			break;
		case LOOP_MODE_WINDOWS_DRIVEN:
			clearScreen = false;
			// winRef must already exist, and it is only created in afterLoadingSetup(), so this
			// mode is valid only after loading.
			winRef.isActive = true;
			break;
		case LOOP_MODE_PRE_GAME:
			initPreGame();
			break;
		case LOOP_MODE_IN_GAME:
			currentTouchButtonSet = 0;
			break;
		// input string mode
		case LOOP_MODE_INPUT_TEXT_CONTROL:
			// Resets the text-entry buffer and cursor before opening window 22, so each entry
			// starts empty.
			textItems[104] = STAR_ANIMATION_HOLDER;
			textItems[117].setLength(0);
			inputTextCursorOffset = 0;
			currentInputTextCase = 0;
			winRef.initWindow(22);
			break;
		// wait for server answer
		case LOOP_MODE_WAIT_FOR_ANSWER:
			// Clears the result and arms the countdown that gameLoop() decrements once per tick.
			statusAfterWaitComplete = WAIT_4A_NO_STATUS;
			waitForAnswerTicks = WAIT_FOR_ANSWER_TIME_OUT;
			break;
		default:
			break;
		}

		loopMode = mode;

		// Every mode switch discards pending keys and touch state, so a press that caused the
		// switch is not replayed in the new mode.
		coreRef.keyCode = 0;
		coreRef.pressedKey = 0;
		resetTouchVars();
	}

	/**
	 * This is the main thread method.
	 * First all waiting until screen will initialized and proper size will delivered
	 * Than if resources not loaded set demo mode and start resources loading
	 * Continues updating and double buffering until flag of the ending of working not become false.
	 * If flag become false - wrappers clean up and starting.
	 */
	public void run() {
		// Busy-waits until the surface reports its size, because init() and the layout code depend
		// on screen dimensions.
		while (!isSizeChanged) {
			Thread.yield();
		}
		
		init();

		// A nonzero resGlobalIndex means loading already progressed in an earlier run, so the
		// splash is skipped.
		if (resGlobalIndex == 0) {
			modePrepare(LOOP_MODE_SPLASH);
		} else {
			active = true;
		}

		stillWorkFlag = true;

		while (stillWorkFlag) {
			long timeStart = System.currentTimeMillis();

			// active acts as a frame gate: it is cleared while a frame is drawn and set again
			// afterwards, and when false the thread only yields.
			if (active) {
				active = false;
				Canvas canvas = null;
				try {

					// lockCanvas can return null while the surface is not ready; in that case
					// nothing is updated or painted for this pass.
					canvas = GameMainCanvas.getInstance().getHolder().lockCanvas(null);

					// update and draw state
					synchronized (GameMainCanvas.getInstance()) {
						if (canvas != null) {

							// While a server answer is pending, game logic is frozen but painting
							// goes on.
							if (!isWaitingAnswer) {
								gameLoop();
							}
							active = true;
							GameMainCanvas.getInstance().paint(canvas);

						}
					}
				} catch (Exception e) {
				} finally {
					// The canvas is posted in finally, so a failure inside gameLoop or paint still
					// releases the surface lock; the exception itself is discarded.
					if (canvas != null && GameMainCanvas.getInstance() != null) {
						GameMainCanvas.getInstance().getHolder()
								.unlockCanvasAndPost(canvas);
					}
				}
				active = true;
				long delta = System.currentTimeMillis() - timeStart;
				// Pads each pass to 50 ms, which gives at most about 20 updates per second; a
				// slower pass yields instead of sleeping.
				if (delta < 50L) {
					try {
						Thread.sleep(50L - delta);
					} catch (Exception e){}
				} else {
					Thread.yield();
				}
			} else {
				Thread.yield();
			}

		}

		// сохранить id
		try {
			// If adMan was never created or its id is not numeric, the resulting exception sets
			// clientID to -1.
			clientID = Integer.parseInt(adMan.getCID());
		} catch (Exception e) {
			clientID = -1;
		}
		
		//calls afterEndAction (wrapper number)
		if (afterEndAction != 0) {
			// A nonzero afterEndAction is passed as the wrapper number to start; otherwise the
			// activity is finished unless it is already finishing.
			active = false;
			new Wrapper(IncaJewels.getInstance()).startWrapper(afterEndAction);
		} else {
			if (IncaJewels.getInstance() != null && !IncaJewels.getInstance().isFinishing()) {
				IncaJewels.getInstance().finish();
			}
		}

	}

	/**
	 * GameLoop Method.
	 * Invoked every gameloop from run method with update and repaint;
	 * All game here
	 */
	protected void gameLoop() {
		// Key state is computed once per tick before any mode handler reads it.
		coreRef.calcKey();

		switch (loopMode) {
		// demo screen with splash logos
		case LOOP_MODE_SPLASH:
			// Splash sequence: each entry of SPLASH_FILES is shown for SPLASH_TIME_LIMIT. When the
			// index reaches the array length, one extra image is loaded with a backdated timer. On
			// the next tick the index passes the length and loading starts, so that last image is
			// shown for a single pass.
			if ((System.currentTimeMillis() - demoTimeCounter) > SPLASH_TIME_LIMIT) {
				currentSplahIndex++;

				if (currentSplahIndex == SPLASH_FILES.length) {
				    demoTimeCounter = System.currentTimeMillis()-SPLASH_TIME_LIMIT;
				    clearScreen = true;
					try {
						splashRef = TrantorImage.createImage(assetsSizeFolder
								+ "/t.png");
					} catch (Exception e) {
						splashRef = null;
					}
					// all splashes shown
				} else if (currentSplahIndex > SPLASH_FILES.length) {
					// Leaves the splash sequence for good; resource loading begins at
					// resGlobalIndex.
					modePrepare(LOOP_MODE_RES_INIT);
				} else {
					// Loads the next splash file and restarts its timer.
					modePrepare(LOOP_MODE_SPLASH);
				}
			}
			break;
		// resources loading mode(load compressed data and restore it)
		case LOOP_MODE_RES_INIT:
		    //when all loaded - post load setup
			inPersistentResLoad();
			break;
		// first splashsreen for the game
		case LOOP_MODE_WINDOWS_DRIVEN:
		case LOOP_MODE_PRE_GAME:
			inPreGame();
			break;
		// main game mode
		case LOOP_MODE_IN_GAME:
			inGame();
			break;
		// input str using engine
		case LOOP_MODE_INPUT_TEXT_CONTROL:
			// Text input updates its own state first, then lets the window process the current
			// input.
			inInputTextControl();			
			winRef.processWindow();
			break;
		case LOOP_MODE_WAIT_FOR_ANSWER:
		    
		    // The post-decrement tests the old value, so with a timeout of N the failure is set on
		    // the tick where the counter started at 0, N+1 ticks after arming; at about 50 ms per
		    // tick that sets the real wait.
		    clearScreen = true;
		    
		    //if time expired
		    if (waitForAnswerTicks--<=0) {
		        statusAfterWaitComplete = WAIT_4A_FAILED;
		        onlineScoreRef.lastErrorCode = OnlineScore.ERROR_CANT_CONNECT_TO_SERVER;
		    }
		    
		    //if answer already
		    if (statusAfterWaitComplete==WAIT_4A_FAILED) {
		        
		        // The saved mode is restored before the callback, so doActionAfterServerAnswer()
		        // runs with loopMode already switched and input reset.
		        modePrepare(modeAfterWaitComplete);
		        
		        doActionAfterServerAnswer();
		    }
		    
		    //if skip thread
		    if (statusAfterWaitComplete==WAIT_4A_SUCCESS) {
		        // A success set from elsewhere while waiting takes the same path as a failure; the
		        // callback tells them apart through statusAfterWaitComplete.
		        modePrepare(modeAfterWaitComplete);
		        doActionAfterServerAnswer();
		    }
            
		    
		    break;
		default:
			break;
		}

	}

	/**
	 * Method, that proceed application before main game start.
	 * Invoke amount of resources load every gameLoop run. 
	 * After that - checks resInitReady flag,
	 * and if it becomes true - load next resources from resGlobalData of until all resources will load
	 */
	protected void inPersistentResLoad() {

		// loadResources() does one slice of work per call and returns true only when the current
		// set is complete.
		resInitReady = coreRef.loadResources();

		//if current resource set already loaded...
		if (resInitReady) {
			// After the last set, textItems is bound to the current language before
			// afterLoadingSetup(), which writes into those string tables.
			resGlobalIndex++;
			//if something left
			if (resGlobalIndex < resGlobalData.length) {
			    
				coreRef.initLoadResources(
						resGlobalData[resGlobalIndex],
						resGlobalDataType[resGlobalIndex]);

				
			} else {
			    //initializing game and ui menu structures
			    textItems = languageItems[currentLanguage];

			    //post load operations
				afterLoadingSetup();
				
			}

		}
	}

	/**
	 * Setup after loading method - basicly it's main initialization
	 * for the whole game. 
	 */
	private void afterLoadingSetup() {
		
	    // Any exception aborts the rest of setup, including the final switch to windows mode, and
	    // is only printed.
	    try {
		
		/* ---ALL MANUAL SETUP CONFIGURATION METHODS INSERT HERE! */

		sin = resArrayMapping[0];

		// The first two loaded arrays serve as the sine and cosine lookup tables.
		cos = resArrayMapping[1];

		
		System.gc();

		// just group some system sprites
		// for easy access
		Sprite[][] winImageSetTemp = { 
		    { null, null, null, null, mainSprites[84], mainSprites[88],
		            null, null },
		    { null, null, null, null, mainSprites[84], null,
		            null, null },
		    { null, null, null,
		            null, null, null, null, null },
		    {
		            null, null, null, null, mainSprites[84],
		            null, mainSprites[90], mainSprites[RES_TOUCH_BUTTONS_FOR_MENU] } };

		// Rows of window decoration sprites; null marks an unused slot.
		winImageSet = winImageSetTemp; 

		// compressing of font for more compact look
		mainSprites[86].setSpriteInfo(6, 0, mainSprites[86].getSpriteInfo(6, 0)/2 );
		// Index (6,0) of both font sprites is halved in place, so running setup twice would halve
		// it again.
		mainSprites[87].setSpriteInfo(6, 0, mainSprites[87].getSpriteInfo(6, 0)/2 );
		
		Sprite[] winRasterFontSetTemp = {   mainSprites[86],
		        
		                                    mainSprites[87],
		                            
		                                    null,
		                             
		                                    mainSprites[94] };

		winRasterFontSet = winRasterFontSetTemp;

		//screen based string initialize. ALL MENU SIZING STRUCTURE IS MANUALLY SPECIFIED!
		if (SCREEN_WIDTH<176) { 
			// The symbol set chosen here fixes the grid size. Example: the 360x640 set has 40
			// characters, which at 5 per row gives 8 rows.
			SYMBOL_DATA_LOWER_CASE      = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789+[");
			SYMBOL_DATA_UPPER_CASE      = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789+[");
		} else {
			if((SCREEN_WIDTH==360) && (SCREEN_HEIGHT==640)) {
				SYMBOL_DATA_LOWER_CASE      = new StringBuffer("abcdefghijklmnopqrstuvwxyz_-0123456789\\[");
				SYMBOL_DATA_UPPER_CASE      = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_-0123456789\\[");		
			} else {
				SYMBOL_DATA_LOWER_CASE      = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
				SYMBOL_DATA_UPPER_CASE      = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
			}
		}

 
		if ((SCREEN_WIDTH==640) && (SCREEN_HEIGHT==480)) GRID_SYMBOLS_IN_ROW = 10; 
		if ((SCREEN_WIDTH==360) && (SCREEN_HEIGHT==640)) GRID_SYMBOLS_IN_ROW = 5; 
		
		symbolGapX = (deviceScreenWidth
				/ GRID_SYMBOLS_IN_ROW);
		
		
		if ((SCREEN_WIDTH==320) && (SCREEN_HEIGHT==240)) symbolGapY = winRasterFontSet[0]
				.getSpriteInfo(6, 45)*2
				+ winRasterFontSet[0].getSpriteInfo(7, 46)/2;
		else
			if ((SCREEN_WIDTH==240) && (SCREEN_HEIGHT==400)) symbolGapY = symbolGapX+2;
			else if ((SCREEN_WIDTH==240) && (SCREEN_HEIGHT==320)) symbolGapY = symbolGapX-4;	
			else if ((SCREEN_WIDTH == 360) && (SCREEN_HEIGHT == 640)) symbolGapY = symbolGapX - 8;
			else if ((SCREEN_WIDTH == 480) && (SCREEN_HEIGHT == 800)) symbolGapY = symbolGapX + 12;
			else symbolGapY = symbolGapX;

		if ((deviceScreenWidth >= 950) && (deviceScreenHeight >= 1700)) symbolGapY = symbolGapX+30;
		
		
		// Rounds up, so a partial last row still counts. Example: 42 symbols at 10 per row gives 4
		// full rows plus 1, that is 5.
		gridRowNumber = SYMBOL_DATA_UPPER_CASE.length()
				/ GRID_SYMBOLS_IN_ROW
				+ (SYMBOL_DATA_UPPER_CASE.length() % GRID_SYMBOLS_IN_ROW!= 0 ? 1 : 0);

		// The last column adds one button width instead of a full gap, so the grid is measured
		// edge to edge and centred with the halving shifts below.
		int gridWidth = ((GRID_SYMBOLS_IN_ROW-1) * symbolGapX)
				+ mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameWidth;
		
		int gridHeight = ((gridRowNumber-1) * symbolGapY)
				+ mainSprites[RES_TOUCH_BUTTONS_FOR_TEXT_INPUT].frameHeight;

		symbolGridStartX = (deviceScreenWidth - gridWidth) >> 1;
		symbolGridStartY = (deviceScreenHeight - gridHeight) >> 1;

		if (SCREEN_HEIGHT==640) symbolGridStartY-=15;
		else 
			if (SCREEN_HEIGHT==320) symbolGridStartY-=7;

		//240X400
		if ((SCREEN_WIDTH==240) && (SCREEN_HEIGHT==400)) symbolGridStartY-=24;

		if ((SCREEN_WIDTH==480) && (SCREEN_HEIGHT==360)) symbolGridStartY+=15;
		
		if ((SCREEN_WIDTH==640) && (SCREEN_HEIGHT==480)) symbolGridStartY+=15;

		
		if ((SCREEN_WIDTH==640) && (SCREEN_HEIGHT==480)) symbolGridStartY+=36;

		if ((SCREEN_WIDTH==240) && (SCREEN_HEIGHT==400)) symbolGridStartY+=22;
		if ((SCREEN_WIDTH==320) && (SCREEN_HEIGHT==480)) symbolGridStartY-=22;		
		if ((SCREEN_WIDTH==480) && (SCREEN_HEIGHT==800)) symbolGridStartY-=26;

		if ((deviceScreenWidth >= 950) && (deviceScreenHeight >= 1700)) symbolGridStartY-=50;
		
		// add border window size for the insed values
		winAfterInitLayoutData[6] = symbolGridStartX
				- symbolGapX ;
		// The window border is one gap wider on each side, and its top sits one and a half gaps
		// above the grid to leave room for the typed string.
		winAfterInitLayoutData[7] = symbolGridStartY
				- symbolGapY - symbolGapY / 2 ;
		winAfterInitLayoutData[8] = gridWidth + symbolGapX * 2;
		winAfterInitLayoutData[9] = gridHeight
		+ symbolGapY * 2;

		// make inclining of text strings
		inputStringY = symbolGridStartY
				- (symbolGapY + symbolGapY / 2) / 2;

		//240x320
		if ((SCREEN_WIDTH==240) && (SCREEN_HEIGHT==320)) inputStringY+=14;
		
		//240x400
		if ((SCREEN_WIDTH==240) && (SCREEN_HEIGHT==400)) inputStringY+=10;
		
		//480X320
		if ((SCREEN_WIDTH==480) && (SCREEN_HEIGHT==320)) {
        	// On 480x320 the window top is pushed down 12 and its height cut by 20, so its bottom
        	// edge moves up by 8.
        	winAfterInitLayoutData[7]+=12;
        	winAfterInitLayoutData[9]-=20;
            inputStringY+=15;
        }

		//320X480
		if ((SCREEN_WIDTH==320) && (SCREEN_HEIGHT==480)) inputStringY+=18;
		
		//176x220
		if ((SCREEN_WIDTH==176) && (SCREEN_HEIGHT==220)) inputStringY+=0;

		//128x160
        if ((SCREEN_WIDTH==128) && (SCREEN_HEIGHT==160)) inputStringY+=3;
        
		//640X480
	    if ((SCREEN_WIDTH==640) && (SCREEN_HEIGHT==480)) inputStringY+=15;
        
		//360X640
        if ((SCREEN_WIDTH==360) && (SCREEN_HEIGHT==640)) inputStringY+=20;

		//480X800
        if ((SCREEN_WIDTH==480) && (SCREEN_HEIGHT==800)) inputStringY+=43;

		// Very large screens get one shared extra offset; it is added after the exact-size cases,
		// so it stacks with them.
		if ((deviceScreenWidth >= 950) && (deviceScreenHeight >= 1700)) inputStringY+=60;
        
        
		// For each language, fills login and password fields and writes the 1-based start levels,
		// taken as startLevel[j] + 1, into slots 20 and up.
		for (int i = 0; i < TOTAL_LANGUAGES; i++) {
			for (int j = 0; j < startLevel.length; j++) {
				languageItems[i][114] = new StringBuffer(
						onlineScoreRef.userLogin);
				languageItems[i][115] = new StringBuffer(
						onlineScoreRef.userPassword);
				coreRef.convertNumberToString(languageItems[i][20+j],
						startLevel[j]+1, 0, 0, false);

			}

			languageItems[i][26] = new StringBuffer("0000");
			languageItems[i][27] = new StringBuffer("00000");

		}

		// Any stored login other than the default one is treated as already authorised, and the
		// login entry is shown; in hiddenLineData 0 means visible.
		if (!onlineScoreRef.userLogin.endsWith("DEFAULTUSER")) {
			onlineScoreRef.isPreAutorized = true;
			hiddenLineData[HIDDEN_FLAG_PLAYER_LOGIN] = 0; //show object

		} 
		
 
		// Top menu offset is one header sprite height plus a sixth of it.
		MENU_TOP_OFFSET = mainSprites[89].frameHeight+(mainSprites[89].frameHeight/6);
		
		// touch buttons setup
		initTouch();

		// set window inner border offset
		int[] winDataSet = { SELECTOR_X_CORRECTION,
		    SELECTOR_Y_CORRECTION, SELECTOR_OUTWINDOW_OFFSET,
		    WINDOW_FRAME_WIDTH, WINDOW_FRAME_HEIGHT,
		    WINDOW_INNER_OFFSET_WIDTH, WINDOW_INNER_OFFSET_HEIGHT,
		    ICON_CORNER_OFFSET, 0 , WINDOW_INTER_LINE_GAP, 0, 0};

		int[] winDataSetWithoutMargin = { SELECTOR_X_CORRECTION,
		        SELECTOR_Y_CORRECTION, SELECTOR_OUTWINDOW_OFFSET,
		        WINDOW_FRAME_WIDTH, WINDOW_FRAME_HEIGHT,
		        WINDOW_INNER_OFFSET_WIDTH, WINDOW_INNER_OFFSET_HEIGHT,
		        ICON_CORNER_OFFSET, 0 , 0, 0, 0};

		// The two layouts differ only in index 9, the inter-line gap, which the second sets to 0.
		int[][] winLayoutDataInitSet = { winDataSet, winDataSetWithoutMargin }; 

		winLayoutDataSet = winLayoutDataInitSet;

		
		String versionString = "0.80.01";
		
	    for (int i = 0; i < TOTAL_LANGUAGES; i++) {
	        languageItems[i][6].append(versionString);
	        languageItems[i][137] = new StringBuffer("There has been a connectivity error! Unfortunately without seeing advertisements from our sponsors you can not save your game progress after exit!");
	        languageItems[i][138] = new StringBuffer("There has been a connectivity error! Unfortunately without seeing advertisements from our sponsors you can play only 3 levels!");
	        languageItems[i][139] = Wrapper.PRIVACY_POLICY_TEXT;
	    }

	    // Option value 0 turns sound off; any other value turns it on.
	    if (optionsData[OPTION_SOUND][0]==0) soundRef.isActive = false;
	    else soundRef.isActive = true;
        
	    //hiddenline[12] - score button
        if (IncaJewels.getInstance().useGooglePlayScore){
            hiddenLineData[HIDDEN_ONLINE_STUFF]=0;
        }
        else {
            hiddenLineData[HIDDEN_ONLINE_STUFF]=1;
        }

        hiddenLineData[HIDDEN_FLAG_TOUCH_CONTROL_MODE]=1;
	    
		// The window manager is created here; modePrepare(LOOP_MODE_WINDOWS_DRIVEN) and initWindow
		// need it, so they must follow this line.
		winRef = new Window(this);

		
		//first lanch
		if (firstLaunch) {
		    // On first launch, a one-time install notification is sent and window 25 is opened
		    // instead of the main menu.
		    String installNotify =  "http://games.example/i.php?p=" +  "36"
                                 + "&g=" + "8"
                                 + "&b=Android"
                                 + "&l=" + "0";

            OnlineScore.getInstance().doHTTPREquest(installNotify);
            
		    winRef.initWindow(25);
		}
		else
		{
		    // Returning players get music and window 2. Window 25's default action is also set to
		    // 1 with option 3 for later use.
		    soundRef.playSound(0,-1);
		    winRef.initWindow(2);  
		    
		    windowPropSet[25][Window.WIN_DEFAULT_ACTION] = 1;
		    windowPropSet[25][Window.WIN_DEFAULT_ACTION_OPTIONS] = 3;
		    
	        // The online items become visible only when the data-collection opt-out option is 0.
	        if (optionsData[OPTION_PERSONAL_DATA_COLLECTION_OPT_OUT][0] == 0) hiddenLineData[HIDDEN_ONLINE_STUFF] = 0; 

	        currentTouchButtonSet = 1;
		}
		
		IncaJewels.getInstance().cb.showInterstitial();

		// The ad manager receives the current clientID; run() reads its id back into clientID when
		// the thread ends.
		adMan = new AdManager("YOUR_AD_APP_ID", 559, deviceScreenWidth,deviceScreenHeight);
		adMan.setCID(String.valueOf(clientID));
		
		//mode after resource loading (menu)
		modePrepare(LOOP_MODE_WINDOWS_DRIVEN);

        //reset key vars
        coreRef.keyCode = 0;
        coreRef.pressedKey = 0;
		
	    } catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Message window show method
	 * @param textItemsIndex 
	 * @param onCloseAction
	 * @param onCloseActionOption
	 * @param showIcon
	 */
    public void showNotificationWindow(int textItemsIndex, int onCloseAction, int onCloseActionOption, boolean showIcon) {

        // message window text and close action
        windowPropSet[23][Window.WIN_TEXT_ITEMS_INDEX] = textItemsIndex;

        // Configures the shared message window 23 before opening it; the close action and option
        // run when it is dismissed.
        windowPropSet[23][Window.WIN_DEFAULT_ACTION] = onCloseAction;
        windowPropSet[23][Window.WIN_DEFAULT_ACTION_OPTIONS] = onCloseActionOption;

        
        // With an icon, soft-key entry 26 carries the same close action; without it, -1 leaves no
        // right soft key.
        if (showIcon) {
            windowPropSet[23][Window.WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX] = 26;
            softKeyIconsPropSet[26][1] = onCloseAction;
            softKeyIconsPropSet[26][2] = onCloseActionOption;

        } else windowPropSet[23][Window.WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX] = -1;

        winRef.initWindow(23);
        
        // Switching mode also activates the window and resets input, so the message cannot be
        // dismissed by the tap that opened it.
        modePrepare(LOOP_MODE_WINDOWS_DRIVEN);
        
    }
    
    /**
     * Computes the size, position and hit area of each touch button. Sizes come from loaded images
     * where available, otherwise from a width-based default.
     */
    private void initTouch()    
    {
        
        // Example: a 720-pixel-wide screen is over 700, so the default size is 120.
        if (deviceScreenWidth>1000) {TOUCH_BUTTONS_DEFAULT_SIZE=200;} else
        if (deviceScreenWidth>700) {TOUCH_BUTTONS_DEFAULT_SIZE=120;} else
        if (deviceScreenWidth>540) {TOUCH_BUTTONS_DEFAULT_SIZE=90;} else
        if (deviceScreenWidth>400) {TOUCH_BUTTONS_DEFAULT_SIZE=60;} else
        if (deviceScreenWidth>=320) {TOUCH_BUTTONS_DEFAULT_SIZE=60;} else {TOUCH_BUTTONS_DEFAULT_SIZE=30;};
        
        //WINDOWS
        touchButtonsData[0][TOUCH_BUTTON_X_CENTER]=deviceScreenWidth-(TOUCH_BUTTONS_DEFAULT_SIZE/2);
        // Button 0 sits in the top-right corner, half a button in from both edges.
        touchButtonsData[0][TOUCH_BUTTON_Y_CENTER]=TOUCH_BUTTONS_DEFAULT_SIZE/2;
        
        //bottom buttons
        touchButtonsData[1][TOUCH_BUTTON_X_CENTER]=(deviceScreenWidth/2);
        // Button 1 is a full-width strip at the bottom, as tall as three stacked sprites.
        touchButtonsData[1][TOUCH_BUTTON_Y_CENTER]=deviceScreenHeight-((mainSprites[64].frameHeight
                +mainSprites[69].frameHeight
                +mainSprites[71].frameHeight )/2) ;
        touchButtonsDimensions[1][TOUCH_BUTTON_WIDTH] = deviceScreenWidth;
        touchButtonsDimensions[1][TOUCH_BUTTON_HEIGHT] =(mainSprites[64].frameHeight
                +mainSprites[69].frameHeight
                +mainSprites[71].frameHeight);

        //Load custom buttons
        for (int i=0; i<TOUCH_BUTTONS_TOTAL; i++) {
               
                // Only visible buttons load images; the pressed image is stored 4 slots after the
                // normal one.
                if (touchButtonsData[i][TOUCH_BUTTON_STATUS]==TB_STATUS_VISIBLE) {
                        
                        // The default size is kept if either image fails to load.
                        int res_width = TOUCH_BUTTONS_DEFAULT_SIZE;
                        int res_height =TOUCH_BUTTONS_DEFAULT_SIZE;
                            
                        try {
                            touchButtonsImages[i]= TrantorImage.createImage(assetsSizeFolder+"/buttons/bn"+i+".png");
                            touchButtonsImages[i+4]= TrantorImage.createImage(assetsSizeFolder+"/buttons/bp"+i+".png");

                            res_width = touchButtonsImages[i].getWidth();
                            res_height = touchButtonsImages[i].getHeight();
                            
                        } catch (Exception e){}
                        
                        touchButtonsDimensions[i][TOUCH_BUTTON_WIDTH] = res_width;
                        touchButtonsDimensions[i][TOUCH_BUTTON_HEIGHT] = res_height  ;            
                }
                
        }
           

        //BUTTONS
        touchButtonsData[2][TOUCH_BUTTON_X_CENTER]=touchButtonsDimensions[2][TOUCH_BUTTON_WIDTH]/2 + (touchButtonsDimensions[2][TOUCH_BUTTON_WIDTH]/10);
        // Buttons 2 and 3 sit in the bottom corners with a margin of a tenth of their width.
        // Example: width 100 gives centre x = 50 + 10 = 60 for button 2.
        touchButtonsData[2][TOUCH_BUTTON_Y_CENTER]=deviceScreenHeight-(touchButtonsDimensions[2][TOUCH_BUTTON_HEIGHT]/2 + (touchButtonsDimensions[2][TOUCH_BUTTON_WIDTH]/10));
                
        touchButtonsData[3][TOUCH_BUTTON_X_CENTER]=deviceScreenWidth-(touchButtonsDimensions[3][TOUCH_BUTTON_WIDTH]/2 +(touchButtonsDimensions[3][TOUCH_BUTTON_WIDTH]/10));
        touchButtonsData[3][TOUCH_BUTTON_Y_CENTER]=deviceScreenHeight-(touchButtonsDimensions[3][TOUCH_BUTTON_HEIGHT]/2 + (touchButtonsDimensions[3][TOUCH_BUTTON_WIDTH]/10));
        
        //dimension and centerpoint for touch on buttons
        for (int i=0; i<TOUCH_BUTTONS_TOTAL; i++) {
                
                int width            = TOUCH_BUTTONS_DEFAULT_SIZE;
                int height     = TOUCH_BUTTONS_DEFAULT_SIZE;
                
                // Dimensions are looked up through each button's index entry; a null row falls
                // back to the default size.
                if (touchButtonsDimensions[touchButtonsData[i][TOUCH_BUTTON_INDEX]]!=null) {
                        width =  touchButtonsDimensions[touchButtonsData[i][TOUCH_BUTTON_INDEX]][TOUCH_BUTTON_WIDTH];
                        height = touchButtonsDimensions[touchButtonsData[i][TOUCH_BUTTON_INDEX]][TOUCH_BUTTON_HEIGHT];
                }
                
                // Example: a 120x80 button centred at (600,1000) gets a radius squared of 3600 and
                // a box from x 540 to 660 and y 960 to 1040.
                touchButtonsData[i][TOUCH_BUTTON_R_SQUARED]= (width/2) * (width/2); //distanse square
                touchButtonsData[i][TOUCH_BUTTON_AREA_TOP]=touchButtonsData[i][TOUCH_BUTTON_Y_CENTER]-(height>>1); //y top
                touchButtonsData[i][TOUCH_BUTTON_AREA_BOTTOM]=touchButtonsData[i][TOUCH_BUTTON_Y_CENTER]+(height>>1); //y bottom 
                touchButtonsData[i][TOUCH_BUTTON_AREA_LEFT]=touchButtonsData[i][TOUCH_BUTTON_X_CENTER]-(width>>1); //x left
                touchButtonsData[i][TOUCH_BUTTON_AREA_RIGHT]=touchButtonsData[i][TOUCH_BUTTON_X_CENTER]+(width>>1); //x right
                
        }
           
        
    }        

    
    /**
     * NO_DATA marks every pointer and drag field as unset, so the next touch starts a fresh tap.
     */
    public void resetTouchVars()  {
        //drug check for game menu
        tapStatus = TAP_STATUS_NO_TAP;
        pointerX = NO_DATA;
        pointerY = NO_DATA;
        
        currentPointerX = NO_DATA;
        currentPointerY = NO_DATA;
                
        /**
         * Вначале перемещения захвата
         */
        pointerStartDragX = NO_DATA;
        pointerStartDragY = NO_DATA;
        dragModeActive = false;
        tapStartTime = NO_DATA;
    }
	
    
    
	// ---TO IMPLEMENT IN SUBCLASSES---

	/**
	 * Processing user interface 
	 * @param actionId
	 * @param actionParam
	 * @param actionParam2
	 * @param userControlAction
	 * @return result
	 */
	public boolean doAction(int actionId, int actionParam, int actionParam2,

	boolean userControlAction) {
		
		// Returns true without acting; the real action handling has to be supplied by overriding.
		return true;
	};

	public void paint(Canvas g) {};

	/**
	 * Runs once from run(), after the size is known and before the first mode is chosen.
	 */
	public void init() {
		super.init();
	};

	/**
	 * Called from modePrepare(LOOP_MODE_PRE_GAME); empty here.
	 */
	protected void initPreGame() {};

	protected void inInputTextControl() {};

	protected void inPreGame() {};

	/**
	 * Called every tick in LOOP_MODE_IN_GAME; empty here, so that mode does nothing unless
	 * overridden.
	 */
	protected void inGame() {};

	protected void paintInGame() {};

    /**
     * Implelemtation of the custom window content paint or processing 
     */
	public void drawWindowCustomElementsBefore(Window window, TrantorGraphics graphicContext) {};

    public void drawWindowCustomElementsAfter(Window window, TrantorGraphics graphicContext) {};
	
	/**
	 * Called right after the mode saved in modeAfterWaitComplete is restored, on both failure and
	 * success.
	 */
	public void doActionAfterServerAnswer() {};
	
}
