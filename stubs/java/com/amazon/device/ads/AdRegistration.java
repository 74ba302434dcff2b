/* Stand-in for the Amazon Mobile Ads SDK: no ad network is reachable here. */
package com.amazon.device.ads;

import android.content.Context;

/**
 * App-wide settings of the ad SDK. Nothing is registered anywhere.
 */
public final class AdRegistration {

	private AdRegistration() {
	}

	public static void enableLogging(Context context, boolean enable) {
	}

	public static void enableTesting(Context context, boolean enable) {
	}

	/**
	 * This is empty here; the SDK keeps the key for its ad requests.
	 */
	public static void setAppKey(Context context, String appKey) {
	}
}
