/* Stand-in for the Google Mobile Ads SDK (play-services-ads): no ad network is reachable here. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * One ad request. The stand-in answers every request with ERROR_CODE_NO_FILL.
 */
public class AdRequest {

	/** The request was valid but no ad was there to serve. */
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest() {
	}

	public static final class Builder {

		public Builder addNetworkExtras(AdMobExtras extras) {
			// The extras are dropped here, whereas the real builder sends them with the request.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
