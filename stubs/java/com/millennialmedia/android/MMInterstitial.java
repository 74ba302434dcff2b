/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. fetch reports a failed request to the listener on the main thread, so no ad
 * is ever available to display.
 */
public class MMInterstitial implements MMAd {

	private RequestListener listener;

	public MMInterstitial(Context context) {
	}

	/**
	 * The request and apid are ignored here, while the SDK sends them when it fetches.
	 */
	public void setMMRequest(MMRequest request) {
	}

	public void setApid(String apid) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.requestFailed(MMInterstitial.this, new MMException("No ad to serve"));
				}
			}
		});
	}

	public boolean isAdAvailable() {
		return false;
	}

	/**
	 * Returns false: nothing was fetched to display.
	 */
	public boolean display() {
		return false;
	}
}
