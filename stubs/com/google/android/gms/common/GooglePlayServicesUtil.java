// A stand-in for Google Play services' availability check. The Play Games stand-ins in stubs/
// are Google Play services on this machine, so they are always available (0).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return 0;
	}
}
