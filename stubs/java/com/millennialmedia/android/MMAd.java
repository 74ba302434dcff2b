/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

/**
 * An ad placement (banner view or interstitial), as a RequestListener is told of it.
 */
public interface MMAd {
}
