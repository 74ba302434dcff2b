/* Stand-in for the Facebook Audience Network SDK: no ad network is reachable here. */
package com.facebook.ads;

/**
 * A banner or interstitial placement.
 */
public interface Ad {

	void loadAd();

	void destroy();
}
