package com.synerex.livemedia.streamingcamera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * This class wraps up the core components used for surface-input video encoding.
 * <p>
 * Frames are fed to the input surface; encoded packets are forwarded to StreamingFfmpeg.
 */
public class VideoEncoderCore {
    private static final String TAG = "VideoEncoderCore";
    private static final boolean VERBOSE = false;

    private static String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;    // H.264 Advanced Video Coding
    private static int FRAME_RATE = 30; // 30fps
    private static int IFRAME_INTERVAL = 5;     // 5 seconds between I-frames
    StreamingConfig config;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec encoder;
    private Surface mInputSurface;
    int encoderStatus;
    StreamingFfmpeg ffmpeg;
    public StreamingCameraActivity activity;
    /**
     * Configures the encoder and prepares the input Surface.
     */
    public VideoEncoderCore(StreamingConfig config) throws IOException {
        ffmpeg = StreamingFfmpeg.sharedInstant();
        this.config = config;
        bufferInfo = new MediaCodec.BufferInfo();
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        MIME_TYPE = config.videoMimeType;
        FRAME_RATE = config.frameRate;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                config.videoWidth, config.videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input.
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = encoder.createInputSurface();
        encoder.start();
    }
    final int TIMEOUT_USEC = 100;
    int outPacketSize;
    int rawFileCount;
    boolean bWriteRaw = true;
    int outBitsSize;

    private byte[] toByteArray(ArrayList<Byte> list) {
        byte[] result = new byte[list.size()];
        for(int i = 0; i< list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * With endOfStream false, this returns at the first empty poll. With endOfStream true, it
     * signals end of input and keeps polling until the END_OF_STREAM buffer arrives.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            Log.d(TAG, "sending EOS to Video encoder");
            encoder.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet; keep spinning while awaiting EOS
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // ignored
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                // Codec config buffer: split it into SPS and PPS at the second start code
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    byte []configData = new byte[bufferInfo.size];

                    encodedData.get(configData, 0, bufferInfo.size);
                    ArrayList<Byte> sps = new ArrayList<Byte> ();
                    ArrayList<Byte> pps = new ArrayList<Byte> ();
                    int i, j;
                    int index_pps=-1;
                    String hex = "";
                    for (j = 0; j < bufferInfo.size; j++){
                        hex+=String.format("%2X",configData[j]);
                    }
                    Log.i(TAG, "Extradata: " + hex);
                    // The loop keeps the last match, so with more than two NAL units, everything
                    // before the final start code goes into SPS.
                    for (i = 4; i < bufferInfo.size; i++) {
                        if (i+4 <= bufferInfo.size && configData[i]==0 && configData[i+1]==0 && configData[i+2]==0 && configData[i+3]==1) {
                            index_pps = i;
                        }
                    }
                    // Without a second start code, nothing is written and bWriteExtradata stays
                    // false, so both audio and video packets keep being dropped.
                    if (index_pps != -1) {
                        for (i=4; i < bufferInfo.size; i++){
                            if (i<index_pps) {
                                sps.add(configData[i]);
                            } else if (i>=index_pps+4){
                                pps.add(configData[i]);
                            }
                        }
                        if (! ffmpeg.writeExtradataFromSPSAndPPS(toByteArray(sps), sps.size(), toByteArray(pps), pps.size(), true)){
                            activity.onError("Unable connect to stream. Please try again later!");
                        } else {
                            // Setting this flag is what lets both encoders start writing packets.
                            config.bWriteExtradata = true;
                            activity.onConnectDone();
                        }
                    }
                    // The size is zeroed so the config buffer is not also written as an ordinary
                    // packet below.
                    bufferInfo.size = 0;
                }

                // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
                if (bufferInfo.size != 0) {
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    int keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0;
                    // Packets drained during the end-of-stream pass are not written.
                    if (config.bWriteExtradata && !endOfStream) {
                        ffmpeg.writeAVPacket(encodedData, 1, bufferInfo.offset, bufferInfo.size,
                                keyFrame, bufferInfo.presentationTimeUs);
                    }
                }
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "end of Video stream reached");
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Releases encoder resources.
     */
    public void release() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

  }
