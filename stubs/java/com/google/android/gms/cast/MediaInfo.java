/* Stand-in for Google Cast (play-services-cast): the media model the stand-in cast device plays. */
package com.google.android.gms.cast;

/**
 * Media to load on a cast device: its URL (content id), MIME type, stream type and duration.
 */
public final class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	private final String contentId;
	private String contentType;
	private int streamType = STREAM_TYPE_BUFFERED;
	private long streamDuration = -1;

	MediaInfo(String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public int getStreamType() {
		return streamType;
	}

	/**
	 * Duration in ms, or -1 when not known (a live stream).
	 */
	public long getStreamDuration() {
		return streamDuration;
	}

	public static class Builder {

		private final MediaInfo info;

		public Builder(String contentId) {
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			info.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			info.streamType = streamType;
			return this;
		}

		public Builder setStreamDuration(long durationMs) {
			info.streamDuration = durationMs;
			return this;
		}

		/**
		 * Nothing is checked here, and the stream type defaults to buffered, whereas the real
		 * builder throws when the content type or stream type is unset.
		 */
		public MediaInfo build() {
			return info;
		}
	}
}
