/*
 * Captures microphone audio on a dedicated thread and hands encoded packets to the shared
 * StreamingFfmpeg writer, using either a MediaCodec AAC encoder or StreamingFfmpeg's own MP3
 * encoder. startRecording chooses the path from config.audioCodecType and runs the prepare, setup
 * and thread-start steps in order. In the AAC path the thread alternates draining encoder output
 * under config.sync with feeding it fresh PCM. In the MP3 path it passes raw PCM to
 * StreamingFfmpeg. Both loops run until stopRecording sets audioEncoderStopped, and AAC packets
 * are written only once config.bWriteExtradata is true.
 */
package com.synerex.livemedia.streamingcamera;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One instance can be restarted, because startRecording clears the stop flag and rebuilds the
 * codec and recorder each time.
 */
public class AudioEncoder {
	public static final String TAG = "AudioEncoder";
    public AudioRecord audioRecord;
	StreamingConfig config;
    public MediaFormat mAudioFormat;
    public MediaCodec.BufferInfo mAudioBufferInfo;
    public MediaCodec mAudioEncoder;
    /**
     * The absolute time is System.nanoTime() taken after each read, and the relative time is
     * derived from it against config.startWhen.
     */
    long audioAbsolutePresentationTimeNs, audioRelativePresentationTimeUs;
    int audioInputLength;
    /**
     * Read by the audio thread's loop and set from outside by stopRecording, and on the MP3 path
     * also by stopMp3Encoder.
     */
    boolean audioEncoderStopped = false;
    public StreamingCameraActivity activity;
    int audioInputBufferIndex;
    int encoderStatus;
    StreamingFfmpeg ffmpeg;
    public static final boolean VERBOSE = false;
    public TrackInfo mAudioTrackInfo;
    int mp3BufferSize;
    byte []mp3Buffer;
    int outBitsSize;
    int outPacketSize;
    ByteBuffer mp3ByteBuffer;

