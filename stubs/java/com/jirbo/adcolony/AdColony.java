/* Stand-in for the AdColony Android SDK: no ad network is reachable here. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * App-wide setup of the video ad SDK. No zone ever has an ad: each listener added is told so, on
 * the main thread, for every configured zone.
 */
public final class AdColony {

	private static String[] zones = new String[0];

	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		zones = zoneIds.clone();
	}

	public static void addAdAvailabilityListener(final AdColonyAdAvailabilityListener listener) {
		final String[] configured = zones;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (String zone : configured) {
					listener.onAdColonyAdAvailabilityChange(false, zone);
				}
			}
		});
	}
}
