/*
 * Wraps one MediaCodec decoder for video and one for audio. Each is built on first use and rebuilt
 * when the input no longer matches it. videoDecode maps the codec name to a MIME type, readies a
 * decoder for the current surface and size, queues one packet and renders every frame that is
 * ready. audioDecode does the same with a format taken from the AudioTrack and copies the decoded
 * PCM into that track. bytesOf turns both kinds of packet into bytes, and stopHardwareDecode frees
 * both decoders.
 */
package com.synerex.livemedia.engine;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;

import com.bridalio.Interface.IHardwareDecode;
import com.bridalio.utils.Log;

import java.nio.ByteBuffer;

/**
 * Decodes the engine's compressed packets with MediaCodec: video straight onto the SurfaceView,
 * audio to PCM written into the AudioTrack.
 * <p>
 * videoDecode results, as PlayEngine acts on them: RESULT_DONE (5) the packet went into the
 * decoder, RESULT_FAILED (0) it could not be queued, RESULT_SOFTWARE (6) there is no decoder for
 * this codec, so software decoding must take over, RESULT_WAIT (-1) the surface is not there yet.
 * <p>
 * A packet is a byte[] or a ByteBuffer holding one access unit (video in Annex-B form);
 * the output object, when a long[], gives the presentation time in microseconds in its first
 * element. For audio, info is the codec's extradata (byte[], e.g. the AAC AudioSpecificConfig)
 * or null, and size the number of bytes of the packet.
 */
public class HardwareDecode implements IHardwareDecode {
	public static final int RESULT_FAILED = 0;
	public static final int RESULT_DONE = 5;
	public static final int RESULT_SOFTWARE = 6;
	public static final int RESULT_WAIT = -1;
	/**
	 * Longest wait, 10 ms, for a free input buffer. If none frees up, the packet is dropped,
	 * giving RESULT_FAILED for video and -1 for audio.
	 */
	static final long TIMEOUT_US = 10000;

	/**
	 * Set while the hardware surface exists (ScreenView's SurfaceHolder callbacks).
	 */
	public static volatile boolean bSurfaceAvailable = false;

	MediaCodec videoCodec;
	String videoMime;
	int videoWidth, videoHeight;
	Surface videoSurface;
	/**
	 * Volatile so that a request made from another thread is seen by the next videoDecode, which
	 * clears the flag once it rebuilds the decoder.
	 */
	volatile boolean bReconfigure;
	/**
	 * When a call carries no time, the packet gets the previous time plus one microsecond, so
	 * times still rise: after 40000 comes 40001.
	 */
	long lastVideoPts;
	final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

	MediaCodec audioCodec;
	String audioMime;
	final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
	/**
	 * PCM copy buffer kept between calls and only ever grown, to the largest decoded chunk seen so
	 * far.
	 */
	byte[] pcm;

	public HardwareDecode() {
	}

	/**
	 * Case-insensitive substring match where the first hit wins: "H264" becomes "h264" and maps to
	 * AVC. Null or no match returns null, which videoDecode turns into RESULT_SOFTWARE.
	 */
	static String videoMimeOf(String codec) {
		if (codec == null) return null;
		codec = codec.toLowerCase();
		if (codec.contains("h264") || codec.contains("avc")) return MediaFormat.MIMETYPE_VIDEO_AVC;
		if (codec.contains("hevc") || codec.contains("h265")) return MediaFormat.MIMETYPE_VIDEO_HEVC;
		if (codec.contains("mpeg4")) return MediaFormat.MIMETYPE_VIDEO_MPEG4;
		if (codec.contains("h263")) return MediaFormat.MIMETYPE_VIDEO_H263;
		if (codec.contains("mpeg2")) return MediaFormat.MIMETYPE_VIDEO_MPEG2;
		if (codec.contains("vp8")) return MediaFormat.MIMETYPE_VIDEO_VP8;
		if (codec.contains("vp9")) return MediaFormat.MIMETYPE_VIDEO_VP9;
		return null;
	}

