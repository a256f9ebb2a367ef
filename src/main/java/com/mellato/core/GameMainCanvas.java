/*
 * Acts as the game's drawing surface and touch input source, writing its results into the shared
 * GameMain and Core objects. Touch events become pointer coordinates, drag offsets, a tap status
 * chosen by press duration, and key bits from hit-testing the active touch button set. paint draws
 * through GameMain and then promotes a pointer held long enough into a press. Surface and focus
 * callbacks go through sizeChanged, which rebuilds GameMain's layout when the size differs and
 * marks a landscape canvas as wrongly oriented.
 */
package com.mellato.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMainCanvas extends SurfaceView implements SurfaceHolder.Callback
{	
	// singleton
	private static GameMainCanvas gameMainCanvasRef;
	/**
	 * Captured in the constructor; the touch handlers use it and its coreRef without null checks,
	 * so both must exist before input arrives.
	 */
	public GameMain gameMainRef; // reference to main class
	
	// CANVAS DIMENSION	
	public int canvasActualWidth  = GameMain.SCREEN_WIDTH;   // current canvas width (any size)
	public int canvasActualHeight = GameMain.SCREEN_HEIGHT;  // current canvas height (any size)	
	
	// CANVAS STATUS VARIABLES
	public final static int CANVAS_STATUS_OK 			 = 0;
	public final static int CANVAS_WRONG_RESOLUTION      = 1;
	public final static int CANVAS_WRONG_ORIENTATION     = 2;
	/**
	 * Stays -1 until the first checkSizeAndOrientation, which sets only OK or
	 * CANVAS_WRONG_ORIENTATION; CANVAS_WRONG_RESOLUTION is not assigned in this class.
	 */
	public int canvasStatus = -1; // canvas status
	
	// GRAPHIC IMAGE FOR GAME AREA
	public TrantorImage wrongResolutionIcon  = null;
	public TrantorImage wrongOrientationIcon = null;	
			
	/**
	 * Constructor used when the view is inflated from XML; it registers for its own surface
	 * callbacks and publishes itself as the instance that killInstance clears.
	 */
	public GameMainCanvas(Context context, AttributeSet attrs)
	{	      
      super(context, attrs);
      
      getHolder().addCallback(this);
      setFocusable( true );
      
      gameMainRef = GameMain.getInstance();
      
      gameMainCanvasRef = this;
	}
	
	public static GameMainCanvas getInstance () { return gameMainCanvasRef; }
	public static void killInstance () 			{ gameMainCanvasRef = null; }
	
	public void checkSizeAndOrientation()
	{
		canvasActualWidth  = getWidth();
		canvasActualHeight = getHeight();
		
		canvasStatus = CANVAS_STATUS_OK;
		
		// Wider than tall counts as wrong: 800 by 480 gives CANVAS_WRONG_ORIENTATION, 480 by 800
		// stays OK. The icon loads once from the size-specific asset folder; a failed load leaves
		// it null and is retried on the next landscape check.
		if (canvasActualWidth > canvasActualHeight) // wrong orientation
		{
	    	canvasStatus = CANVAS_WRONG_ORIENTATION;
	    	if (wrongOrientationIcon == null)
	    	{
	    		try { wrongOrientationIcon = TrantorImage.createImage(gameMainRef.assetsSizeFolder+"/wo.png"); } catch (Exception e) { wrongOrientationIcon = null; }
	    	}
	    	
		}
	}
	
	
	public void paint(Canvas canvas) 
	{
		gameMainRef.paint (canvas);
		
	    // 2- handle press while the pointer is held (-999999 marks a released pointer)
	    if (gameMainRef.tapStartTime != GameMain.NO_DATA)
	    {	    	    	
	    	// A hold longer than PRESS_ACTIVATION_TIME but under twice that becomes
	    	// TAP_STATUS_PRESS at the current pointer; with 500 ms, holds of 501 to 999 ms
	    	// qualify, and frames outside that window leave tapStatus unchanged.
	    	long touchTime = System.currentTimeMillis() - gameMainRef.tapStartTime;
	    	
	    	if (touchTime > gameMainRef.PRESS_ACTIVATION_TIME && touchTime < gameMainRef.PRESS_ACTIVATION_TIME*2L)	    		
	    	{
	    		gameMainRef.tapX = gameMainRef.pointerX;
	    		gameMainRef.tapY = gameMainRef.pointerY;
	    		gameMainRef.tapStatus = gameMainRef.TAP_STATUS_PRESS;	    		
	    	}
	    }
	}
	
	public void showNotify ()
	{
		// Sounds resume only if the player had not paused, and key state is cleared so a key held
		// when focus was lost does not carry over.
		if (gameMainRef.soundRef != null && !gameMainRef.isPaused) 
			gameMainRef.soundRef.resumeSounds();
		
		if (gameMainRef.coreRef != null)
		{
			gameMainRef.coreRef.keyCode = 0;
			gameMainRef.coreRef.pressedKey = 0;
		}				
		
		gameMainRef.active = true;  
		gameMainRef.restoreScreen = true;		 
		
		// Passing -1 makes sizeChanged measure the view itself.
		sizeChanged(-1,-1);
	}
	
	public void hideNotify ()
	{
		gameMainRef.active = false;	 
		 
		if (gameMainRef.soundRef != null) 
			gameMainRef.soundRef.stopSound(true);
				
		// pause a running level
		if (gameMainRef.loopMode == GameMain.LOOP_MODE_IN_GAME && !gameMainRef.isPaused)
		{
			gameMainRef.doAction (13, 0, 0, false);		
			gameMainRef.coreRef.delayRepeatMode = false;
		}		
	}		
	
	
	public void pointerPressed  (int x, int y) 
	{	
		// The press point anchors drag offsets and the press time drives tap classification.
		gameMainRef.pointerX = x; 
		gameMainRef.pointerY = y;  
		
		gameMainRef.pointerStartDragX = x;
		gameMainRef.pointerStartDragY = y;
		
		gameMainRef.pointerDX = 0;
		gameMainRef.pointerDY = 0;
		    		
		gameMainRef.tapStartTime = System.currentTimeMillis ();
		
		// Touched keys become the held code and are added to pressedKeyCode unless delayRepeatMode
		// is on and holdKeyStore already holds the same code.
		gameMainRef.coreRef.holdKeyCode = checkTouchKeys (x, y);

		// Only if this code has not been processed, set the keyCode
		if (!(gameMainRef.coreRef.delayRepeatMode && gameMainRef.coreRef.holdKeyStore == gameMainRef.coreRef.holdKeyCode))
			gameMainRef.coreRef.pressedKeyCode |= gameMainRef.coreRef.holdKeyCode;		
	}
	
	public void pointerReleased (int x, int y) 
	{		
		gameMainRef.pointerDX = 0;
		gameMainRef.pointerDY = 0;
		
		// 1- handle single tap
		long touchDuration = System.currentTimeMillis () - gameMainRef.tapStartTime;
		
		// The long-tap check runs second, so it wins where both ranges overlap; a duration in
		// neither range leaves TAP_STATUS_NO_TAP. With taps at 50 to 300 ms and long taps at 600
		// to 1500 ms, 200 ms is a tap and 400 ms is neither.
		gameMainRef.tapStatus = gameMainRef.TAP_STATUS_NO_TAP;
		if (touchDuration > gameMainRef.TAP_DURATION_MIN_TIME && touchDuration < gameMainRef.TAP_DURATION_MAX_TIME)
		{
			gameMainRef.tapX = gameMainRef.pointerX;
			gameMainRef.tapY = gameMainRef.pointerY;
			gameMainRef.tapStatus = gameMainRef.TAP_STATUS_TAP;
		}
	    
		if (touchDuration > gameMainRef.LONG_TAP_DURATION_MIN_TIME && touchDuration < gameMainRef.LONG_TAP_DURATION_MAX_TIME)	    
	    {
	    	gameMainRef.tapX = gameMainRef.pointerX;
	    	gameMainRef.tapY = gameMainRef.pointerY;
	    	gameMainRef.tapStatus = gameMainRef.TAP_STATUS_LONG_TAP;
	    }
	    
	    // -999999 marks a released pointer
	    gameMainRef.pointerX = GameMain.NO_DATA;
		gameMainRef.pointerY = GameMain.NO_DATA;
		
		gameMainRef.currentPointerX = GameMain.NO_DATA;
		gameMainRef.currentPointerY = GameMain.NO_DATA;
	    
		gameMainRef.pointerStartDragX = GameMain.NO_DATA;
		gameMainRef.pointerStartDragY = GameMain.NO_DATA;
		
		gameMainRef.dragModeActive = false;
	   
	    // Resetting the start time is what stops paint from promoting this pointer to a press.
	    gameMainRef.tapStartTime = GameMain.NO_DATA;
			    
	    // All Core key state is zeroed so no touch key stays held after release.
	    gameMainRef.coreRef.tempKeyStore = 0;
		gameMainRef.coreRef.releaseKeyCode = 0;
		gameMainRef.coreRef.holdKeyCode = 0;
		gameMainRef.coreRef.holdKeyCounter = 0;
		gameMainRef.coreRef.keyCode = 0;
		gameMainRef.coreRef.pressedKeyCode = 0;
	    gameMainRef.coreRef.pressedKey = 0;	    	
	}
	
	public void pointerDragged (int x, int y) 
	{		
		// Offsets are measured from the press point, not the previous move: pressing at (100,200)
		// and moving to (130,180) gives pointerDX 30 and pointerDY -20.
		if (gameMainRef.pointerStartDragX != GameMain.NO_DATA)
		{
			gameMainRef.pointerDX = (x - gameMainRef.pointerStartDragX);
			gameMainRef.currentPointerX = x;
		}
		
		if (gameMainRef.pointerStartDragY != GameMain.NO_DATA)
		{
			gameMainRef.pointerDY = (y - gameMainRef.pointerStartDragY);
			gameMainRef.currentPointerY = y;
		}
		    	
    	int newKeyCode = checkTouchKeys (x, y);
		    	
    	// With no key under the finger and an empty keyCodeCopy, all key state resets and
    	// holdKeyCounter becomes 10.
    	if (gameMainRef.coreRef.keyCodeCopy == 0 && newKeyCode == 0)
    	{
    		gameMainRef.coreRef.keyCodeCopy 	= 0;
    		gameMainRef.coreRef.keyCode 		= 0;
    		gameMainRef.coreRef.holdKeyStore	= 0;
    		gameMainRef.coreRef.holdKeyCode 	= 0;
    		gameMainRef.coreRef.holdKeyCounter  = 10;
    		gameMainRef.coreRef.tempKeyStore    = 0;
    		gameMainRef.coreRef.pressedKey		= 0;
    	}
    	else if ( (gameMainRef.coreRef.keyCodeCopy & newKeyCode) != newKeyCode && newKeyCode != 0)   
        {       	
        	gameMainRef.coreRef.holdKeyCode = newKeyCode;
        		        	    	
        	// Only if this code has not been processed, set the keyCode
    		if (!(gameMainRef.coreRef.delayRepeatMode && gameMainRef.coreRef.holdKeyStore == gameMainRef.coreRef.holdKeyCode))
    			gameMainRef.coreRef.pressedKeyCode |= gameMainRef.coreRef.holdKeyCode;     		
        }		
	}
	
	private int checkTouchKeys (int x, int y)
	{
		// Hit-testing only happens during a level with no game window open or in window-driven
		// mode; otherwise, or with no button set selected, the result is 0. Every button hit ORs
		// in its key bits, so overlapping buttons combine.
		int tempKeyCode = 0;

		// TOUCH KEYS
		if ( (gameMainRef.loopMode == GameMain.LOOP_MODE_IN_GAME && (gameMainRef.levelInterMode == GameMain.INTER_MODE_IN_GAME && 
			!gameMainRef.winRef.isActive)) || gameMainRef.loopMode == GameMain.LOOP_MODE_WINDOWS_DRIVEN)			
		{			
			if (gameMainRef.currentTouchButtonSet != -1)
			{
				for (int i=0; i < gameMainRef.touchButtonsDataSet[gameMainRef.currentTouchButtonSet].length; i++)
				{
					int k = gameMainRef.touchButtonsDataSet[gameMainRef.currentTouchButtonSet][i];
					
					// button data: [1],[2] center, [3] key value, [4] squared radius,
					// [5] top, [6] bottom, [7] left, [8] right, [10] style (1 circle, 2 rect)
					if (gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_CHECK_SHAPE] == GameMain.CHECK_SHAPE_CIRCLE)
					{
						int dx = x - gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_X_CENTER];
						int dy = y - gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_Y_CENTER];
						// Squared distances avoid a square root: a touch 3 right and 4 below the
						// center gives 25, a hit when the squared radius is at least 25.
						int ds = dx*dx + dy*dy;
						
						if (ds <= gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_R_SQUARED])					
							tempKeyCode |= gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_KEY_CODE];					
					}
					else if (gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_CHECK_SHAPE] == GameMain.CHECK_SHAPE_RECTANGLE)
					{
						int x1 = gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_AREA_LEFT];
						int y1 = gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_AREA_TOP];
						int x2 = gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_AREA_RIGHT];
						int y2 = gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_AREA_BOTTOM];
						// Left, right and bottom edges count as inside; the top row does not,
						// since y must exceed y1.
						if (x >= x1 && x <= x2 && y > y1 && y <= y2)
							tempKeyCode |= gameMainRef.touchButtonsData[k][GameMain.TOUCH_BUTTON_KEY_CODE];
					}
				}
			}
		}
		
		return tempKeyCode;
	}	
	
	public void sizeChanged (int w, int h)
	{
		// A -1 argument means measure the view itself.
		if (w != -1) 
			canvasActualWidth = w;
		else
			canvasActualWidth = getWidth();
	
		if (h != -1) 
			canvasActualHeight = h;
		else 
			canvasActualHeight = getHeight();
		
		// The layout is rebuilt only when the size differs from GameMain's stored device size,
		// which then takes the new size.
		if (gameMainRef.deviceScreenWidth != canvasActualWidth || gameMainRef.deviceScreenHeight != canvasActualHeight)
		{
			gameMainRef.deviceScreenWidth  = canvasActualWidth;
			gameMainRef.deviceScreenHeight = canvasActualHeight;
					
			gameMainRef.initLayout ();
		}
		
		 // 1- check the canvas status
		checkSizeAndOrientation ();
		
		// Raised on every call, whether or not the size actually changed.
		if (!gameMainRef.isSizeChanged) gameMainRef.isSizeChanged = true;				
	}	
	
	@Override
	public boolean onTouchEvent (MotionEvent ev) 
	{
		super.onTouchEvent(ev);
		
		int x = (int) ev.getX();
		int y = (int) ev.getY(); 	
		
		// Only the raw action is switched on, so cancel and secondary-pointer events do nothing;
		// returning true keeps this view receiving the rest of the gesture.
		switch (ev.getAction()) 
		{
			case MotionEvent.ACTION_DOWN: pointerPressed (x, y); 	  break;
			case MotionEvent.ACTION_UP:   pointerReleased (x, y);     break;
			case MotionEvent.ACTION_MOVE: pointerDragged (x, y);  	  break;
		}
		
		return true; 
	}	
	
	@Override
	public void surfaceChanged  (SurfaceHolder holder, int format, int width, int height) 
	{
		sizeChanged (width, height);
	}
	
	@Override
	public void surfaceCreated  (SurfaceHolder holder) 
	{		
		sizeChanged (-1, -1);
		GameMain.getInstance();
	}
	
	@Override	
	public void surfaceDestroyed(SurfaceHolder holder) 
	{		
		// Only a flag for GameMain is set here; the size is measured again when a new surface is
		// created.
		gameMainRef.clearScreen = true;
	}	
}
