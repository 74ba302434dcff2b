/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

import com.smaato.soma.exception.ClosingLandingPageFailed;

/**
 * Told when a tapped banner opens or closes its landing page.
 */
public interface BannerStateListener {

	void onWillOpenLandingPage(BaseView view);

	void onWillCloseLandingPage(BaseView view) throws ClosingLandingPageFailed;
}
