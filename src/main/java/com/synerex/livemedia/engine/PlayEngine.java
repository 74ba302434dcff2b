package com.synerex.livemedia.engine;

import android.os.Handler;
import android.view.SurfaceView;

import com.bridalio.Interface.IHardwareDecode;
import com.bridalio.Interface.IStreamingEngineCallback;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Global;
import com.bridalio.utils.ConnectionManager;
import com.bridalio.utils.Log;
import com.bridalio.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayEngine {

	/**
	 * Shared instance set by setEngine; resetMediaInfo does nothing while it is null.
	 */
	public static PlayEngine engine;
	/**
	 * Optional listener; updateInterfaceForStreamingEngine still records the state when this is
	 * null.
	 */
	public static IStreamingEngineCallback streamingEngineCallback;

	public static PlayEngine getEngine() {
		return engine;
	}

	public MainActivity delegate;
	/**
	 * Only three values are tested in this class: ENGINE_PLAYING enables hardware decoding,
	 * ENGINE_CONNECTING keeps the decryptUrl= loop running, and ENGINE_IDLE lets the stop timers
	 * do nothing.
	 */
	public int engineState = 0;
	/**
	 * lastError and errString are written by updateInterfaceForEngine just before the activity is
	 * told to read this object.
	 */
	public int lastError = 0;
	public String errString = null;

	public boolean bDrawPreviewFinish = true;
	public boolean bUpdateInterfaceFinish = true;

	final Object lockUpdate = new Object();
	final Object lockPreviewForUpdate = new Object();

	/**
	 * Written by updateInterfaceForPreviewEngine before the UI-thread update that reads it.
	 */
	public int statePreviewEngine = 0;
	public int statusPreviewChannel = 0;

	public boolean bVideo = true;

	Handler handler = null;

	public int duration = 0;
	public int bit_rate = 0;
	public String videoCodec = null;
	public String audioCodec = null;
	public int widthVideo = 0;
	public int heightVideo = 0;

	public IHardwareDecode hardware_decode;

	public static int previewingLayoutIndex = -1;
	public static Channel currentPreviewingChannel = null;

	private boolean bRecording;
	private boolean bRecordHLS;

	// Streaming format
	public static final int STREAMING_FORMAT_HLS = 0; // Http Live stream
	public static final int STREAMING_FORMAT_TS = 1;

	// Streaming engine state
	public static int streamingEngineState = 0;

	/**
	 * Leaves delegate and hardware_decode null; the hardware decode methods then do nothing
	 * because they check hardware_decode.
	 */
	public PlayEngine() {
	}

	public PlayEngine(MainActivity del) {
		this.delegate = del;
		hardware_decode = new HardwareDecode();
	}

	public static String convertUrl(String inUrl) {
		String rs = inUrl;
		if (inUrl.startsWith("rtsp")) {
			rs = "wm" + inUrl;
		} else if (inUrl.startsWith("mmst")) {
			rs = inUrl.replaceFirst("mmst", "mmsh");
		} else if (inUrl.startsWith("mms:")) {
			rs = inUrl.replaceFirst("mms", "mmst");
		}
		return rs;
	}

	/**
	 * Clears size and bit rate to 0 and sets both codec names to "..."; duration is not touched.
	 */
	public static void resetMediaInfo() {
		if (engine != null) {
			engine.widthVideo = 0;
			engine.heightVideo = 0;
			engine.bit_rate = 0;
			engine.audioCodec = "...";
			engine.videoCodec = "...";
		}
	}

	/**
	 * Replaces any earlier shared instance, then calls the native init with false.
	 */
	public static void setEngine(MainActivity del) {
		engine = new PlayEngine(del);
		engine.init(false);
	}

	/**
	 * Each new call replaces the previous listener.
	 */
	public static void setStreamingEngineCallback(IStreamingEngineCallback callback) {
		streamingEngineCallback = callback;
	}

	public static void updateInterfaceForStreamingEngine(int state, String message) {
		streamingEngineState = state;
		if (streamingEngineCallback != null)
			streamingEngineCallback.updateInterfaceForStreamingEngine(state, message);
	}

	/**
	 * Runs only while engineState is ENGINE_PLAYING, and it uses the activity's audio track as the
	 * output.
	 */
	public void decodeAudioUseHardware(Object inData, Object outData, int size, int outputSize, String codec) {
		if (engineState == Constants.ENGINE_PLAYING && hardware_decode != null) {
			hardware_decode.audioDecode(inData, outData, size, outputSize, delegate.getAudioTrack(), codec);
		}
	}

	/**
	 * Counts failed frames since the last RESULT_DONE; results that only wait do not reset it.
	 */
	public int count_hardwareDecode_error;

	/**
	 * Does nothing unless engineState is ENGINE_PLAYING. The decoder's result decides whether we
	 * keep going, fall back to software decoding or pause this thread.
	 */
	public void decodeVideoUseHardware(final Object inData, final Object outData, String codec, int width,
			int height) {
		if (engineState == Constants.ENGINE_PLAYING && hardware_decode != null) {
			final SurfaceView sfv = delegate.getSurfaceView();
			// RESULT_WAIT is the default so that, if no branch below matches, the thread takes the
			// 200 ms pause.
			int rs = HardwareDecode.RESULT_WAIT;
			try {
				rs = hardware_decode.videoDecode(inData, outData, codec, width, height, sfv);
			} catch (IllegalStateException e) {
				rs = HardwareDecode.RESULT_SOFTWARE;
				e.printStackTrace();
			} catch (Exception e) {
				// Any other exception counts as a failed frame (result 0).
				rs = HardwareDecode.RESULT_FAILED;
				e.printStackTrace();
			}

			if (rs == HardwareDecode.RESULT_DONE) {

				count_hardwareDecode_error = 0;
			} else if (rs == HardwareDecode.RESULT_FAILED) {
				count_hardwareDecode_error++;
				// too many failed frames: fall back to software decoding
				if (count_hardwareDecode_error >= 200) {
					Log.i("show switch software decode");
					count_hardwareDecode_error = 0;
					// Hardware decoding is stopped here on the decode thread, before the UI thread
					// switches to software and restarts the current channel.
					stopHardwareDecode();
					delegate.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							delegate.switchSoftwareDecoding(getCurrentUrl());
							delegate.playWithChannel(Channel.currentChannel);
						}
					});

				}

			} else if (rs == HardwareDecode.RESULT_SOFTWARE) {
				stopHardwareDecode();
				delegate.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						delegate.switchSoftwareDecoding(getCurrentUrl());
						delegate.playWithChannel(Channel.currentChannel);
					}
				});
			} else {
				// Any other result pauses this thread for 200 ms, such as the -1 of a surface that is
				// not there yet.
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resolves the link in two stages and returns the final URL, or null if Utils.decryptLink
	 * gives null.
	 */
	public String decryptLink(String link) {
		while (link != null && link.startsWith("live://")) {
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					delegate.updateSatusEngine("Decrypting link...");
				}
			});

			link = link.replaceFirst("live", "http");
			ArrayList<String> linkArr = null;
			Object result = ConnectionManager.connectToServer(link, 60, 60);
			if (result instanceof String) {
				try {
					JSONObject json = new JSONObject((String) result);
					String r = json.getString("Result");
					if (r.equals("Success")) {
						// success
						JSONArray links = json.getJSONArray("Links");

						int size = links.length();
						linkArr = new ArrayList<String>();
						for (int i = 0; i < size; i++) {
							linkArr.add(links.getString(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (linkArr != null && !linkArr.isEmpty()) {
				link = linkArr.get(0);
			}
		}

		// This condition holds whenever delegate is not null.
		if (delegate instanceof MainActivity && link != null) {
			boolean bNeedLoop = false;
			if (link != null && link.contains("decryptUrl=")) {
				delegate.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						delegate.updateSatusEngine("Decrypting link...");
					}
				});
				bNeedLoop = true;

			}
			// The loop depends on engineState: if the engine leaves ENGINE_CONNECTING, the link is
			// returned even though it still contains decryptUrl=.
			while (bNeedLoop && this.engineState == Constants.ENGINE_CONNECTING) {
				String rs = Utils.decryptLink(delegate, link);
				Log.i("Final decrypt url = " + rs);
				if (rs == null) {
					return null;
				}
				link = rs;
				bNeedLoop = link.contains("decryptUrl=");
			}
		}
		return link;
	}

	/**
	 * Always returns null.
	 */
	public String getYouTubeLink(String url) {
		return null;
	}

	/**
	 * Copies the activity's URL list into an Object array, the parameter type that playStreamURL
	 * takes, and returns null when the activity has no list.
	 */
	public Object[] getListUrlOfChannel(long channelID) {
		Object[] rs = null;
		ArrayList<String> list = delegate.getListUrlOfChannel(channelID);
		if (list == null) {
			return null;
		} else {
			int size = list.size();
			rs = new Object[size];
			for (int i = 0; i < size; i++) {
				rs[i] = list.get(i);
			}
			Log.i("size of array id = " + size);
		}

		return rs;
	}

	public void runConnectTimer() {
		// new Handler() binds to the Looper of the thread that first runs one of these timer
		// methods, and all three timers share it.
		if (handler == null) {
			handler = new Handler();
		}

		// The same Runnable is reused so that stopConnectionTimer can remove it by identity.
		if (connectRun == null) {
			connectRun = new Runnable() {

				@Override
				public void run() {
					connectTimeout();
				}
			};
		}

		// connectionTimeout is in seconds; a value of 15 posts connectTimeout after 15000 ms. Each
		// call adds another post, so two calls without a stop give two timeouts.
		handler.postDelayed(connectRun, Global.connectionTimeout * 1000);
	}

	public void stopConnectionTimer() {
		if (handler != null && connectRun != null) {
			handler.removeCallbacks(connectRun);
		}
	}

	Runnable connectRun = null;
	Runnable forceStop = null;
	Runnable killStop = null;

	/**
	 * First step of the stop chain. After 500 ms, if the engine is still not idle, it force-stops
	 * and schedules the kill step, which runs about 1.5 s after this call.
	 */
	public void runNormalStopTimer() {
		if (handler == null) {
			handler = new Handler();
		}

		if (forceStop == null) {
			forceStop = new Runnable() {

				@Override
				public void run() {
					if (engineState != Constants.ENGINE_IDLE) {
						forceStopEngine();
						runForceStopTimer();
					}
				}
			};
		}
		handler.postDelayed(forceStop, 500);
	}

	public void removeStopTimer() {
		if (handler != null && forceStop != null) {
			handler.removeCallbacks(forceStop);
		}
	}

	/**
	 * Second step of the stop chain: 1000 ms later it calls killStopEngine, unless engineState has
	 * become ENGINE_IDLE by then.
	 */
	public void runForceStopTimer() {
		Log.i("runKillStopTimer");
		if (handler == null) {
			handler = new Handler();
		}

		if (killStop == null) {
			killStop = new Runnable() {

				@Override
				public void run() {
					if (engineState != Constants.ENGINE_IDLE) {
						killStopEngine();
					}
				}
			};
		}
		handler.postDelayed(killStop, 1000);
	}

	public void removeKillThreadTimer() {
		if (handler != null && killStop != null) {
			handler.removeCallbacks(killStop);
		}
	}

	/**
	 * Exceptions from the decoder's stop are printed and not passed on, so the fallback paths
	 * above continue anyway.
	 */
	public void stopHardwareDecode() {
		if (hardware_decode != null) {
			try {
				hardware_decode.stopHardwareDecode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void initAudioFromEngine(int sampleRate, int channels, int bufSize) {
		Log.i("init Audio From JNI" + sampleRate + " " + channels + " " + bufSize);
		delegate.initAudioFromEngine(sampleRate, channels, bufSize);
	}

	/**
	 * The argument must be a byte array or null; null is dropped.
	 */
	void updateAudioWithData(Object data) {
		byte[] audio = (byte[]) data;

		if (audio != null) {
			delegate.updateAudioWithData(audio);
		}
	}

	/**
	 * The fields are set before the post because the UI thread reads them through PlayEngine.this.
	 * The calling thread then sleeps 500 ms, so updates in quick succession reach the activity at
	 * most about twice a second.
	 */
	public void updateInterfaceForEngine(int state, int err, boolean bVid, String errString) {
		engineState = state;
		lastError = err;
		this.errString = errString;
		this.bVideo = bVid;
		if (delegate instanceof MainActivity) {
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					delegate.updateInterfaceForEngine(PlayEngine.this);
				}
			});
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike updateInterfaceForEngine, this leaves lastError unchanged and does not sleep.
	 */
	public void updateInterfaceForRecordToHLSEngine(int state, String errString) {
		engineState = state;
		this.errString = errString;
		if (delegate instanceof MainActivity) {
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					delegate.updateInterfaceForRecordToHLSEngine(PlayEngine.this);
				}
			});
		}
	}

	public void updateInterfaceForPreviewEngine(int state) {
		Log.i("previewEngine in PlayEngine");
		statePreviewEngine = state;
		if (delegate instanceof MainActivity) {
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					delegate.updateInterfaceForPreviewEngine(PlayEngine.this);
				}
			});
		}
	}

	public void updateMediaInfo(Object data_obj, int width, int height, int bit_rate, String type) {
		delegate.onUpdateMediaInfoOfLocalChannel(data_obj, width, height, bit_rate, type);
	}

	public void updateDuration(String url, int duration) {
		delegate.onUpdateDurationOfLocalChannel(url, duration);
	}

	public void updateBufferStatus(int percent) {
		delegate.updateBufferStatus(percent, this);
	}

	public void updateEngineStatusBar(final String status) {
		if (delegate instanceof MainActivity) {
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					delegate.updateSatusEngine(status);
				}
			});
		}
	}

	public void stopDrawBitmapAndPlayAudio() {
		if (delegate instanceof MainActivity) {
			delegate.stopDrawBitmapAndPlayAudio();
		}
	}

	/**
	 * -1 is the not-paused marker set by resumeStream and setPausePostion.
	 */
	public boolean isPausing() {
		return pausePostion != -1;
	}

	/**
	 * Waits for the UI thread to finish drawing. bDrawPreviewFinish is cleared before the post,
	 * and the UI side sets it and notifies while holding the lock.
	 */
	public void updateStatusChannelForPreviewEngine(final int statusChannel, final long idChannel,
			final Object data, final int width, final int height) {
		statusPreviewChannel = statusChannel;
		bDrawPreviewFinish = false;
		if (delegate instanceof MainActivity) {
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					synchronized (lockPreviewForUpdate) {
						delegate.updateStatusChannelForPreviewEngine(statusChannel, idChannel, data, width,
								height);
						bDrawPreviewFinish = true;
						lockPreviewForUpdate.notify();
					}
				}
			});
		}

		// wait (at most 2s) until the UI thread has drawn the preview
		if (!bDrawPreviewFinish) {
			synchronized (lockPreviewForUpdate) {
				// Checking again while holding the lock means a notify that arrives before wait()
				// is not missed. When delegate is null nothing is posted, so the full 2000 ms
				// passes.
				if (!bDrawPreviewFinish) {
					try {
						lockPreviewForUpdate.wait(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// update bitmap buffer
	public void updateScreenWithData(Object data) {
		// Any other type than ByteBuffer throws ClassCastException.
		delegate.updateScreenWithData((ByteBuffer) data);
	}

	public void updateVideoInfomationFromEngine(int bit_rate, final int width, final int height,
			String videoCodec, String audioCodec) {
		Log.i("Video info: with=" + width + " height=" + height + "videoCodec=" + videoCodec);
		// Integer division turns the bit rate into units of 1024; for example 2048000 is stored as
		// 2000.
		this.bit_rate = bit_rate / 1024;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.widthVideo = width;
		this.heightVideo = height;
		delegate.updateVideoSizeFromEngine(width, height);
	}

	/**
	 * Every method marked native from here on is implemented outside Java, so only its signature
	 * is visible here.
	 */
	public static native void initGLView(int width, int height);

	public static native void nextGLFrame();

	public native void setScreenSize(int width, int height);

	public static native void setupViewPort(int left, int top, int width, int height);

	public static native void engine_init();

	public static native void engine_stop();

	public static native void encode_file(String rootURL_file, String outputURL);

	public static native void ffmpeg_write_data(byte buf[]);

	public static native void ffmpeg_streaming_start(String folderPath, int segmetDuration);

	public native void exitEngine();

	public native void killStopEngine();

	public native void normalStopEngine();

	public native void forceStopEngine();

	public native void playStreamURL(Object[] url, String hdValue, String ccxValue);

	public native void seekTo(float position);

	public native void disableVideo(boolean write);

	public native void setPauseEngine(boolean bPause);

	public native void setDecodingType(int decodingType);

	public native void setPreviewTimeOut(int timeout);

	public native void init(boolean bStream);

	public native boolean isSeekable();

	public native void connectTimeout();
	
	public native void recordToHttpLiveStream(Object options);
	
	public native void requestSyncWhenPassthrough();
	
	public native Object getVideoFrameFromURL(String videoHttpUrl, int X, int Y);

	public native void startPreview(long[] ids, int windowWidth, int windowHeight);

	public native void stopPreview();

	public native void getThumbAndDurationVideo(String url, int channelID, int edge);
	
	public native int getDuration(String videoHttpUrl);

	public static native void setAudioEncodeType(int type);

	public static native byte[] mp3_encode(short buf_in[]);

	public static native void mp3_stop();

	public static native void mp3_init();

	public static native void mp3_bufffer_size(int buffer_size);

	public native void startRecord(String options, String type);

	float pausePostion = -1;

	/**
	 * Stores the position only; it calls no native method.
	 */
	public void pauseStream(float postion) {
		Log.i("pause = " + postion);
		pausePostion = postion;
	}

	/**
	 * Seeks to the stored position, then marks the stream as not paused. If nothing was paused,
	 * this seeks to -1.
	 */
	public void resumeStream() {
		seekTo(pausePostion);
		pausePostion = -1;
	}

	public native float getCurrentDuration();

	public native float getCurrentTime();

	public native String getCurrentUrl();

	public boolean isbRecordHLS() {
		return bRecordHLS;
	}

	public void setbRecordHLS(boolean bRecordHLS) {
		this.bRecordHLS = bRecordHLS;
	}

	public boolean isbRecording() {
		return bRecording;
	}

	public void setbRecording(boolean bRecording) {
		this.bRecording = bRecording;
	}

	public String getRecordingFormat() {
		return Global.recordingFormat;
	}

	public native void setStreamingFormat(int format);

	void setVideoTimerFromEngine(int duration) {
		delegate.setVideoTimer(duration);
	};

	/**
	 * When -1 is passed, it seeks on the shared static engine rather than on this instance.
	 */
	public void setPausePostion(float pausePostion) {
		this.pausePostion = pausePostion;
		if (pausePostion == -1) {
			engine.seekTo(-1);
		}
	}

	/**
	 * Compares without regard to case, so ("A.M3U8", ".m3u8") gives true; a null argument gives
	 * false.
	 */
	public boolean stringEndWith(String url, String check) {
		if (url == null || check == null) {
			return false;
		}
		return url.toLowerCase().endsWith(check.toLowerCase());
	}

	/**
	 * Returns null when there is no activity.
	 */
	public Object getSurfaceSoftwareDecode() {
		if (delegate != null)
			return delegate.getSurfaceSWDecode();
		return null;
	}
}
