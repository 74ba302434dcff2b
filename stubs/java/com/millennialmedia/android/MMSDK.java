/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

import android.view.View;

/**
 * SDK-wide values.
 */
public final class MMSDK {

	private static final int DEFAULT_AD_ID = View.generateViewId();

	private MMSDK() {
	}

	/**
	 * The view id for a banner, one that no other view in the app has.
	 */
	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
