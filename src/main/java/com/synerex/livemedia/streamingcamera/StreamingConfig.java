/*
 * One settings object, created on first use and shared by every caller of sharedInstant. Its
 * public fields keep the defaults below until they are set. TextureEncoder subtracts startWhen
 * from each frame time and holds sync while it drains packets. bWriteExtradata is volatile so that
 * a change made on one thread is seen by the others.
 */
package com.synerex.livemedia.streamingcamera;

import android.media.AudioFormat;
import android.media.MediaFormat;

/**
 * Settings of the camera broadcast shared by the activity, the renderer and both encoders:
 * video and audio formats, the preview size the camera delivers, the output URL, and the session's
 * start time and write lock.
 */
public class StreamingConfig {
	static StreamingConfig instant;

	/**
	 * Synchronized so that concurrent first calls still produce a single instance.
	 */
	public static synchronized StreamingConfig sharedInstant() {
		if (instant == null) {
			instant = new StreamingConfig();
		}
		return instant;
	}

	public String videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
	public int frameRate = 25;
	public int videoWidth = 640;
	public int videoHeight = 480;
	public int videoBitRate = 256000;
	public int previewWidth = 640;
	public int previewHeight = 480;
	/** 0 back camera, 1 front camera */
	public int cameraType = 0;
	public String outputPath;
	/** Set once the header is written; until then packets are dropped. */
	public volatile boolean bWriteExtradata = false;

	public String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
	public int audioSampleRate = 44100;
	public int audioBitRate = 64000;
	/**
	 * Mono 16-bit PCM uses two bytes per sample, so a 1024-sample frame is 2048 bytes.
	 */
	public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/** PCM samples in one AAC frame */
	public int samplePerFrame = 1024;
	/** 1 AAC, 0 MP3 */
	public int audioCodecType = 1;

	/** System.nanoTime() at the start of the session */
	public long startWhen;
	/** Held while a packet is written, so audio and video writes do not interleave. */
	public final Object sync = new Object();
}
