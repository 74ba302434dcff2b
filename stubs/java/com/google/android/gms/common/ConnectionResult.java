/* Stand-in for Google Play services (play-services-base): there are no Play services here. */
package com.google.android.gms.common;

/**
 * Result codes of a Play services check.
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
