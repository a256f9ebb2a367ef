/*
 * Hosts the game as one full-screen portrait activity. onCreate sets up the window and the
 * Chartboost SDK, and, when Google Play services report success, a GameHelper whose sign-in
 * listener records whether scores go through Google Play. It then sizes the shared GameMain
 * singleton to the display, calls preInit and runs GameMain on its own thread. Later callbacks
 * forward start, stop and activity results to the analytics, ad and Play helpers, turn focus
 * changes into canvas show and hide notifications, and map Back and Menu to game input. onDestroy
 * saves the config, then clears the Core, GameMainFunc, OnlineScore, GameMainCanvas and GameMain
 * singletons.
 */
package com.mellato;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mellato.android.playgooglewrapper.GameHelper;
import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Window;
import com.mellato.incajewelsadmob.R;

public class IncaJewels extends Activity
{	
	Thread gameMainThread;
	private static IncaJewels incaJewelsRef;
	private boolean inSaveState = false;
	/**
	 * Set just before the game thread starts; together with a live gameMainThread it makes
	 * onCreate return before creating a second thread.
	 */
	private boolean isGameAlreadyStarted = false;
	
	public GameHelper mHelper;
	/**
	 * Only the sign-in listener changes this, so it stays false when Play services are unavailable
	 * and no listener is installed.
	 */
	public boolean useGooglePlayScore = false;
		
	/**
	 * Publishing the instance in a static field lets game code reach the activity through
	 * getInstance; it returns null before construction and after onDestroy.
	 */
	public IncaJewels() 
	{
		incaJewelsRef = this;
	}	
	
	public static IncaJewels getInstance() { return incaJewelsRef; }
	
	
	public Chartboost cb;
     
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
						
