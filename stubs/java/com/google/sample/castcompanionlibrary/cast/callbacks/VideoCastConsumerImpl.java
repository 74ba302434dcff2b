/* Stand-in for the Cast Companion Library (CCL): one cast device on this machine instead of Google Cast. */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

/**
 * Does nothing until overridden.
 */
public class VideoCastConsumerImpl implements IVideoCastConsumer {

	@Override
	public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMediaLoadResult(int statusCode) {
	}

	@Override
	public void onRemoteMediaPlayerStatusUpdated() {
	}

	@Override
	public void onVolumeChanged(double volume) {
	}
}
