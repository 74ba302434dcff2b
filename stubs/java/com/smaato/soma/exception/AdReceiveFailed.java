/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma.exception;

/**
 * A listener could not take a received banner.
 */
public class AdReceiveFailed extends Exception {

	public AdReceiveFailed(String message) {
		super(message);
	}
}
