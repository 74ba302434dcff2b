/*
 * Java side of a native muxer, kept as one instance created on first use. A session calls
 * setAVOptions, then prepareAVFormatContext, then writeExtradataFromSPSAndPPS with writeHeader
 * set, then writeAVPacket for each packet, and finalizeAVFormatContext at the end. initMp3Encoder
 * and stopMp3Encoder bracket the MP3 audio mode. Calling a native method before its library is
 * loaded throws UnsatisfiedLinkError.
 */
package com.synerex.livemedia.streamingcamera;

import java.nio.Buffer;

/**
 * Muxer of the camera broadcast, in the engine's native library: it opens the output URL,
 * writes the header once the H.264 SPS/PPS are known, then the encoded packets (stream 0 audio,
 * 1 video), and finishes the output. In the MP3 mode it encodes the raw PCM it is given.
 */
public class StreamingFfmpeg {
	static StreamingFfmpeg instant;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized StreamingFfmpeg sharedInstant() {
		if (instant == null) {
			instant = new StreamingFfmpeg();
		}
		return instant;
	}

	/**
	 * The streams to create: video size and bit rate, audio sample rate, channels and bit rate,
	 * audio codec (1 AAC, 0 MP3).
	 */
	public static class AVOptions {
		/**
		 * The defaults match StreamingConfig's: 640x480 video at 256000 bit/s, and 44100 Hz mono
		 * AAC at 64000 bit/s.
		 */
		public int videoWidth = 640;
		public int videoHeight = 480;
		public int audioSampleRate = 44100;
		public int numAudioChannels = 1;
		public int videoBitrate = 256000;
		public int audioBitrate = 64000;
		public int audioCodec = 1;
	}

	public native void setAVOptions(AVOptions options);

	/** Opens the output and creates its streams; false when it cannot be opened. */
	public native boolean prepareAVFormatContext(String outputPath);

	/**
	 * Sets the video stream's extradata from the SPS and PPS (without start codes) and, when
	 * writeHeader is set, writes the header; false when the output cannot take it.
	 */
	public native boolean writeExtradataFromSPSAndPPS(byte[] sps, int spsSize, byte[] pps, int ppsSize,
			boolean writeHeader);

	/**
	 * Writes size bytes from offset of data as a packet of the stream (0 audio, 1 video), with
	 * the key-frame flag (1 or 0) and the presentation time the encoder gave. In the MP3 mode the
	 * audio data is raw 16-bit PCM, encoded here.
	 */
	public native void writeAVPacket(Buffer data, int streamIndex, int offset, int size, int keyFrame, long pts);

	/** Starts the MP3 mode with the given PCM buffer size in bytes. */
	public native void initMp3Encoder(int bufferSize);

	public native void stopMp3Encoder();

	/** Writes the trailer and closes the output. */
	public native void finalizeAVFormatContext();
}
