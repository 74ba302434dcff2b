/* Stand-in for the Amazon Mobile Ads SDK: no ad network is reachable here. */
package com.amazon.device.ads;

/**
 * Told what became of an AdLayout request.
 */
public interface AdListener {

	void onAdLoaded(AdLayout view, AdProperties adProperties);

	void onAdFailedToLoad(AdLayout view, AdError error);

	void onAdExpanded(AdLayout view);

	void onAdCollapsed(AdLayout view);
}