			// Portrait is forced here and again in onConfigurationChanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);						
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
			setContentView(R.layout.main);
			
			
		    // Configure Chartboost
			cb  = Chartboost.sharedChartboost();
			String appId = "53109a962d42da662f6e121d";
			String appSignature = "d28494798338584c41dd1532e19700e8ce87efd4";
		    cb.onCreate(this, appId , appSignature, null);
		    
		    
		    // Keep the system bars in low profile mode, also after they change visibility
		    if (Build.VERSION.SDK_INT >= 14)
		    {
		        final View v = getWindow().getDecorView();
		        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		        // Low profile is re-applied whenever the system changes bar visibility, so the
		        // bars return to dimmed after the system shows them.
		        v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		            public void onSystemUiVisibilityChange(int visibility) {
		                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		            }
		        });
		    }	
			
			int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );
			// Zero is the success status of isGooglePlayServicesAvailable; any other status leaves
			// mHelper null, which is why the lifecycle methods check it before use.
			if (isAvailable == 0)
			{				
				mHelper = new GameHelper( this, 7 );
				
				GameHelper.GameHelperListener gphListener = new GameHelper.GameHelperListener() {
					@Override	
					public void onSignInSucceeded()
					{				    						
						
						useGooglePlayScore = true;						
						// Stores the sign-in outcome in GameMain as 0 after success and 1 after
						// failure.
						GameMain.getInstance().hiddenLineData[12] = 0;
					}
					public void onSignInFailed()
					{									
						useGooglePlayScore = false;
						GameMain.getInstance().hiddenLineData[12] = 1;						
					}
				};

				// listener called when sign-in succeeds or fails
				mHelper.setup(gphListener);				
			}
			
			if (isGameAlreadyStarted && (gameMainThread != null && gameMainThread.isAlive()))
				return;		
		
			isGameAlreadyStarted = true;			
			
			GameMain gameMainRef = GameMain.getInstance();
			
			Display display = getWindowManager().getDefaultDisplay();
			gameMainRef.deviceScreenWidth = display.getWidth();
			gameMainRef.deviceScreenHeight = display.getHeight();			
						
			// Swaps the sides when the display reports landscape at ROTATION_0, so 800 by 480
			// becomes 480 wide and 800 high; at other rotations the values are kept.
			if (gameMainRef.deviceScreenWidth > gameMainRef.deviceScreenHeight)
			{
				if (display.getOrientation() == Surface.ROTATION_0)
				{
					gameMainRef.deviceScreenWidth = display.getHeight();
					gameMainRef.deviceScreenHeight = display.getWidth();
				}
			}				
			
			// preInit runs after the screen size is stored and before the thread starts running
			// GameMain.
			gameMainRef.preInit();			
		    
			gameMainThread = new Thread(gameMainRef);		
			gameMainThread.start();		
		
	}	
	
	@Override
	protected void  onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void  onResume() 
	{ 
		super.onResume(); 
	}		
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Google Analitycs > Start Session
		EasyTracker.getInstance().activityStart(this);
		
		// Play sign-in is forwarded only when mHelper exists; Chartboost is started
		// unconditionally because cb is set in onCreate.
		if (mHelper != null)
			mHelper.onStart(this);				
		// Chartboost > Start Session
		cb.onStart(this);
		cb.startSession();
	}
	
	@Override
	protected void onStop() 
	{				
		super.onStop();
				
		// Google Analitycs > End Session
		EasyTracker.getInstance().dispatch();
		EasyTracker.getInstance().activityStop(this);			
		
		// Google Play Games
		if (mHelper != null)
			mHelper.onStop();		    				
		
		GameMain.getInstance();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHelper != null)
        	mHelper.onActivityResult(requestCode, resultCode, data);        	
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		GameMain gameMainRef = GameMain.getInstance();
		
		// Both branches are skipped while the canvas is not attached or after onDestroy has
		// cleared stillWorkFlag.
		if (hasFocus)
		{
			if (gameMainRef.gameCanvas != null && gameMainRef.stillWorkFlag)
				gameMainRef.gameCanvas.showNotify();
		}
		else
		{
			if (gameMainRef.gameCanvas != null && gameMainRef.stillWorkFlag)
				gameMainRef.gameCanvas.hideNotify();
		}
		 
		// Low profile is also set on every focus change, in addition to the visibility listener
		// from onCreate.
		final View v = getWindow().getDecorView();		
		if (Build.VERSION.SDK_INT >= 14)
	        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);		
	}
	
	@Override
	public void onDestroy()
	{		
		super.onDestroy();
		
		//Chartboost > onDestory()
		cb.onDestroy(this);
		
		GameMain gameMainRef = GameMain.getInstance();
		
		if (gameMainRef != null)
		{
			// The config is saved under the current online user login, then funcRef is dropped,
			// the game is marked inactive and sound is stopped.
			gameMainRef.funcRef = GameMainFunc.getInstance();
			gameMainRef.funcRef.saveConfig(OnlineScore.getInstance().userLogin, false);
			
			gameMainRef.funcRef = null;
			gameMainRef.active = false;
			gameMainRef.stillWorkFlag = false;
			if (gameMainRef.soundRef != null)
				gameMainRef.soundRef.stopSoundReal();				
			
			gameMainRef.soundRef = null;			
		}
				
		// These instances are cleared only after the save, which needs GameMainFunc and
		// OnlineScore.
		Core.killInstance();
		GameMainFunc.killInstance();
		OnlineScore.killInstance();		
		GameMainCanvas.killInstance();
		GameMain.killInstance();	
		
		incaJewelsRef = null;
		
		System.gc();
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{    
	    super.onConfigurationChanged(newConfig);    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);              
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventHandled = false;
			
		// Only the first event of Back, Menu or Search is consumed and returns true; Search does
		// nothing. Menu sets the right soft key bit only during a level with no game window open.
		if ( event.getRepeatCount() == 0 && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU ||
				keyCode == KeyEvent.KEYCODE_SEARCH) )
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
				onBackPressed();
			else if (keyCode == KeyEvent.KEYCODE_MENU)
			{
				if (GameMain.getInstance().levelInterMode == GameMain.INTER_MODE_IN_GAME && GameMain.getInstance().loopMode == GameMain.LOOP_MODE_IN_GAME &&
				!GameMain.getInstance().winRef.isActive)
					Core.getInstance().keyCode |= Core.GAME_KEY_RIGHT_SOFT;						
			}			
			
			eventHandled = true;
		}
		
		if (!eventHandled)
		{
			// The superclass result is ignored, so unhandled keys and repeats always return false.
			super.onKeyDown(keyCode, event);
			return false;
		}
		else
			return true;
	}
	
	@Override
    public void onBackPressed() 
	{
	    // Chartboost gets the back press first; otherwise it is passed to the game window
	    if (!cb.onBackPressed())
	    {
				// Setting isBackPressed on the game window is the only effect; the activity is not
				// finished because super.onBackPressed is never called.
				GameMain gameMainRef = GameMain.getInstance();
				Window  winRef = gameMainRef.winRef;
				
				if (winRef != null)
					winRef.isBackPressed = true;	    		
	    }
	}
}
