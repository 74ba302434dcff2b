/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

/**
 * Kinds of ad a banner may take.
 */
public enum AdType {
	/**
	 * Only ALL exists here, while the SDK's enum has more kinds.
	 */
	ALL
}
