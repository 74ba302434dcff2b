/* Stand-in for FFmpegMediaMetadataRetriever (wseemann): reads through natives of the engine stand-in (stubs/engine). */
package wseemann.media;

import android.graphics.Bitmap;

/**
 * Reads the duration and a scaled frame of a local media file. The natives are in the engine
 * library, which the app loads.
 */
public class FFmpegMediaMetadataRetriever {

	/** Duration in milliseconds, as a decimal string. */
	public static final String METADATA_KEY_DURATION = "duration";

	private String path;
	private long durationMs;

	/**
	 * The duration of the file in milliseconds, or -1 when it can't be opened or probed.
	 */
	private static native long nativeGetDuration(String path);

	/**
	 * The frame nearest timeUs, scaled to width x height, as ARGB_8888 colour ints row by row
	 * (width * height of them), or null when none can be decoded.
	 */
	private static native int[] nativeGetFrame(String path, long timeUs, int width, int height);

	/**
	 * @throws IllegalArgumentException when the file can't be opened as media.
	 */
	public void setDataSource(String path) throws IllegalArgumentException {
		long duration = path == null ? -1 : nativeGetDuration(path);
		if (duration < 0) {
			this.path = null;
			throw new IllegalArgumentException("Can't open " + path);
		}
		this.path = path;
		this.durationMs = duration;
	}

	/**
	 * The value for the key, or null when the key is not known or no file is set.
	 */
	public String extractMetadata(String key) {
		// Only the duration key is answered here, while the library also returns other keys, such
		// as the title.
		if (path != null && METADATA_KEY_DURATION.equals(key)) {
			return String.valueOf(durationMs);
		}
		return null;
	}

	/**
	 * The frame nearest timeUs (microseconds) scaled to width x height, or null when there is none.
	 */
	public Bitmap getScaledFrameAtTime(long timeUs, int width, int height) {
		if (path == null || width <= 0 || height <= 0) {
			return null;
		}
		int[] pixels = nativeGetFrame(path, timeUs, width, height);
		if (pixels == null || pixels.length < width * height) {
			return null;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	public void release() {
		// Only the path is dropped here, while the library frees the native resources of the
		// retriever.
		path = null;
	}
}
