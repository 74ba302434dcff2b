/* Stand-in for the Cast Companion Library (CCL): one cast device on this machine instead of Google Cast. */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

/**
 * Told, on the main thread, what the cast device does.
 */
public interface IVideoCastConsumer {

	/** A cast device can be picked (told once to each consumer added). */
	void onCastDeviceDetected(MediaRouter.RouteInfo info);

	/** A cast device was picked and is connected. */
	void onConnected();

	/** The cast device was given up. */
	void onDisconnected();

	/** A load ended: 0 when the media plays (or waits paused), -1 when it could not be opened. */
	void onMediaLoadResult(int statusCode);

	/** The player's state or position changed; told every second while playing. */
	void onRemoteMediaPlayerStatusUpdated();

	/** The device volume, 0 to 1. */
	void onVolumeChanged(double volume);
}
