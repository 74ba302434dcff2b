/*
 * Snapshot built by ChromecastManager.getData on every update tick and handed to each registered
 * view. Fields are set only in the constructor, though same-package code could still assign them.
 */
package com.bridalio.chromecast;

import android.support.v7.media.MediaRouter;

import com.bridalio.data.Channel;

/**
 * One report of the cast state: the device's route, the player state (0 idle, 1 playing,
 * 2 paused, 3 buffering), the channel being cast, and duration and position in ms.
 */
public class ChromecastData {
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_BUFFERING = 3;

	MediaRouter.RouteInfo chromecast;
	int state;
	/**
	 * Null until a channel has been started through playChannel.
	 */
	Channel channel;
	/**
	 * Both times are ints cast from the cast library's values, and both stay 0 when the position
	 * could not be read.
	 */
	int duration;
	int current;

	public ChromecastData(MediaRouter.RouteInfo chromecast, int state, Channel channel, int duration, int current) {
		this.chromecast = chromecast;
		this.state = state;
		this.channel = channel;
		this.duration = duration;
		this.current = current;
	}

	public MediaRouter.RouteInfo getChromecast() {
		return chromecast;
	}

	public int getState() {
		return state;
	}

	public Channel getChannel() {
		return channel;
	}

	public int getDuration() {
		return duration;
	}

	public int getCurrent() {
		return current;
	}
}
