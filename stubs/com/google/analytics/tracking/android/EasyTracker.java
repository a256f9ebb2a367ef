// A stand-in for the Google Analytics tracker, which can't be had here. It keeps whether an
// activity session is open; there is no analytics service to send hits to.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker
{
	private static EasyTracker instanceRef;

	public Activity sessionActivity;
	public boolean sessionOpen;
	public int dispatchCount;

	private EasyTracker()
	{
	}

	public static EasyTracker getInstance()
	{
		if (instanceRef == null)
			instanceRef = new EasyTracker();
		return instanceRef;
	}

	public void activityStart(Activity activity)
	{
		sessionActivity = activity;
		sessionOpen = true;
	}

	public void activityStop(Activity activity)
	{
		if (sessionActivity == activity)
		{
			sessionActivity = null;
			sessionOpen = false;
		}
	}

	public void dispatch()
	{
		dispatchCount++;
	}
}
