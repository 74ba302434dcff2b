/* Stand-in for Google Cast (play-services-cast): the media model the stand-in cast device plays. */
package com.google.android.gms.cast;

/**
 * Player states a cast device reports.
 */
public final class MediaStatus {

	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	private MediaStatus() {
	}
}
