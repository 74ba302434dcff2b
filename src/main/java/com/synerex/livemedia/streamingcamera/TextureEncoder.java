/*
 * Moves video encoding onto its own looper thread. startRecording launches the thread and waits
 * until its handler exists; every later call from the GL thread posts a message, and those
 * messages run there in order. For each frame, the thread drains finished packets to the muxer
 * under config.sync, then draws the texture into the encoder's input surface and swaps it with a
 * session-relative time. Stopping queues a final drain and then a quit, after which the thread
 * resets its state and calls onStopDone.
 */
package com.synerex.livemedia.streamingcamera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * Video side of the camera broadcast. On its own thread it owns a VideoEncoderCore and an EGL
 * context shared with the preview renderer: each camera frame is drawn into the encoder's input
 * surface with the session-relative time, and the encoded packets are drained to the muxer. When
 * it stops, it drains the encoder to its end and tells the activity (onStopDone).
 */
public class TextureEncoder implements Runnable {
	private static final String TAG = "TextureEncoder";
	static final int MSG_START_RECORDING = 0;
	static final int MSG_STOP_RECORDING = 1;
	static final int MSG_FRAME_AVAILABLE = 2;
	static final int MSG_SET_TEXTURE_ID = 3;
	static final int MSG_UPDATE_SHARED_CONTEXT = 4;
	static final int MSG_QUIT = 5;
	/**
	 * EGL attribute that asks eglChooseConfig for a config whose surfaces a video encoder can
	 * consume.
	 */
	static final int EGL_RECORDABLE_ANDROID = 0x3142;

	public StreamingCameraActivity activity;
	StreamingConfig config;
	VideoEncoderCore videoEncoder;
	CameraSurfaceRenderer.FrameDrawer drawer;
	EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	EGLConfig eglConfig;
	EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	int textureId;

	/**
	 * Created on the encoder thread and read from the caller's thread. It is null until run
	 * creates it and again after run exits, and while it is null the posting methods do nothing.
	 */
	volatile EncoderHandler handler;
	/**
	 * Guards ready and running. startRecording waits on it until run has made the handler.
	 */
	final Object readyFence = new Object();
	boolean ready;
	boolean running;

	public TextureEncoder() {
	}

