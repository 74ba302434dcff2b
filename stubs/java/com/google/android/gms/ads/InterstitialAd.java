/* Stand-in for the Google Mobile Ads SDK (play-services-ads): no ad network is reachable here. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. loadAd reports "no fill" to the listener on the main thread, so it is never
 * loaded and show has nothing to show.
 */
public class InterstitialAd {

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored, and loadAd never checks that it was set, unlike the SDK, which requires it before
	 * loading.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