	static String audioMimeOf(String codec) {
		if (codec == null) return null;
		codec = codec.toLowerCase();
		if (codec.contains("aac")) return MediaFormat.MIMETYPE_AUDIO_AAC;
		if (codec.contains("mp3")) return MediaFormat.MIMETYPE_AUDIO_MPEG;
		if (codec.contains("vorbis")) return MediaFormat.MIMETYPE_AUDIO_VORBIS;
		if (codec.contains("opus")) return MediaFormat.MIMETYPE_AUDIO_OPUS;
		if (codec.contains("ac3")) return MediaFormat.MIMETYPE_AUDIO_AC3;
		return null;
	}

	/**
	 * A byte[] comes back as the same array unless 0 < size < length, in which case its first size
	 * bytes are copied. A ByteBuffer is read from its position through a duplicate, so the
	 * caller's position is left unchanged. Any other type gives null.
	 */
	static byte[] bytesOf(Object data, int size) {
		if (data instanceof byte[]) {
			byte[] b = (byte[]) data;
			if (size <= 0 || size >= b.length) return b;
			byte[] r = new byte[size];
			System.arraycopy(b, 0, r, 0, size);
			return r;
		}
		if (data instanceof ByteBuffer) {
			ByteBuffer buffer = ((ByteBuffer) data).duplicate();
			int n = size > 0 ? Math.min(size, buffer.remaining()) : buffer.remaining();
			byte[] r = new byte[n];
			buffer.get(r);
			return r;
		}
		return null;
	}

	@Override
	public int videoDecode(Object input, Object output, String codec, int maxWidth, int maxHeight, SurfaceView sufView)
			throws Exception {
		if (!bSurfaceAvailable || sufView == null) {
			return RESULT_WAIT;
		}
		String mime = videoMimeOf(codec);
		if (mime == null) {
			Log.i("no hardware decoder for " + codec);
			return RESULT_SOFTWARE;
		}
		Surface surface = sufView.getHolder().getSurface();
		if (surface == null || !surface.isValid()) {
			return RESULT_WAIT;
		}
		// Rebuilds on first use, on request, or when the codec, the size or the surface object
		// differs from what the running decoder was configured with.
		if (videoCodec == null || bReconfigure || !mime.equals(videoMime) || maxWidth != videoWidth
				|| maxHeight != videoHeight || surface != videoSurface) {
			releaseVideoCodec();
			bReconfigure = false;
			try {
				MediaFormat format = MediaFormat.createVideoFormat(mime, maxWidth, maxHeight);
				videoCodec = MediaCodec.createDecoderByType(mime);
				videoCodec.configure(format, surface, null, 0);
				videoCodec.start();
			} catch (Exception e) {
				Log.e("cannot start hardware decoder " + mime + ": " + e);
				releaseVideoCodec();
				return RESULT_SOFTWARE;
			}
			videoMime = mime;
			videoWidth = maxWidth;
			videoHeight = maxHeight;
			videoSurface = surface;
		}
		byte[] packet = bytesOf(input, 0);
		if (packet == null) {
			return RESULT_FAILED;
		}
		long pts;
		if (output instanceof long[] && ((long[]) output).length > 0) {
			pts = ((long[]) output)[0];
		} else {
			pts = lastVideoPts + 1;
		}
		lastVideoPts = pts;
		int index = videoCodec.dequeueInputBuffer(TIMEOUT_US);
		int result = RESULT_FAILED;
		if (index >= 0) {
			ByteBuffer buffer = videoCodec.getInputBuffer(index);
			buffer.clear();
			// A packet larger than the input buffer is cut to what fits. The queued size is the
			// buffer position after the put.
			buffer.put(packet, 0, Math.min(packet.length, buffer.remaining()));
			videoCodec.queueInputBuffer(index, 0, buffer.position(), pts, 0);
			result = RESULT_DONE;
		}
		// Render every decoded frame that is ready.
		int out;
		// Polls without waiting: format and buffer changes are stepped over, and the loop ends at
		// the first other negative code, typically INFO_TRY_AGAIN_LATER.
		while ((out = videoCodec.dequeueOutputBuffer(videoInfo, 0)) >= 0
				|| out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			if (out >= 0) {
				videoCodec.releaseOutputBuffer(out, true);
			}
		}
		// RESULT_DONE only means the packet was queued; its frame may be rendered on a later call.
		return result;
	}

