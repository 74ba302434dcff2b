/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

/**
 * How a banner request ended.
 */
public enum ErrorCode {
	/**
	 * Only two codes exist here, while the SDK's enum has more.
	 */
	NO_ERROR,
	NO_AD_AVAILABLE
}
