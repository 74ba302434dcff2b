/* Stand-in for the Facebook Audience Network SDK: no ad network is reachable here. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. loadAd reports NO_FILL to the listener on the main thread, so it is never
 * loaded; after destroy nothing more is reported.
 */
public class InterstitialAd implements Ad {

	private InterstitialAdListener listener;

	/**
	 * The placement id is ignored in this stub, whereas the real ad requests by it.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	@Override
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(InterstitialAd.this, AdError.NO_FILL);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	/**
	 * Returns false: nothing is loaded to show.
	 */
	public boolean show() {
		return false;
	}

	@Override
	public void destroy() {
		listener = null;
	}
}
