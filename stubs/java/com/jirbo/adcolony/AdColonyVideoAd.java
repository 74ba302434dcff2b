/* Stand-in for the AdColony Android SDK: no ad network is reachable here. */
package com.jirbo.adcolony;

/**
 * A video ad of one zone; none is ever ready.
 */
public class AdColonyVideoAd {

	public AdColonyVideoAd(String zoneId) {
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Shows nothing here, while the SDK plays the zone's video ad.
	 */
	public void show() {
	}
}
