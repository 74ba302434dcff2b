/* Stand-in for the Amazon Mobile Ads SDK: no ad network is reachable here. */
package com.amazon.device.ads;

/**
 * Why a request brought no ad.
 */
public final class AdError {

	public enum ErrorCode {
		/**
		 * Only NO_FILL exists here; the SDK has other codes as well.
		 */
		NO_FILL
	}

	private final ErrorCode code;
	private final String message;

	AdError(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
