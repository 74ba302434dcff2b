/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

/**
 * Why a request failed.
 */
public class MMException extends Exception {

	public MMException(String message) {
		super(message);
	}
}
