/*
 * Stand-in for Google Play services' ConnectionResult (not served as a usable jar): only the
 * constant that the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
