// A stand-in for the Chartboost ad service, which can't be had here. There is no interstitial
// to show, so a request for one is only counted and the back key is never taken by an ad.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost
{
	private static Chartboost sharedRef;

	public Activity activity;
	public String appId;
	public String appSignature;
	public Object delegate;
	public int sessionsStarted;
	public int interstitialRequests;

	private Chartboost()
	{
	}

	public static Chartboost sharedChartboost()
	{
		if (sharedRef == null)
			sharedRef = new Chartboost();
		return sharedRef;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate)
	{
		this.activity = activity;
		this.appId = appId;
		this.appSignature = appSignature;
		this.delegate = delegate;
	}

	public void onStart(Activity activity)
	{
		this.activity = activity;
	}

	public void startSession()
	{
		sessionsStarted++;
	}

	public void onDestroy(Activity activity)
	{
		if (this.activity == activity)
			this.activity = null;
	}

	public void showInterstitial()
	{
		interstitialRequests++;
	}

	// No interstitial is ever on screen, so the back press is left to the caller.
	public boolean onBackPressed()
	{
		return false;
	}
}
