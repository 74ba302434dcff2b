/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

/**
 * Who asks for the banner (publisher and ad space) and what kind.
 */
public class AdSettings {

	AdSettings() {
	}

	/**
	 * Nothing is stored here, while the SDK sends these settings with each banner request.
	 */
	public void setAdType(AdType adType) {
	}

	public void setAdspaceId(long adspaceId) {
	}

	public void setPublisherId(long publisherId) {
	}
}
