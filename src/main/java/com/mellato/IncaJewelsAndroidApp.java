/*
 * Application subclass that adds nothing to the default startup.
 */
package com.mellato;

import android.app.Application;

public class IncaJewelsAndroidApp extends Application 
{
	@Override
	public void onCreate() 
	{
		super.onCreate();	
	}  
}
