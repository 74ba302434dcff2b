/* Stand-in for the Google Mobile Ads SDK (play-services-ads): no ad network is reachable here. */
package com.google.android.gms.ads;

/**
 * Told what became of an AdView or InterstitialAd request. Every method does nothing until
 * overridden.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
