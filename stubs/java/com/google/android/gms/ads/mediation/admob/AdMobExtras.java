/* Stand-in for the Google Mobile Ads SDK (play-services-ads): no ad network is reachable here. */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Extra AdMob parameters for a request.
 */
public final class AdMobExtras {

	/**
	 * The bundle is dropped here, whereas the library keeps it for the request.
	 */
	public AdMobExtras(Bundle extras) {
	}
}