	public AudioEncoder() {
		config = StreamingConfig.sharedInstant();
        ffmpeg = StreamingFfmpeg.sharedInstant();
	}
    class TrackInfo { int index = 0;  }
    /**
     * Microseconds passed to dequeueOutputBuffer, so a drain waits only briefly and returns when
     * no output is ready.
     */
    final int TIMEOUT_USEC = 100;
    int rawFileCount;
    boolean bWriteRaw = true;
    /**
     * Pulls every output buffer the codec has ready and returns on INFO_TRY_AGAIN_LATER or
     * end-of-stream, so each call costs at most one short wait when idle; callers hold config.sync
     * around it.
     */
    private void drainEncoder() {
        ByteBuffer[] encoderOutputBuffers = mAudioEncoder.getOutputBuffers();
        while (true) {
            encoderStatus = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_USEC);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available yet
                break; // out of while
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mAudioEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // ignored
            } else if (encoderStatus < 0) {
                // let's ignore it
                android.util.Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
                if (mAudioBufferInfo.size != 0) {
                    encodedData.position(mAudioBufferInfo.offset);
                    encodedData.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
                    // Becomes 1 when the codec marks the buffer as a key frame and 0 otherwise.
                    int keyFrame = (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0;
                    // Packets are dropped until VideoEncoderCore has written SPS/PPS and set
                    // bWriteExtradata, and also once the stop flag is set, so the final drain
                    // after end-of-stream writes nothing.
                    if (config.bWriteExtradata && !audioEncoderStopped) {
                        // The second argument is 0 here, where the video encoder passes 1.
                        ffmpeg.writeAVPacket(encodedData, 0, mAudioBufferInfo.offset, mAudioBufferInfo.size,
                        keyFrame, mAudioBufferInfo.presentationTimeUs);
                    }
                }
                // Released only after writeAVPacket has used encodedData, because the buffer goes
                // back to the codec.
                mAudioEncoder.releaseOutputBuffer(encoderStatus, false);
                // Releasing here nulls both fields, so the repeat calls at the end of the thread
                // find nothing left to free.
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    android.util.Log.d(TAG, "end of audio stream reached.");
                    stopAndReleaseAudioEncoder();
                    releaseAudioRecord();
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Must run before sendAudioToEncoder, which dequeues from mAudioEncoder. It configures mono
     * AAC-LC at the configured rate and bit rate.
     */
    private void prepareAudioEncoder(){
        mAudioBufferInfo = new MediaCodec.BufferInfo();
        mAudioTrackInfo = new TrackInfo();

        mAudioFormat = new MediaFormat();
        mAudioFormat.setString(MediaFormat.KEY_MIME, config.audioMimeType);
        mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.audioSampleRate);
        mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.audioBitRate);
        // Each sendAudioToEncoder read is samplePerFrame*2 bytes, which has to fit within this
        // input size.
        mAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        try {
            mAudioEncoder = MediaCodec.createEncoderByType(config.audioMimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAudioEncoder.configure(mAudioFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioEncoder.start();

    }

    private void releaseAudioRecord() {
        android.util.Log.d(TAG, "Release Audio Record");
        if (audioRecord != null) {
              audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Uses ten frames of samples as the buffer unless that is below the platform minimum. With
     * samplePerFrame 1024 and a minimum of 3584, it keeps 10240. With a minimum of 12000, it uses
     * (11+1)*1024*2 = 24576.
     */
    private void setupAudioRecord() {
        final int minBufferSize = AudioRecord.getMinBufferSize(config.audioSampleRate,
                config.channelConfig, config.audioFormat);

        int bufferSize = config.samplePerFrame * 10;
        if (bufferSize < minBufferSize)
            bufferSize = ((minBufferSize / config.samplePerFrame) + 1) * config.samplePerFrame * 2;

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                config.audioSampleRate, config.channelConfig,
                config.audioFormat, bufferSize);
    }

    /**
     * The read array, the direct buffer and the recorder all share the platform minimum size, so
     * each read fills at most one buffer.
     */
    private void setupMp3AudioRecord() {

        mp3BufferSize = AudioRecord.getMinBufferSize(config.audioSampleRate, config.channelConfig, config.audioFormat);
        mp3Buffer = new byte[mp3BufferSize];
        mp3ByteBuffer = ByteBuffer.allocateDirect(mp3BufferSize);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.audioSampleRate, config.channelConfig,
                config.audioFormat, mp3BufferSize);
        ffmpeg.initMp3Encoder(8*1024);
    }

	/**
	 * Does nothing if setupAudioRecord left no recorder.
	 */
	private void startAudioRecord() {
        if( audioRecord != null ) {
            // The loop alternates draining and feeding until the stop flag is set. It then queues
            // one final buffer marked end-of-stream, drains again and releases the encoder and recorder
            // before telling the activity that stopping is done.
            Thread audioThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    audioRecord.startRecording();
                    while( !audioEncoderStopped ) {
                        // Draining under config.sync keeps writeAVPacket calls from interleaving
                        // with other writers that take the same lock.
                        synchronized (config.sync) {
                            drainEncoder();
                        }
                        // Runs outside the lock because it blocks, both waiting for an input
                        // buffer and in the recorder read.
                        sendAudioToEncoder(false);
                    }
                    // The last read is queued with the end-of-stream flag, so the drain that
                    // follows can see BUFFER_FLAG_END_OF_STREAM.
                    sendAudioToEncoder(true);
                    audioRecord.stop();
                    synchronized (config.sync) {
                        drainEncoder();
                    }
                    // released here too when the end of stream has not come out of that drain
                    stopAndReleaseAudioEncoder();
                    releaseAudioRecord();
                    // Called only after the encoder and recorder are released.
                    activity.onStopDone();
                    android.util.Log.d(TAG, "Exit audio encode thread");
                }
            }, "Audio");
            audioThread.setPriority(Thread.MAX_PRIORITY);
            audioThread.start();
        }
	}
        /**
         * The loop reads PCM and writes it straight to StreamingFfmpeg. Cleanup happens on this
         * same thread after the loop exits.
         */
        private void startMp3AudioRecord() {
            if( audioRecord != null ) {
                Thread audioThread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        audioRecord.startRecording();
                        while( !audioEncoderStopped ) {
                            // A read that returns ERROR_BAD_VALUE is skipped, and the loop tries
                            // again.
                            int n = audioRecord.read(mp3Buffer, 0, mp3BufferSize);
                            if( n == AudioRecord.ERROR_BAD_VALUE) {
                                continue;
                            }
                            // Elapsed time since config.startWhen in milliseconds. For example,
                            // 2,500,000,000 ns elapsed gives 2500.
                            long presentationTime_ms = (System.nanoTime() - config.startWhen) / 1000000;
                            mp3ByteBuffer.clear();
                            // The whole array is copied, and flip then sets the limit to the full
                            // buffer size. The count n is passed separately.
                            mp3ByteBuffer.put(mp3Buffer);
                            mp3ByteBuffer.flip();
                            synchronized (config.sync) {
                                // The bytes are viewed as shorts, with n passed as the size and 1
                                // as the key-frame flag.
                                ffmpeg.writeAVPacket(mp3ByteBuffer.asShortBuffer(), 0,0, n, 1, presentationTime_ms);
                            }
                        }
                        stopMp3Encoder();
                    }
                }, "Audio Encoder Thread");
                audioThread.setPriority(Thread.MAX_PRIORITY);
                audioThread.start();
            }
        }

    /**
     * The null check makes the second call harmless, since drainEncoder and the thread's exit path
     * can both reach this.
     */
    private void stopAndReleaseAudioEncoder() {
        android.util.Log.d(TAG, "Stop and release Audio Encoder");
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }

    /**
     * Runs on the audio thread once its loop exits, so the recorder and the MP3 encoder are
     * stopped after its last read and write.
     */
    private void stopMp3Encoder() {
        audioEncoderStopped = true;
        if( audioRecord != null ) {
            audioRecord.stop();
        }
        // Nulled so that later checks on audioRecord skip the stopped recorder.
        audioRecord = null;
        ffmpeg.stopMp3Encoder();
    }

    /**
     * Blocks without a timeout for an input buffer and reads samplePerFrame*2 bytes straight into
     * it (2048 for 1024 samples). Any Throwable is logged and swallowed so the capture loop keeps
     * going.
     */
    public void sendAudioToEncoder(boolean endOfStream) {
        {
            try {
                ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
                audioInputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
                if (audioInputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[audioInputBufferIndex];
                    inputBuffer.clear();
                    audioInputLength = audioRecord.read(inputBuffer, (config.samplePerFrame * 2));
                    audioAbsolutePresentationTimeNs = System.nanoTime();
                    audioAbsolutePresentationTimeNs -= (audioInputLength / config.audioSampleRate / 1000000000);

                    if (audioInputLength == AudioRecord.ERROR_INVALID_OPERATION) {
                        android.util.Log.e(TAG, "Audio read error");
                    }
                    // The offset from config.startWhen is divided by 1000000. For example,
                    // 3,000,000,000 ns after start gives 3000.
                    audioRelativePresentationTimeUs = (audioAbsolutePresentationTimeNs - config.startWhen) / 1000000;
                    if (endOfStream) {
                        android.util.Log.i(TAG, "EOS received in sendAudioToEncoder");
                        mAudioEncoder.queueInputBuffer(audioInputBufferIndex, 0, audioInputLength,
                                audioRelativePresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        mAudioEncoder.queueInputBuffer(audioInputBufferIndex, 0, audioInputLength,
                                audioRelativePresentationTimeUs, 0);
                    }

                }
            } catch (Throwable t) {
                android.util.Log.e(TAG, "_offerAudioEncoder exception");
                t.printStackTrace();
            }
        }
    }
    /**
     * Type 1 takes the AAC path and type 0 the MP3 path. Any other value starts nothing.
     */
    public void startRecording() {
        audioEncoderStopped = false;
        if (config.audioCodecType == 1) { // AAC
            // The order matters: the encoder must exist before the thread begins feeding it, and
            // the recorder before startAudioRecord checks it.
            prepareAudioEncoder();
            setupAudioRecord();
            startAudioRecord();
        } else if (config.audioCodecType == 0){ // MP3
            setupMp3AudioRecord();
            startMp3AudioRecord();
        }

    }

    /**
     * Only the flag is set here. The audio thread notices it: for AAC it sends end-of-stream and
     * releases the encoder and recorder itself, for MP3 it stops them in stopMp3Encoder.
     */
    public void stopRecording() {
        audioEncoderStopped = true;
    }

}
