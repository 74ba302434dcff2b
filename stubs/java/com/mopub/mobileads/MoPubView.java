/* Stand-in for the MoPub Android SDK: no ad network is reachable here. */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view. loadAd reports NO_FILL to the listener on the main thread, so the view stays
 * empty.
 */
public class MoPubView extends View {

	public interface BannerAdListener {

		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * The ad unit id is ignored here, while the SDK loads ads for the unit it names.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
				}
			}
		});
	}
}
