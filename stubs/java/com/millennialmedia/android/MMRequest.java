/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

/**
 * Targeting for a request; the code sets none.
 */
public class MMRequest {
}
