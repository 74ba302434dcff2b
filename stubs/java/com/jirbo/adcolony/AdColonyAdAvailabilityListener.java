/* Stand-in for the AdColony Android SDK: no ad network is reachable here. */
package com.jirbo.adcolony;

/**
 * Told when a zone's ad becomes available or unavailable.
 */
public interface AdColonyAdAvailabilityListener {

	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
