/* Stand-in for the Amazon Mobile Ads SDK: no ad network is reachable here. */
package com.amazon.device.ads;

/**
 * Targeting for a request; the code sets none.
 */
public class AdTargetingOptions {
}
