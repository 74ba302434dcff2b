/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smaato.soma.exception.AdReceiveFailed;

import java.util.ArrayList;

/**
 * A banner view. Each load tells the listeners, on the main thread, that no ad is available, so
 * the view stays empty. With auto reload on, it loads again after the set interval while it is
 * attached to a window.
 */
public class BannerView extends BaseView implements AdDownloaderInterface {

	private final AdSettings adSettings = new AdSettings();
	private final ArrayList<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int autoReloadFrequency = 60;
	private boolean autoReloadEnabled;

	private final Runnable load = new Runnable() {
		@Override
		public void run() {
			ReceivedBannerInterface banner = new ReceivedBannerInterface() {
				@Override
				public ErrorCode getErrorCode() {
					return ErrorCode.NO_AD_AVAILABLE;
				}
			};
			for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(listeners)) {
				try {
					listener.onReceiveAd(BannerView.this, banner);
				} catch (AdReceiveFailed e) {
					Log.w("BannerView", e);
				}
			}
			if (autoReloadEnabled && isAttachedToWindow()) {
				handler.postDelayed(this, autoReloadFrequency * 1000L);
			}
		}
	};

	public BannerView(Context context) {
		super(context);
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	/**
	 * Seconds between automatic loads.
	 */
	public void setAutoReloadFrequency(int seconds) {
		autoReloadFrequency = seconds;
	}

	public void setAutoReloadEnabled(boolean enabled) {
		autoReloadEnabled = enabled;
	}

	@Override
	public void addAdListener(AdListenerInterface listener) {
		listeners.add(listener);
	}

	/**
	 * No banner is shown, so no landing page ever opens for the listener to hear of.
	 */
	public void setBannerStateListener(BannerStateListener listener) {
	}

	@Override
	public void asyncLoadNewBanner() {
		handler.removeCallbacks(load);
		handler.post(load);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(load);
	}
}
