/*
 * Chooses a camera preview size from the supported list. The first exact match is set at once;
 * otherwise the best candidate wins, judged by ratio and then by area. An empty list sets nothing.
 */
package com.synerex.livemedia.streamingcamera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Camera helpers.
 */
public class CameraUtils {
	private static final String TAG = "CameraUtils";

	/**
	 * Sets the preview size to the supported one nearest the wanted size: an exact match, else the
	 * one with the closest aspect ratio and then the closest area.
	 */
	public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
		Camera.Size best = null;
		double wantedRatio = (double) width / height;
		for (Camera.Size size : parms.getSupportedPreviewSizes()) {
			if (size.width == width && size.height == height) {
				parms.setPreviewSize(width, height);
				return;
			}
			if (best == null || isCloser(size, best, wantedRatio, width * height)) {
				best = size;
			}
		}
		Log.w(TAG, "Unable to set preview size to " + width + "x" + height);
		if (best != null) {
			parms.setPreviewSize(best.width, best.height);
		}
	}

	/**
	 * Ratio gaps within 0.01 count as equal, and area decides. For a wanted size of 640x480,
	 * 800x600 beats 1280x720 on ratio, and 800x600 (area gap 172800) beats 320x240 (230400).
	 * Strict less-than keeps the earlier size on a tie.
	 */
	private static boolean isCloser(Camera.Size a, Camera.Size b, double ratio, int area) {
		double ra = Math.abs((double) a.width / a.height - ratio);
		double rb = Math.abs((double) b.width / b.height - ratio);
		if (Math.abs(ra - rb) > 0.01) {
			return ra < rb;
		}
		return Math.abs(a.width * a.height - area) < Math.abs(b.width * b.height - area);
	}
}
