/* Stand-in for the Cast Companion Library (CCL): one cast device on this machine instead of Google Cast. */
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to the cast device on this machine when its route is picked (MediaRouteButton), loads
 * media on it and controls its playback and volume. The consumers added are told of each change
 * on the main thread.
 */
public class VideoCastManager {

	public enum VolumeType {
		STREAM, DEVICE
	}

	private static VideoCastManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<IVideoCastConsumer> consumers = new CopyOnWriteArrayList<IVideoCastConsumer>();
	private final Set<MediaRouteButton> buttons = Collections.newSetFromMap(new WeakHashMap<MediaRouteButton, Boolean>());
	private final MediaRouter router;
	private final CastDevice device;
	private boolean stopOnDisconnect;
	private boolean connected;

	private VideoCastManager(Context context) {
		router = MediaRouter.getInstance(context);
		device = new CastDevice(handler, new CastDevice.Listener() {
			@Override
			public void onLoadResult(final int statusCode) {
				tell(new Notice() {
					@Override
					void to(IVideoCastConsumer consumer) {
						consumer.onMediaLoadResult(statusCode);
					}
				});
			}

			@Override
			public void onStatusUpdated() {
				tell(new Notice() {
					@Override
					void to(IVideoCastConsumer consumer) {
						consumer.onRemoteMediaPlayerStatusUpdated();
					}
				});
			}
		});
		router.addCallback(new MediaRouter.Callback() {
			@Override
			public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
				connected = true;
				refreshButtons();
				tell(new Notice() {
					@Override
					void to(IVideoCastConsumer consumer) {
						consumer.onConnected();
					}
				});
			}

			@Override
			public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
				if (stopOnDisconnect) {
					device.stop();
				}
				connected = false;
				refreshButtons();
				tell(new Notice() {
					@Override
					void to(IVideoCastConsumer consumer) {
						consumer.onDisconnected();
					}
				});
			}
		});
	}

	/**
	 * The one manager. The application id names the receiver app the device runs and the target
	 * activity the library's own controller screen; the device here has one player and this
	 * stand-in no such screen.
	 */
	public static synchronized VideoCastManager initialize(Context context, String applicationId,
			Class<?> targetActivity, String dataNamespace) {
		if (instance == null) {
			instance = new VideoCastManager(context);
		}
		return instance;
	}

	/**
	 * The library's notification, lock-screen and caption features; the stand-in has none.
	 */
	public void enableFeatures(int capabilities) {
	}

	/**
	 * Whether giving up the device also stops its media.
	 */
	public void setStopOnDisconnect(boolean stopOnDisconnect) {
		this.stopOnDisconnect = stopOnDisconnect;
	}

	/**
	 * The device here has one volume, which setVolume sets for either type.
	 */
	public void setVolumeType(VolumeType volumeType) {
	}

	/**
	 * The activity showing; the stand-in shows no dialogs of its own on it.
	 */
	public void setContext(Context context) {
	}

	public void clearContext(Context context) {
	}

	/**
	 * The button is redrawn when the device connects or disconnects.
	 */
	public void addMediaRouterButton(MediaRouteButton button) {
		// No route selector is set on the button here, whereas the library gives it the cast route
		// selector.
		buttons.add(button);
		button.invalidate();
	}

	/**
	 * The consumer is told at once that the device can be picked.
	 */
	public void addVideoCastConsumer(final IVideoCastConsumer consumer) {
		consumers.addIfAbsent(consumer);
		for (final MediaRouter.RouteInfo route : router.getRoutes()) {
			if (route != router.getDefaultRoute()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						consumer.onCastDeviceDetected(route);
					}
				});
			}
		}
	}

	public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
		consumers.remove(consumer);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Gives up the device, as its button's "Disconnect" does.
	 */
	public void disconnect() {
		router.selectRoute(router.getDefaultRoute());
	}

	/**
	 * Loads the media from positionMs; onMediaLoadResult tells how it went.
	 */
	public void loadMedia(MediaInfo media, boolean autoPlay, int positionMs) throws NoConnectionException {
		checkConnected();
		device.load(media, autoPlay, positionMs);
	}

	public void play() throws NoConnectionException {
		checkConnected();
		device.play();
	}

	public void pause() throws NoConnectionException {
		checkConnected();
		device.pause();
	}

	public void stop() throws NoConnectionException {
		checkConnected();
		device.stop();
	}

	public void seek(int positionMs) throws NoConnectionException {
		checkConnected();
		device.seek(positionMs);
	}

	/**
	 * Sets the device volume, 0 to 1.
	 */
	public void setVolume(double volume) throws NoConnectionException {
		checkConnected();
		device.setVolume(volume);
		final double set = device.getVolume();
		tell(new Notice() {
			@Override
			void to(IVideoCastConsumer consumer) {
				consumer.onVolumeChanged(set);
			}
		});
	}

	/**
	 * One of MediaStatus.PLAYER_STATE_*.
	 */
	public int getPlaybackStatus() {
		return device.getState();
	}

	/**
	 * Position in ms.
	 */
	public long getCurrentMediaPosition() {
		return device.getPosition();
	}

	/**
	 * Duration in ms; 0 when not known, as for a live stream.
	 */
	public long getMediaDuration() {
		return device.getDuration();
	}

	/**
	 * Only NoConnectionException is thrown here, whereas the library's commands can also throw
	 * CastException and TransientNetworkDisconnectionException.
	 */
	private void checkConnected() throws NoConnectionException {
		if (!connected) {
			throw new NoConnectionException();
		}
	}

	private void refreshButtons() {
		for (MediaRouteButton button : buttons) {
			button.invalidate();
		}
	}

	private void tell(final Notice notice) {
		handler.post(notice);
	}

	private abstract class Notice implements Runnable {

		@Override
		public void run() {
			for (IVideoCastConsumer consumer : consumers) {
				to(consumer);
			}
		}

		abstract void to(IVideoCastConsumer consumer);
	}
}
