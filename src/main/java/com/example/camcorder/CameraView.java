/*
 * Ties the camera lifecycle to the surface lifecycle. startCamera opens and configures the camera,
 * and the preview starts once both the camera and the surface exist, whichever comes second.
 * Preview frames arrive in three reusable callback buffers; each is offered to the current
 * StreamingEngine and then returned to the camera. startCamera, startPreview, stopCamera and the
 * surface callbacks all synchronise on this view, because startCamera may run on a thread other
 * than the surface callbacks.
 */
package com.example.camcorder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bridalio.data.Constants;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.view.layout.BroadcastLayout;
import com.synerex.livemedia.streamingcamera.CameraUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview of the broadcast layout. It opens the camera chosen in the settings ("31":
 * 0 back, 1 front) at the chosen size ("34", "WxH"), shows its preview, focuses where it is
 * tapped, and while streaming hands each preview frame to the StreamingEngine.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.AutoFocusCallback {
	final BroadcastLayout layout;
	Camera camera;
	public Camera.Size previewSize;
	/**
	 * True between surfaceCreated and surfaceDestroyed. startPreview needs it set.
	 */
	boolean surfaceReady;
	/**
	 * Tracks whether the camera is previewing, so the preview is never started twice or stopped
	 * while it is not running.
	 */
	boolean previewing;
	/**
	 * The current engine, or null. onPreviewFrame copies it into a local, so a concurrent
	 * stopStreaming cannot null it out between the check and the call.
	 */
	StreamingEngine engine;

	public CameraView(Context context, BroadcastLayout layout) {
		super(context);
		this.layout = layout;
		getHolder().addCallback(this);
	}

	/**
	 * Opens the camera and starts its preview (once the surface exists). Returns the preview size,
	 * or an error text. May run off the UI thread.
	 */
	public synchronized Object startCamera() {
		// An open camera is reused, and its earlier preview size is returned.
		if (camera != null) {
			return previewSize;
		}
		int facing = (Integer) Tools.getSharedPreferences(getContext(), "31", Constants.CAMERA_BACK) == Constants.CAMERA_FRONT
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Takes the first camera with the wanted facing. The loop stops as soon as one is
			// open.
			for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					camera = Camera.open(i);
				}
			}
			// When no camera faces the wanted way, camera 0 is used instead.
			if (camera == null && Camera.getNumberOfCameras() > 0) {
				camera = Camera.open(0);
			}
		} catch (RuntimeException e) {
			Log.e("open camera: " + e);
			camera = null;
		}
		if (camera == null) {
			return "Unable to open camera";
		}
		try {
			Camera.Parameters parms = camera.getParameters();
			String size = (String) Tools.getSharedPreferences(getContext(), "34", null);
			// A saved size such as "1280x720" is split on the x and passed to CameraUtils to pick
			// a preview size. A missing value, or one without an x, keeps the camera default. A
			// non-numeric part throws and leads to the error return below.
			if (size != null && size.contains("x")) {
				String[] wh = size.split("x");
				CameraUtils.choosePreviewSize(parms, Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
			}
			// NV21 is the layout StreamingEngine.convertNV21 expects.
			parms.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parms);
			// Reading the size back records what the camera reports. That size sets the callback
			// buffer size and the encoder size.
			previewSize = camera.getParameters().getPreviewSize();
			// Does nothing yet if the surface is not ready. surfaceCreated starts the preview
			// later.
			startPreview();
		} catch (Exception e) {
			Log.e("camera setup: " + e);
			// Releasing the half-configured camera lets a later startCamera try again from
			// scratch.
			stopCamera();
			return "Unable to start camera preview";
		}
		return previewSize;
	}

	synchronized void startPreview() throws java.io.IOException {
		// All three conditions must hold, so whichever of startCamera and surfaceCreated runs
		// second is the one that gets through.
		if (camera == null || previewing || !surfaceReady) {
			return;
		}
		camera.setPreviewDisplay(getHolder());
		// NV21 uses 12 bits per pixel, so 640x480 needs 640*480*12/8 = 460800 bytes per buffer.
		int frameSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		// Three buffers let the camera fill one while the others are still being handled.
		for (int i = 0; i < 3; i++) {
			camera.addCallbackBuffer(new byte[frameSize]);
		}
		camera.setPreviewCallbackWithBuffer(this);
		camera.startPreview();
		previewing = true;
	}

	public synchronized void stopCamera() {
		// The engine is stopped first, so no streaming outlives the camera.
		stopStreaming();
		if (camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			if (previewing) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	/**
	 * The camera's preview sizes as "WxH", as the settings offer them.
	 */
	public ArrayList<String> getSupportPreviewSizeStr() {
		ArrayList<String> sizes = new ArrayList<String>();
		// Reads camera once into a local because this method is not synchronised. With no open
		// camera the list is empty.
		Camera c = camera;
		if (c != null) {
			for (Camera.Size size : c.getParameters().getSupportedPreviewSizes()) {
				sizes.add(size.width + "x" + size.height);
			}
		}
		return sizes;
	}

	/**
	 * Publishes the preview (and the microphone when hasAudio) through a new StreamingEngine.
	 */
	public void start_streaming(boolean hasAudio) {
		if (camera == null || previewSize == null) {
			return;
		}
		// Any running engine is stopped first, so at most one engine publishes at a time.
		stopStreaming();
		engine = new StreamingEngine(StreamingSession.getInstance(), previewSize.width, previewSize.height,
				new Runnable() {
					@Override
					public void run() {
						// Runs on the engine's background thread, not the UI thread.
						layout.handleErrorInEncodeProccess();
					}
				});
		engine.start(hasAudio);
	}

	public void stopStreaming() {
		if (engine != null) {
			engine.stop();
			engine = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		StreamingEngine e = engine;
		if (e != null) {
			// offerVideoFrame copies the bytes, so the buffer can go back to the camera straight
			// away.
			e.offerVideoFrame(data);
		}
		// With setPreviewCallbackWithBuffer, each buffer must be returned. Otherwise the camera
		// runs out of its three buffers and frames stop arriving.
		c.addCallbackBuffer(data);
	}

	/**
	 * A tap focuses the camera on that point, with the focus mark shown meanwhile.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, so the gesture's ACTION_UP reaches this view. Focusing happens
		// only on release.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		Camera c = camera;
		if (c == null || getWidth() == 0 || getHeight() == 0) {
			return true;
		}
		try {
			Camera.Parameters parms = c.getParameters();
			// A camera that supports no focus areas ignores taps.
			if (parms.getMaxNumFocusAreas() == 0) {
				return true;
			}
			// Maps view coordinates to the camera's -1000..1000 area space. A tap at x 270 in a
			// 1080-wide view gives 270*2000/1080 - 1000 = -500.
			int x = (int) (event.getX() * 2000 / getWidth()) - 1000;
			int y = (int) (event.getY() * 2000 / getHeight()) - 1000;
			// A 100x100 square around the point, clipped to the valid range at the edges.
			Rect area = new Rect(Math.max(-1000, x - 50), Math.max(-1000, y - 50), Math.min(1000, x + 50),
					Math.min(1000, y + 50));
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			areas.add(new Camera.Area(area, 1000));
			parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			parms.setFocusAreas(areas);
			c.setParameters(parms);
			// Adding getLeft and getTop converts the tap into the layout's coordinates, where the
			// focus mark is placed.
			layout.showAutoFocusImg((int) event.getX() + getLeft(), (int) event.getY() + getTop());
			c.autoFocus(this);
		} catch (RuntimeException e) {
			Log.e("focus: " + e);
		}
		return true;
	}

	@Override
	public void onAutoFocus(boolean success, Camera c) {
		// The mark is hidden whether focusing succeeded or not.
		layout.hideAutoFocusImg();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			surfaceReady = true;
			try {
				startPreview();
			} catch (Exception e) {
				Log.e("camera preview: " + e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this) {
			surfaceReady = false;
			// The camera stays open without a surface. The next surfaceCreated restarts the
			// preview.
			if (camera != null && previewing) {
				camera.stopPreview();
				previewing = false;
			}
		}
	}
}
