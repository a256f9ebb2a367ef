// A stand-in for the Play Games sign-in helper. Sign-in succeeds when the system property
// stubs.playgames.account names an account, and fails when it is unset or empty.
package com.mellato.android.playgooglewrapper;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper
{
	public interface GameHelperListener
	{
		void onSignInSucceeded();
		void onSignInFailed();
	}

	public static final String ACCOUNT_PROPERTY = "stubs.playgames.account";

	public Activity activity;
	public int clientFlags;
	private GameHelperListener listener;
	private GoogleApiClient apiClient;

	public GameHelper(Activity activity, int clientFlags)
	{
		this.activity = activity;
		this.clientFlags = clientFlags;
	}

	public void setup(GameHelperListener listener)
	{
		this.listener = listener;
	}

	public void onStart(Activity activity)
	{
		this.activity = activity;
		String account = System.getProperty(ACCOUNT_PROPERTY);
		if (account != null && account.length() > 0)
		{
			apiClient = new GoogleApiClient(account);
			listener.onSignInSucceeded();
		}
		else
		{
			apiClient = null;
			listener.onSignInFailed();
		}
	}

	public void onStop()
	{
		if (apiClient != null)
			apiClient.connected = false;
	}

	// The stand-in starts no sign-in screen, so no result comes back for it to take.
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public GoogleApiClient getApiClient()
	{
		return apiClient;
	}
}
