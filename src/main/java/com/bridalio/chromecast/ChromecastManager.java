/*
 * All state is static and shared. playChannel records the channel and starts the polling loop,
 * while addView and removeView keep the list of views. runUpdate runs on the main looper: it asks
 * getData for a snapshot, pushes it to a copy of the list, and reposts itself every
 * UPDATE_INTERVAL while any view remains. context is set only by addView, so getData returns null,
 * and nothing is reported, until a view has been added.
 */
package com.bridalio.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.bridalio.activity.MainApplication;
import com.bridalio.data.Channel;
import com.bridalio.data.Global;
import com.bridalio.utils.Log;
import com.example.lib.nanohttpserver.NanoHTTPDManager;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.util.ArrayList;

/**
 * Plays a channel on the connected cast device and reports the device's state once a second to
 * the registered views. A local file is handed to the device through the local HTTP server.
 */
public class ChromecastManager {
	static final long UPDATE_INTERVAL = 1000;

	static final ArrayList<IChromecast.IChromecastView> views = new ArrayList<IChromecast.IChromecastView>();
	static Channel castingChannel;
	static Context context;
	/**
	 * Bound to the main looper, so update calls run on the UI thread whichever thread posts.
	 */
	static final Handler handler = new Handler(Looper.getMainLooper());
	static final Runnable runUpdate = new Runnable() {
		@Override
		public void run() {
			ChromecastData data = getData();
			if (data != null) {
				// Iterates over a copy, so a view may remove itself inside update without a
				// ConcurrentModificationException.
				for (IChromecast.IChromecastView view : new ArrayList<IChromecast.IChromecastView>(views)) {
					view.update(data);
				}
			}
			// Reschedules only while views remain, and removeView cancels a pending post; with no
			// view registered, a post from playChannel runs a single pass.
			if (!views.isEmpty()) {
				handler.postDelayed(this, UPDATE_INTERVAL);
			}
		}
	};

	/**
	 * Loads the channel on the cast device and starts it. Returns false when no device is
	 * connected or the channel has no media the device can reach.
	 */
	public static boolean playChannel(Channel channel) {
		VideoCastManager castManager = MainApplication.getCastManager(null);
		if (channel == null || castManager == null || !castManager.isConnected()) {
			return false;
		}
		String url = channel.getUrl();
		boolean local = channel.getType() == Channel.CHANNEL_LOCAL;
		if (local) {
			// Starts the server only when it is down and an activity is known; without a main
			// activity the url becomes null and playback is refused below.
			if (!NanoHTTPDManager.isAlive() && Global.mainActivity != null) {
				NanoHTTPDManager.startServer(Global.mainActivity);
			}
			url = Global.mainActivity == null ? null
					: NanoHTTPDManager.convertPathLocalToPathServer(Global.mainActivity, url);
		}
		// Also covers a path conversion that returned null.
		if (url == null) {
			return false;
		}
		MediaInfo mediaInfo = new MediaInfo.Builder(url)
				.setContentType(contentTypeOf(url))
				.setStreamType(local ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
				.build();
		try {
			castManager.loadMedia(mediaInfo, true, 0);
		} catch (Exception e) {
			Log.e("cast load failed: " + e);
			return false;
		}
		// Only a successful load records the MediaInfo and makes this the casting channel; a
		// failed load leaves the previous one in place.
		channel.setMediaInfo(mediaInfo);
		castingChannel = channel;
		// Removes before posting so that repeated calls never leave two loops running at once.
		handler.removeCallbacks(runUpdate);
		handler.post(runUpdate);
		return true;
	}

	static String contentTypeOf(String url) {
		String path = url.toLowerCase();
		int query = path.indexOf('?');
		if (query != -1) path = path.substring(0, query);
		if (path.endsWith(".m3u8")) return "application/x-mpegurl";
		if (path.endsWith(".ts")) return "video/mp2t";
		if (path.endsWith(".webm")) return "video/webm";
		if (path.endsWith(".mkv")) return "video/x-matroska";
		return "video/mp4";
	}

	/**
	 * The view gets a report every second while it is registered.
	 */
	public static void addView(Context ctx, IChromecast.IChromecastView view) {
		// Keeps the application context, so the static field does not hold on to the view's
		// activity.
		context = ctx.getApplicationContext();
		if (!views.contains(view)) {
			views.add(view);
		}
		handler.removeCallbacks(runUpdate);
		handler.post(runUpdate);
	}

	public static void removeView(IChromecast.IChromecastView view) {
		views.remove(view);
		if (views.isEmpty()) {
			handler.removeCallbacks(runUpdate);
		}
	}

	/**
	 * The current state, or null while no cast device is connected.
	 */
	static ChromecastData getData() {
		VideoCastManager castManager = MainApplication.getCastManager(null);
		if (castManager == null || !castManager.isConnected() || context == null) {
			return null;
		}
		MediaRouter.RouteInfo route = MediaRouter.getInstance(context).getSelectedRoute();
		if (route == null) {
			return null;
		}
		int state;
		switch (castManager.getPlaybackStatus()) {
		case MediaStatus.PLAYER_STATE_PLAYING:
			state = ChromecastData.STATE_PLAYING;
			break;
		case MediaStatus.PLAYER_STATE_PAUSED:
			state = ChromecastData.STATE_PAUSED;
			break;
		case MediaStatus.PLAYER_STATE_BUFFERING:
			state = ChromecastData.STATE_BUFFERING;
			break;
		default:
			state = ChromecastData.STATE_IDLE;
			break;
		}
		// Both stay 0 when the cast library throws, and the report is still sent with the state.
		int duration = 0, current = 0;
		try {
			// Narrowed from long to int; a value above Integer.MAX_VALUE ms, about 24.8 days,
			// would wrap around.
			duration = (int) castManager.getMediaDuration();
			current = (int) castManager.getCurrentMediaPosition();
		} catch (Exception e) {
			Log.e("cast position unavailable: " + e);
		}
		return new ChromecastData(route, state, castingChannel, duration, current);
	}
}
