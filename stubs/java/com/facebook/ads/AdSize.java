/* Stand-in for the Facebook Audience Network SDK: no ad network is reachable here. */
package com.facebook.ads;

/**
 * Size of a banner.
 */
public final class AdSize {

	/** Screen wide, 50 dp high. */
	public static final AdSize BANNER_HEIGHT_50 = new AdSize();

	private AdSize() {
	}
}
