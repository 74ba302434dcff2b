/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

/**
 * The answer to one banner request.
 */
public interface ReceivedBannerInterface {

	ErrorCode getErrorCode();
}