	void releaseVideoCodec() {
		if (videoCodec != null) {
			try {
				// stop can throw when the codec is in an error state, so the exception is caught
				// and release still runs.
				videoCodec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			videoCodec.release();
			videoCodec = null;
		}
		videoSurface = null;
	}

	void releaseAudioCodec() {
		if (audioCodec != null) {
			try {
				audioCodec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			audioCodec.release();
			audioCodec = null;
		}
		audioMime = null;
	}

	@Override
	public void stopHardwareDecode() throws Exception {
		releaseVideoCodec();
		releaseAudioCodec();
	}

	/**
	 * Returns the number of PCM bytes written to the track, or -1 when the packet could not be
	 * decoded.
	 */
	@Override
	public int audioDecode(Object data, Object info, int size, int outputSize, AudioTrack audioTrack, String codec) {
		String mime = audioMimeOf(codec);
		byte[] packet = bytesOf(data, size);
		if (mime == null || packet == null || audioTrack == null) {
			return -1;
		}
		try {
			if (audioCodec == null || !mime.equals(audioMime)) {
				releaseAudioCodec();
				// The decoder takes its sample rate and channel count from the AudioTrack, so the
				// track must already match the stream. A byte[] info becomes csd-0, the
				// codec-specific data.
				MediaFormat format = MediaFormat.createAudioFormat(mime, audioTrack.getSampleRate(),
						audioTrack.getChannelCount());
				if (info instanceof byte[]) {
					format.setByteBuffer("csd-0", ByteBuffer.wrap((byte[]) info));
				}
				audioCodec = MediaCodec.createDecoderByType(mime);
				audioCodec.configure(format, null, null, 0);
				audioCodec.start();
				audioMime = mime;
			}
			int index = audioCodec.dequeueInputBuffer(TIMEOUT_US);
			if (index < 0) {
				return -1;
			}
			ByteBuffer buffer = audioCodec.getInputBuffer(index);
			buffer.clear();
			buffer.put(packet, 0, Math.min(packet.length, buffer.remaining()));
			// Audio packets are queued with time 0, and the output goes straight to the track in
			// decode order.
			audioCodec.queueInputBuffer(index, 0, buffer.position(), 0, 0);
			int written = 0;
			int out;
			while ((out = audioCodec.dequeueOutputBuffer(audioInfo, 0)) >= 0
					|| out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				if (out < 0) {
					continue;
				}
				ByteBuffer decoded = audioCodec.getOutputBuffer(out);
				if (pcm == null || pcm.length < audioInfo.size) {
					pcm = new byte[audioInfo.size];
				}
				decoded.position(audioInfo.offset);
				decoded.get(pcm, 0, audioInfo.size);
				// Released before the write so the codec gets its buffer back; pcm already holds
				// the copy.
				audioCodec.releaseOutputBuffer(out, false);
				written += audioTrack.write(pcm, 0, audioInfo.size);
			}
			return written;
		} catch (Exception e) {
			Log.e("hardware audio decode failed: " + e);
			releaseAudioCodec();
			return -1;
		}
	}

	/**
	 * The surface was (re)created: the next packet starts a decoder on it.
	 */
	@Override
	public void reConfigureVideoCodec() {
		bReconfigure = true;
	}
}
