/* Stand-in for the Cast Companion Library (CCL): one cast device on this machine instead of Google Cast. */
package com.google.sample.castcompanionlibrary.cast;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The player of the cast device on this machine. A load opens the media's URL off the main
 * thread; the media then plays (or waits paused), and its position runs with the clock until its
 * duration, if known, is reached. Changes are told to the listener on the main thread.
 */
class CastDevice {

	interface Listener {

		void onLoadResult(int statusCode);

		void onStatusUpdated();
	}

	private final Handler handler;
	private final Listener listener;
	private MediaInfo media;
	private int state = MediaStatus.PLAYER_STATE_IDLE;
	private long position;
	private long since;
	private double volume = 1;
	private int loads;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (state == MediaStatus.PLAYER_STATE_PLAYING) {
				long duration = getDuration();
				if (duration > 0 && getPosition() >= duration) {
					setState(MediaStatus.PLAYER_STATE_IDLE);
				} else {
					listener.onStatusUpdated();
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	CastDevice(Handler handler, Listener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	void load(final MediaInfo info, final boolean autoPlay, int startMs) {
		final int load = ++loads;
		media = info;
		position = startMs;
		setState(MediaStatus.PLAYER_STATE_BUFFERING);
		new Thread("CastDevice load") {
			@Override
			public void run() {
				final boolean opened = open(info.getContentId());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (load != loads) {
							return;
						}
						if (!opened) {
							media = null;
							position = 0;
						}
						setState(!opened ? MediaStatus.PLAYER_STATE_IDLE
								: autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
						listener.onLoadResult(opened ? 0 : -1);
					}
				});
			}
		}.start();
	}

	/**
	 * Plays paused media, or media that played to its end from the start.
	 */
	void play() {
		if (media != null && (state == MediaStatus.PLAYER_STATE_PAUSED || state == MediaStatus.PLAYER_STATE_IDLE)) {
			if (state == MediaStatus.PLAYER_STATE_IDLE) {
				position = 0;
			}
			setState(MediaStatus.PLAYER_STATE_PLAYING);
		}
	}

	void pause() {
		if (state == MediaStatus.PLAYER_STATE_PLAYING) {
			setState(MediaStatus.PLAYER_STATE_PAUSED);
		}
	}

	void stop() {
		loads++;
		media = null;
		setState(MediaStatus.PLAYER_STATE_IDLE);
		position = 0;
	}

	void seek(int positionMs) {
		if (media != null) {
			long duration = getDuration();
			position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
			since = SystemClock.elapsedRealtime();
			listener.onStatusUpdated();
		}
	}

	void setVolume(double volume) {
		this.volume = Math.max(0, Math.min(1, volume));
	}

	double getVolume() {
		return volume;
	}

	int getState() {
		return state;
	}

	/**
	 * Position in ms.
	 */
	long getPosition() {
		long now = position;
		if (state == MediaStatus.PLAYER_STATE_PLAYING) {
			now += SystemClock.elapsedRealtime() - since;
		}
		long duration = getDuration();
		return duration > 0 ? Math.min(now, duration) : now;
	}

	/**
	 * Duration in ms; 0 when not known, as for a live stream.
	 */
	long getDuration() {
		return media == null ? 0 : Math.max(0, media.getStreamDuration());
	}

	private void setState(int newState) {
		position = getPosition();
		since = SystemClock.elapsedRealtime();
		state = newState;
		handler.removeCallbacks(tick);
		if (state == MediaStatus.PLAYER_STATE_PLAYING) {
			handler.postDelayed(tick, 1000);
		}
		listener.onStatusUpdated();
	}

	private static boolean open(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				// Reading one byte only checks that the URL answers: no media is decoded or
				// played, unlike a real cast receiver.
				return in.read() != -1;
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}
}