	/**
	 * Starts the encoder thread, which builds the encoder on the shared EGL context. Ignored while
	 * it is running already.
	 */
	public void startRecording(StreamingConfig config, EGLContext sharedContext) {
		synchronized (readyFence) {
			if (running) {
				Log.w(TAG, "Encoder thread already running");
				return;
			}
			running = true;
			new Thread(this, "TextureEncoder").start();
			while (!ready) {
				try {
					readyFence.wait();
				} catch (InterruptedException ie) {
					// keep waiting
				}
			}
		}
		// Set before MSG_START_RECORDING is posted, because handleStartRecording builds the
		// encoder from config.
		this.config = config;
		handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, sharedContext));
	}

	/**
	 * Ends the stream: the rest of the encoder's output is written and the thread ends.
	 */
	public void stopRecording() {
		EncoderHandler h = handler;
		if (h != null) {
			// STOP and QUIT go into the same queue in that order, so the final drain finishes
			// before the looper ends. A local copy is used because run sets handler to null when
			// it exits.
			h.sendMessage(h.obtainMessage(MSG_STOP_RECORDING));
			h.sendMessage(h.obtainMessage(MSG_QUIT));
		}
	}

	public boolean isRecording() {
		synchronized (readyFence) {
			return running;
		}
	}

	/**
	 * The renderer's EGL context was rebuilt; the encoder moves to the new one.
	 */
	public void updateSharedContext(EGLContext sharedContext) {
		EncoderHandler h = handler;
		if (h != null) {
			h.sendMessage(h.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
		}
	}

	public void setTextureId(int id) {
		EncoderHandler h = handler;
		if (h != null) {
			h.sendMessage(h.obtainMessage(MSG_SET_TEXTURE_ID, id, 0));
		}
	}

	/**
	 * A new camera frame is in the texture. Its time is taken from the SurfaceTexture.
	 */
	public void frameAvailable(SurfaceTexture st) {
		EncoderHandler h = handler;
		if (h == null) {
			return;
		}
		// A fresh array for each frame, because the message holds it until the encoder thread
		// handles it.
		float[] transform = new float[16];
		st.getTransformMatrix(transform);
		long timestamp = st.getTimestamp();
		if (timestamp == 0) {
			// no time from the camera: this frame is skipped
			return;
		}
		// A Message carries only int arguments, so the nanosecond time is split into high and low
		// 32 bits: 0x100000005 becomes arg1 1 and arg2 5.
		h.sendMessage(h.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform));
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (readyFence) {
			handler = new EncoderHandler(this);
			ready = true;
			readyFence.notify();
		}
		Looper.loop();
		synchronized (readyFence) {
			// Reset under the lock so that a later startRecording sees the thread as gone and
			// starts a new one.
			ready = running = false;
			handler = null;
		}
		Log.d(TAG, "Encoder thread exiting");
		if (activity != null) {
			activity.onStopDone();
		}
	}

	void handleStartRecording(EGLContext sharedContext) {
		try {
			videoEncoder = new VideoEncoderCore(config);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Cannot create video encoder", e);
			videoEncoder = null;
			if (activity != null) {
				activity.onError("Cannot create the video encoder");
			}
			// Without an encoder no EGL is set up, so frame messages are ignored until the thread
			// stops.
			return;
		}
		videoEncoder.activity = activity;
		setupEgl(sharedContext);
	}

	void handleFrameAvailable(float[] transform, long timestampNanos) {
		if (videoEncoder == null || eglSurface == EGL14.EGL_NO_SURFACE) {
			return;
		}
		synchronized (config.sync) {
			// Writes out the packets the encoder has finished so far, without waiting for end of
			// stream, before the next frame goes in.
			videoEncoder.drainEncoder(false);
		}
		drawer.draw(textureId, transform);
		// Times in the stream start at the session start, as the audio encoder's do.
		long pts = Math.max(0, timestampNanos - config.startWhen);
		// With startWhen 1000000000 and a frame at 1040000000, the time is 40000000 ns, or 40 ms.
		// Frames stamped before the start are clamped to 0.
		EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, pts);
		EGL14.eglSwapBuffers(eglDisplay, eglSurface);
	}

	void handleStopRecording() {
		if (videoEncoder != null) {
			synchronized (config.sync) {
				// true asks for the drain to run to the end of the stream before the encoder is
				// released.
				videoEncoder.drainEncoder(true);
			}
			videoEncoder.release();
			videoEncoder = null;
		}
		releaseEgl();
	}

	void handleUpdateSharedContext(EGLContext sharedContext) {
		if (videoEncoder == null) {
			return;
		}
		// The encoder and its input surface are kept; only the EGL context, surface and drawer are
		// rebuilt against the new shared context.
		releaseEgl();
		setupEgl(sharedContext);
	}

	void setupEgl(EGLContext sharedContext) {
		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		int[] attribList = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
			throw new RuntimeException("unable to find a recordable EGL config");
		}
		eglConfig = configs[0];
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, videoEncoder.getInputSurface(),
				surfaceAttribs, 0);
		EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		// Built after eglMakeCurrent because its constructor makes GL calls.
		drawer = new CameraSurfaceRenderer.FrameDrawer();
	}

	void releaseEgl() {
		// The drawer is deleted while its context is still current, and the context is unbound
		// before the surface and context are destroyed. The fields are reset so that a second call
		// does nothing.
		if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
			if (drawer != null) {
				drawer.release();
				drawer = null;
			}
			EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(eglDisplay);
		}
		eglDisplay = EGL14.EGL_NO_DISPLAY;
		eglContext = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;
	}

	/**
	 * Runs the encoder's messages on its thread.
	 */
	static class EncoderHandler extends Handler {
		final TextureEncoder encoder;

		EncoderHandler(TextureEncoder encoder) {
			this.encoder = encoder;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_RECORDING:
				encoder.handleStartRecording((EGLContext) msg.obj);
				break;
			case MSG_STOP_RECORDING:
				encoder.handleStopRecording();
				break;
			case MSG_FRAME_AVAILABLE:
				// Masking the low half stops sign extension; without it, an arg2 of -1 would set
				// all 64 bits.
				long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
				encoder.handleFrameAvailable((float[]) msg.obj, timestamp);
				break;
			case MSG_SET_TEXTURE_ID:
				encoder.textureId = msg.arg1;
				break;
			case MSG_UPDATE_SHARED_CONTEXT:
				encoder.handleUpdateSharedContext((EGLContext) msg.obj);
				break;
			case MSG_QUIT:
				Looper.myLooper().quit();
				break;
			default:
				throw new RuntimeException("Unhandled msg what=" + msg.what);
			}
		}
	}
}
