/*
 * Hosts an OpenGL ES 2 surface that PlayEngine renders into continuously. On the GL thread,
 * onSurfaceChanged records the surface size and initialises the engine's GL view, and each frame
 * asks the engine to draw. The viewport is recomputed there, and again whenever adjustScreenSize
 * changes the zoom type. It is derived from the surface size and the engine's current video size.
 */
package com.bridalio.view.screen;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.bridalio.Interface.IScreenView;
import com.bridalio.data.Constants;
import com.synerex.livemedia.engine.PlayEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL video surface: the engine draws each frame itself (PlayEngine's GL natives) into the
 * viewport that the zoom type gives. It takes the size of the view it is laid out in.
 */
public class GLScreenView extends GLSurfaceView implements IScreenView.ScreenView, GLSurfaceView.Renderer {
	int surfaceWidth, surfaceHeight;
	int zoomType;

	public GLScreenView(Context context, int width, int height) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Continuous mode calls onDrawFrame over and over, so new video frames appear without
		// requestRender.
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		PlayEngine.initGLView(width, height);
		setupViewPort();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		PlayEngine.nextGLFrame();
	}

	/**
	 * 0 stretches the picture over the view, 1 fills it keeping the aspect ratio (cropping the
	 * overflow), 2 fits the whole picture in it.
	 */
	@Override
	public void adjustScreenSize(int zoomType) {
		this.zoomType = zoomType;
		// queueEvent runs the viewport change on the GL thread, which owns the context the engine
		// draws with.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				setupViewPort();
			}
		});
	}

	/**
	 * Runs on the GL thread.
	 */
	void setupViewPort() {
		int w = surfaceWidth, h = surfaceHeight;
		// onSurfaceChanged sets the viewport once the surface has its size
		if (w == 0 || h == 0) {
			return;
		}
		PlayEngine engine = PlayEngine.getEngine();
		int videoWidth = engine == null ? 0 : engine.widthVideo;
		int videoHeight = engine == null ? 0 : engine.heightVideo;
		// Without a known video size the picture can only be stretched, so the whole surface is
		// used.
		if (zoomType == Constants.ZOOM_FULL_SCREEN || videoWidth <= 0 || videoHeight <= 0) {
			PlayEngine.setupViewPort(0, 0, w, h);
			return;
		}
		float scaleWidth = (float) w / videoWidth;
		float scaleHeight = (float) h / videoHeight;
		// ZOOM_CROP takes the larger scale and any other type takes the smaller. For a 1920x1080
		// surface and 640x480 video the scales are 3.0 and 2.25. Crop gives 1920x1440 at y -180,
		// and fit gives 1440x1080 at x 240.
		float scale = zoomType == Constants.ZOOM_CROP ? Math.max(scaleWidth, scaleHeight) : Math.min(scaleWidth, scaleHeight);
		int viewWidth = (int) (videoWidth * scale);
		int viewHeight = (int) (videoHeight * scale);
		PlayEngine.setupViewPort((w - viewWidth) / 2, (h - viewHeight) / 2, viewWidth, viewHeight);
	}
}
