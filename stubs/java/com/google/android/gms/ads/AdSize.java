/* Stand-in for the Google Mobile Ads SDK (play-services-ads): no ad network is reachable here. */
package com.google.android.gms.ads;

/**
 * Size of a banner.
 */
public final class AdSize {

	/** 320x50 dp. */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
