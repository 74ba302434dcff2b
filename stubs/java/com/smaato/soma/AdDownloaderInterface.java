/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

/**
 * What fetches banners and tells the listeners how each request ended.
 */
public interface AdDownloaderInterface {

	void addAdListener(AdListenerInterface listener);

	void asyncLoadNewBanner();
}
