/* Stand-in for the MoPub Android SDK: no ad network is reachable here. */
package com.mopub.mobileads;

/**
 * Why a banner failed.
 */
public enum MoPubErrorCode {
	/**
	 * Only NO_FILL exists here, while the SDK's enum has many more codes.
	 */
	NO_FILL
}
