/* Stand-in for the Facebook Audience Network SDK: no ad network is reachable here. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view. loadAd reports NO_FILL to the listener on the main thread, so the view stays
 * empty; after destroy nothing more is reported.
 */
public class AdView extends View implements Ad {

	private AdListener listener;

	public AdView(Context context, String placementId, AdSize adSize) {
		// The placement id and size are ignored in this stub, whereas the real view uses them to
		// request and size its banner.
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(AdView.this, AdError.NO_FILL);
				}
			}
		});
	}

	@Override
	public void destroy() {
		listener = null;
	}
}
