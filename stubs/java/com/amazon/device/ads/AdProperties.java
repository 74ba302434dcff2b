/* Stand-in for the Amazon Mobile Ads SDK: no ad network is reachable here. */
package com.amazon.device.ads;

/**
 * What a loaded ad is. The stand-in loads none, so it makes none.
 */
public final class AdProperties {

	private final String adType;

	AdProperties(String adType) {
		this.adType = adType;
	}

	public String getAdType() {
		return adType;
	}
}
