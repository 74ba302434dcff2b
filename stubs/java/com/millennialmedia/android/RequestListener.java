/* Stand-in for the Millennial Media Android SDK: no ad network is reachable here. */
package com.millennialmedia.android;

/**
 * Told what became of a request.
 */
public interface RequestListener {

	void MMAdOverlayLaunched(MMAd ad);

	void MMAdOverlayClosed(MMAd ad);

	void MMAdRequestIsCaching(MMAd ad);

	void requestCompleted(MMAd ad);

	void requestFailed(MMAd ad, MMException e);

	/**
	 * Does nothing until overridden.
	 */
	class RequestListenerImpl implements RequestListener {

		@Override
		public void MMAdOverlayLaunched(MMAd ad) {
		}

		@Override
		public void MMAdOverlayClosed(MMAd ad) {
		}

		@Override
		public void MMAdRequestIsCaching(MMAd ad) {
		}

		@Override
		public void requestCompleted(MMAd ad) {
		}

		@Override
		public void requestFailed(MMAd ad, MMException e) {
		}
	}
}
