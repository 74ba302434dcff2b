/* Stand-in for the Facebook Audience Network SDK: no ad network is reachable here. */
package com.facebook.ads;

/**
 * Why a load failed.
 */
public class AdError {

	/**
	 * Only NO_FILL is defined here; the SDK has more errors, such as NETWORK_ERROR.
	 */
	public static final AdError NO_FILL = new AdError(1001, "No fill");

	private final int code;
	private final String message;

	AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
