/*
 * Runs a live publish on two background threads. start launches the video thread. That thread
 * creates the H.264 encoder, opens the output, optionally starts the audio thread, then loops: it
 * takes the latest camera frame, converts it, queues it, and drains encoded packets to ffmpeg. The
 * audio thread records mono 16-bit PCM and feeds it to the AAC encoder. Both threads end when
 * running goes false; the video thread then joins the audio thread, releases its encoder,
 * finalises the output and reports idle. Every ffmpeg call holds writeLock, so the two threads
 * never write at once.
 */
package com.example.camcorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.bridalio.data.Constants;
import com.bridalio.utils.Log;
import com.synerex.livemedia.engine.PlayEngine;
import com.synerex.livemedia.streamingcamera.StreamingFfmpeg;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Publishes the camera's preview frames (NV21) and the microphone to the session's server: H.264
 * from a buffer-input MediaCodec encoder, AAC from another, muxed by StreamingFfmpeg. Its state
 * goes to PlayEngine.updateInterfaceForStreamingEngine: 1 connecting, 2 streaming, 3 stopping,
 * 0 idle (with the error text when it ended on one).
 */
public class StreamingEngine {
	static final String MIME_VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC;
	static final String MIME_AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC;
	/**
	 * How long to wait for a codec buffer, in microseconds: 10 ms.
	 */
	static final long TIMEOUT_US = 10000;
	/**
	 * AAC-LC codes 1024 samples per frame. At 2 bytes per mono sample, each read is 2048 bytes.
	 */
	static final int SAMPLES_PER_FRAME = 1024;

	final StreamingSession session;
	final int width, height;
	final Runnable onEncoderError;
	final StreamingFfmpeg ffmpeg = StreamingFfmpeg.sharedInstant();
	/**
	 * Serialises every ffmpeg write, and the final finalize, across the video and audio threads.
	 */
	final Object writeLock = new Object();
	/**
	 * Cleared by stop, by errors, and in the video thread's finally block. Both thread loops run
	 * only while it is set.
	 */
	volatile boolean running;
	/**
	 * Set once the SPS/PPS header is written. Until then both threads drop their encoded packets.
	 */
	volatile boolean headerWritten;
	/**
	 * System.nanoTime at the start of publishing. Both streams measure their presentation times
	 * from it, in microseconds.
	 */
	long startWhen;
	/**
	 * The newest frame not yet taken by the video thread, guarded by frameLock. It is null when no
	 * frame is waiting.
	 */
	byte[] pendingFrame;
	final Object frameLock = new Object();
	Thread videoThread, audioThread;

	/**
	 * The frames are width x height; onEncoderError runs when the video encoder cannot take that
	 * size.
	 */
	public StreamingEngine(StreamingSession session, int width, int height, Runnable onEncoderError) {
		this.session = session;
		this.width = width;
		this.height = height;
		this.onEncoderError = onEncoderError;
	}

