/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view. getAd reports a failed request to the listener on the main thread, so the view
 * stays empty.
 */
public class MMAdView extends View implements MMAd {

	private RequestListener listener;

	public MMAdView(Context context) {
		super(context);
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/**
	 * The apid, width and height are ignored here, while the SDK uses them to request and size the
	 * banner.
	 */
	public void setApid(String apid) {
	}

	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}

	public void getAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.requestFailed(MMAdView.this, new MMException("No ad to serve"));
				}
			}
		});
	}
}
