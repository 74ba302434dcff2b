/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma.exception;

/**
 * A listener could not close a landing page.
 */
public class ClosingLandingPageFailed extends Exception {

	public ClosingLandingPageFailed(String message) {
		super(message);
	}
}