	/**
	 * The device's encoder for the mime type, with the input formats this engine can feed it
	 * (planar or semi-planar YUV 4:2:0); an empty list when there is none.
	 */
	public static EncoderInfo getVideoEncoderInfo(String mime) {
		EncoderInfo info = new EncoderInfo();
		for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!codec.isEncoder()) {
				continue;
			}
			for (String type : codec.getSupportedTypes()) {
				if (!type.equalsIgnoreCase(mime)) {
					continue;
				}
				// Only the two 4:2:0 layouts that convertNV21 can produce are kept.
				for (int format : codec.getCapabilitiesForType(type).colorFormats) {
					if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
							|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
						info.colorFormats.add(format);
					}
				}
				// The first encoder of the type that accepts one of these formats is chosen. An
				// encoder that offers neither adds nothing and is skipped.
				if (!info.colorFormats.isEmpty()) {
					info.name = codec.getName();
					return info;
				}
			}
		}
		return info;
	}

	static void report(int state, String info) {
		PlayEngine.updateInterfaceForStreamingEngine(state, info);
	}

	/**
	 * Connects and starts publishing in the background.
	 */
	public void start(final boolean hasAudio) {
		running = true;
		// Cleared so that a new run drops packets until its own header is written.
		headerWritten = false;
		report(Constants.STREAMING_CONNECTING, "Connecting...");
		videoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runVideo(hasAudio);
			}
		}, "StreamingEngine");
		videoThread.start();
	}

	/**
	 * A preview frame from the camera; a frame that comes while the last one is still waiting
	 * replaces it.
	 */
	public void offerVideoFrame(byte[] nv21) {
		if (!running) {
			return;
		}
		synchronized (frameLock) {
			// The buffer is reused while the frame size stays the same, so steady streaming
			// allocates nothing per frame.
			if (pendingFrame == null || pendingFrame.length != nv21.length) {
				pendingFrame = new byte[nv21.length];
			}
			// The camera reuses its array, so the bytes are copied rather than kept.
			System.arraycopy(nv21, 0, pendingFrame, 0, nv21.length);
			// Wakes the video thread if it is waiting for a frame.
			frameLock.notify();
		}
	}

	/**
	 * Ends the broadcast: the encoders stop and the output is closed.
	 */
	public void stop() {
		if (!running) {
			return;
		}
		report(Constants.STREAMING_STOPPING, "Stopping...");
		running = false;
		// The notify wakes the video thread at once instead of after its 100 ms wait, so it sees
		// running false and shuts down.
		synchronized (frameLock) {
			frameLock.notify();
		}
	}

	void runVideo(boolean hasAudio) {
		String error = null;
		MediaCodec encoder = null;
		boolean prepared = false;
		try {
			EncoderInfo info = session.v_encoder_info;
			// The session's encoder info must hold at least one format. An empty list throws here,
			// and the outer catch turns that into the error text.
			int colorFormat = info.colorFormats.get(0);
			StreamingFfmpeg.AVOptions options = new StreamingFfmpeg.AVOptions();
			options.videoWidth = width;
			options.videoHeight = height;
			options.videoBitrate = session.video_bit_rate;
			options.audioSampleRate = session.audio_sample_rate;
			options.audioBitrate = session.audio_bit_rate;
			options.numAudioChannels = 1;
			options.audioCodec = 1;
			ffmpeg.setAVOptions(options);
			try {
				MediaFormat format = MediaFormat.createVideoFormat(MIME_VIDEO, width, height);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
				format.setInteger(MediaFormat.KEY_BIT_RATE, session.video_bit_rate);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, session.video_frame_rate);
				// KEY_I_FRAME_INTERVAL is in seconds, so a key frame comes every 2 seconds.
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
				// Uses the codec named by getVideoEncoderInfo when known, and otherwise any AVC
				// encoder.
				encoder = info.name != null ? MediaCodec.createByCodecName(info.name)
						: MediaCodec.createEncoderByType(MIME_VIDEO);
				encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				encoder.start();
			} catch (Exception e) {
				Log.e("video encoder: " + e);
				if (encoder != null) encoder.release();
				encoder = null;
				running = false;
				// The callback runs here on the video thread. The finally block still reports idle
				// with the error text set next.
				if (onEncoderError != null) onEncoderError.run();
				error = "Cannot create AVC Encoder";
				return;
			}
			// The output is opened only after the encoder works. On failure, prepared stays false,
			// so finally skips finalize.
			if (!ffmpeg.prepareAVFormatContext(session.server_url)) {
				error = "Unable connect to stream. Please try again later!";
				return;
			}
			prepared = true;
			// Audio and video share this origin, so it is set before the audio thread starts.
			startWhen = System.nanoTime();
			if (hasAudio) {
				audioThread = new Thread(new Runnable() {
					@Override
					public void run() {
						runAudio();
					}
				}, "StreamingEngine audio");
				audioThread.start();
			}
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			byte[] frame = null, yuv = null;
			while (running) {
				synchronized (frameLock) {
					if (pendingFrame == null) {
						try {
							// Waits at most 100 ms, so running is rechecked even when no frames
							// arrive.
							frameLock.wait(100);
						} catch (InterruptedException e) {
							// An interrupt ends the loop and goes straight to cleanup.
							break;
						}
					}
					if (pendingFrame != null) {
						if (frame == null || frame.length != pendingFrame.length) {
							frame = new byte[pendingFrame.length];
						}
						// The frame is copied out under the lock, so the camera thread can refill
						// pendingFrame while this one is converted and encoded.
						System.arraycopy(pendingFrame, 0, frame, 0, frame.length);
						// Null marks the frame as taken. An offer that comes before the next take
						// replaces the waiting frame instead of queueing behind it.
						pendingFrame = null;
					} else {
						// continue leaves the synchronized block, releasing the lock, and rechecks
						// running.
						continue;
					}
				}
				if (yuv == null || yuv.length != frame.length) {
					yuv = new byte[frame.length];
				}
				convertNV21(frame, yuv, colorFormat);
				// If no input buffer frees up within 10 ms, the frame is dropped, but output is
				// still drained below.
				int index = encoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					ByteBuffer input = encoder.getInputBuffer(index);
					input.clear();
					// Clamped to the buffer's free space, so an oversized frame is cut short
					// instead of overflowing.
					int size = Math.min(yuv.length, input.remaining());
					input.put(yuv, 0, size);
					// Presentation time in microseconds since startWhen. For example, 1.5 s after
					// start gives 1500000.
					encoder.queueInputBuffer(index, 0, size, (System.nanoTime() - startWhen) / 1000, 0);
				}
				// A header error stops the loop after this frame.
				error = drainVideo(encoder, bufferInfo);
				if (error != null) {
					running = false;
				}
			}
		} catch (Exception e) {
			Log.e("streaming failed: " + e);
			error = "Streaming error: " + e.getMessage();
		} finally {
			// Cleared again on every exit path, so the audio thread also stops before it is
			// joined.
			running = false;
			if (audioThread != null) {
				try {
					audioThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				audioThread = null;
			}
			// Finalising comes after the join, so the audio thread has already made its last
			// write.
			release(encoder);
			if (prepared) {
				synchronized (writeLock) {
					ffmpeg.finalizeAVFormatContext();
				}
			}
			videoThread = null;
			// After a plain stop, error is null, and idle is reported without text.
			report(Constants.STREAMING_IDLE, error);
		}
	}

	static void release(MediaCodec encoder) {
		if (encoder != null) {
			try {
				// A failing stop is only logged, so release still runs.
				encoder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			encoder.release();
		}
	}

	/**
	 * Writes what the encoder has ready; the first output (SPS and PPS) writes the header. Returns
	 * an error text when the output refuses the header.
	 */
	String drainVideo(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo) {
		int index;
		// A zero timeout polls. The loop takes whatever output is ready and returns at
		// INFO_TRY_AGAIN_LATER.
		while ((index = encoder.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index < 0) {
				// The other negative codes, for format or buffer changes, carry no data.
				continue;
			}
			ByteBuffer data = encoder.getOutputBuffer(index);
			// The codec config output holds the SPS and PPS as Annex-B units. They are split apart
			// and written as the stream header.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				byte[] config = new byte[bufferInfo.size];
				data.position(bufferInfo.offset);
				data.get(config);
				encoder.releaseOutputBuffer(index, false);
				byte[][] spsPps = splitSpsPps(config);
				// A config buffer missing either unit writes no header. Later frames stay dropped
				// until a complete one arrives.
				if (spsPps == null) {
					continue;
				}
				boolean ok;
				synchronized (writeLock) {
					ok = ffmpeg.writeExtradataFromSPSAndPPS(spsPps[0], spsPps[0].length, spsPps[1], spsPps[1].length, true);
				}
				if (!ok) {
					return "Unable connect to stream. Please try again later!";
				}
				headerWritten = true;
				report(Constants.STREAMING_PUBLISHING, "Streaming");
				continue;
			}
			// Frames encoded before the header are dropped.
			if (bufferInfo.size > 0 && headerWritten) {
				data.position(bufferInfo.offset);
				data.limit(bufferInfo.offset + bufferInfo.size);
				int keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0;
				synchronized (writeLock) {
					ffmpeg.writeAVPacket(data, 1, bufferInfo.offset, bufferInfo.size, keyFrame,
							bufferInfo.presentationTimeUs);
				}
			}
			// Every output buffer goes back to the codec, including dropped ones.
			encoder.releaseOutputBuffer(index, false);
		}
		return null;
	}

	/**
	 * The SPS (NAL type 7) and PPS (type 8) of an Annex-B codec config buffer, without their
	 * start codes; null when one is missing.
	 */
	static byte[][] splitSpsPps(byte[] config) {
		byte[] sps = null, pps = null;
		// Index just after the last start code, or -1 before the first.
		int start = -1;
		// The loop runs one index past the end, so the last unit is closed when i equals the
		// length.
		for (int i = 0; i <= config.length; i++) {
			// Matches the 3-byte 00 00 01 code. A 4-byte 00 00 00 01 code is found one byte later,
			// at its 00 00 01 part.
			boolean startCode = i + 3 <= config.length && config[i] == 0 && config[i + 1] == 0 && config[i + 2] == 1;
			if (startCode || i == config.length) {
				if (start >= 0) {
					// For 00 00 00 01 67 AA 00 00 00 01 68 BB, the first code is at 1, so start is
					// 4. The next code is at 7, so end is 7, trimmed to 6, giving SPS 67 AA, since
					// 0x67 & 0x1f is 7. The end of input then closes PPS 68 BB.
					int end = i;
					// a 4-byte start code leaves its first zero behind the unit
					if (startCode && end > start && config[end - 1] == 0) end--;
					byte[] nal = new byte[end - start];
					System.arraycopy(config, start, nal, 0, nal.length);
					if (nal.length > 0 && (nal[0] & 0x1f) == 7) sps = nal;
					else if (nal.length > 0 && (nal[0] & 0x1f) == 8) pps = nal;
				}
				if (startCode) {
					start = i + 3;
					// Skips the rest of the start code. The loop's own increment lands on start.
					i += 2;
				}
			}
		}
		return sps == null || pps == null ? null : new byte[][] { sps, pps };
	}

	/**
	 * NV21 (Y, then interleaved V/U) to the encoder's planar I420 or semi-planar NV12 input.
	 */
	void convertNV21(byte[] nv21, byte[] out, int colorFormat) {
		int ySize = width * height;
		// A frame too short for full 4:2:0 data is copied unchanged.
		if (nv21.length < ySize * 3 / 2) {
			System.arraycopy(nv21, 0, out, 0, Math.min(nv21.length, out.length));
			return;
		}
		System.arraycopy(nv21, 0, out, 0, ySize);
		// Each chroma plane is a quarter of the luma size. 640x480 has 307200 Y bytes and 76800
		// each of U and V.
		int chroma = ySize / 4;
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			// I420 stores the U plane and then the V plane. NV21 chroma pairs are ordered V,U, so
			// U comes from the odd bytes and V from the even ones.
			for (int i = 0; i < chroma; i++) {
				out[ySize + i] = nv21[ySize + 2 * i + 1];
				out[ySize + chroma + i] = nv21[ySize + 2 * i];
			}
		} else {
			// NV12 keeps the interleaving but puts U first, so each V,U pair is swapped to U,V.
			for (int i = 0; i < chroma; i++) {
				out[ySize + 2 * i] = nv21[ySize + 2 * i + 1];
				out[ySize + 2 * i + 1] = nv21[ySize + 2 * i];
			}
		}
	}

	/**
	 * Microphone to AAC, written as stream 0 once the header is written.
	 */
	void runAudio() {
		AudioRecord record = null;
		MediaCodec encoder = null;
		try {
			int sampleRate = session.audio_sample_rate;
			int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, SAMPLES_PER_FRAME * 2 * 10));
			MediaFormat format = MediaFormat.createAudioFormat(MIME_AUDIO, sampleRate, 1);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, session.audio_bit_rate);
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
			encoder = MediaCodec.createEncoderByType(MIME_AUDIO);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			record.startRecording();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			while (running) {
				int index = encoder.dequeueInputBuffer(TIMEOUT_US);
				if (index >= 0) {
					ByteBuffer input = encoder.getInputBuffer(index);
					input.clear();
					// Reads up to 1024 samples directly into the codec's input buffer.
					int read = record.read(input, SAMPLES_PER_FRAME * 2);
					// Stamped at queue time, on the same clock and origin as the video.
					long ptsUs = (System.nanoTime() - startWhen) / 1000;
					// A negative read, which is an error code, queues an empty buffer, so the
					// input slot still goes back to the codec.
					encoder.queueInputBuffer(index, 0, Math.max(read, 0), ptsUs, 0);
				}
				int out;
				while ((out = encoder.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (out < 0) {
						continue;
					}
					// Config output, and anything before the video header, is skipped. Audio is
					// written as stream 0 with every packet marked as a key frame.
					if (bufferInfo.size > 0 && headerWritten
							&& (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						ByteBuffer data = encoder.getOutputBuffer(out);
						data.position(bufferInfo.offset);
						data.limit(bufferInfo.offset + bufferInfo.size);
						synchronized (writeLock) {
							ffmpeg.writeAVPacket(data, 0, bufferInfo.offset, bufferInfo.size, 1,
									bufferInfo.presentationTimeUs);
						}
					}
					encoder.releaseOutputBuffer(out, false);
				}
			}
		} catch (Exception e) {
			Log.e("audio capture failed: " + e);
		} finally {
			// Runs on every exit, including a failed setup where the encoder is still null. A stop
			// on a recorder that never started only logs.
			if (record != null) {
				try {
					record.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				record.release();
			}
			release(encoder);
		}
	}
}
