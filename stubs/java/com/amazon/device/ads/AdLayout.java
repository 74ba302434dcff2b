/* Stand-in for the Amazon Mobile Ads SDK: no ad network is reachable here. */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view. loadAd reports NO_FILL to the listener on the main thread, so the view stays
 * empty.
 */
public class AdLayout extends View {

	public enum AdSize {
		AD_SIZE_320x50
	}

	private AdListener listener;

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true: the request was started.
	 */
	public boolean loadAd(AdTargetingOptions options) {
		// Nothing is fetched: the listener always gets NO_FILL, whereas the SDK requests an ad
		// over the network.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad to serve"));
				}
			}
		});
		return true;
	}
}
