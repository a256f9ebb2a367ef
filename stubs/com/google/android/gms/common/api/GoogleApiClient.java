// A stand-in for Google Play services' client: the signed-in player's connection that
// GameHelper hands to the Play Games calls.
package com.google.android.gms.common.api;

public class GoogleApiClient
{
	public final String accountName;
	public boolean connected;

	public GoogleApiClient(String accountName)
	{
		this.accountName = accountName;
		this.connected = true;
	}
}
