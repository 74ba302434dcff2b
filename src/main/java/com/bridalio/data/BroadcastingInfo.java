/*
 * Plain holder with no logic; both values are 0 until set, so 0 cannot be told apart from a value
 * that was never reported.
 */
package com.bridalio.data;

/**
 * Live figures of a broadcast stream, as the backend reports them: bitrate in bits per second and
 * the number of viewers.
 */
public class BroadcastingInfo {
	private int bitrate;
	private int viewCount;

	public int getBitrate() {
		return bitrate;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}
}
