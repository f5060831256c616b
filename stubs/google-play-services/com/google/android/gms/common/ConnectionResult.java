// Stand-in for Google Play services (not served by any registry; GUIDE.md design 7): only the
// members the app calls. Services always report SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
