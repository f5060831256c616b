// Stand-in for Google Play services, which no package registry serves: only the
// members the app calls. Services always report SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
