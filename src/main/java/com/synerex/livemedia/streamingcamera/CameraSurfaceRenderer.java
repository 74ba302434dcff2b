/*
 * Runs on the GL thread. onSurfaceCreated builds a drawer and an external texture, wraps the
 * texture in a SurfaceTexture and sends it to the activity. Each onDrawFrame then latches the
 * newest camera image, drives the encoder and draws the image full screen. Recording is requested
 * through a flag, and onDrawFrame turns it into start, context-update and stop calls on
 * TextureEncoder, because those need this thread's context to be current. FrameDrawer is reused by
 * the encoder in its own context.
 */
package com.synerex.livemedia.streamingcamera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview on the GLSurfaceView. The camera writes into a SurfaceTexture made
 * here (handed to the activity with MSG_SET_SURFACE_TEXTURE); each frame is drawn on screen and,
 * while recording, handed to the TextureEncoder, which draws the same texture into the video
 * encoder from a shared EGL context. Runs on the GL thread.
 */
public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
	/**
	 * Encoder state: OFF means none, ON means running on this renderer's context, and RESUMED
	 * means running but still waiting for the context rebuilt with the surface.
	 */
	static final int RECORDING_OFF = 0;
	static final int RECORDING_ON = 1;
	static final int RECORDING_RESUMED = 2;

	StreamingCameraActivity.InterfaceHandler handler;
	TextureEncoder videoEncoder;
	StreamingConfig config;
	FrameDrawer drawer;
	int textureId = -1;
	SurfaceTexture surfaceTexture;
	final float[] stMatrix = new float[16];
	/**
	 * The wanted state. onDrawFrame compares it with recordingStatus on the next frame and starts
	 * or stops the encoder to match.
	 */
	boolean recordingEnabled;
	int recordingStatus = RECORDING_OFF;
	int previewWidth, previewHeight;

	public CameraSurfaceRenderer(StreamingCameraActivity.InterfaceHandler handler, TextureEncoder videoEncoder,
			StreamingConfig config) {
		this.handler = handler;
		this.videoEncoder = videoEncoder;
		this.config = config;
	}

	/**
	 * The size of the frames the camera delivers.
	 */
	public void setCameraPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	/**
	 * Only sets the flag; nothing changes until the next frame is drawn.
	 */
	public void changeRecordingState(boolean isRecording) {
		recordingEnabled = isRecording;
	}

	/**
	 * The GL view is about to pause: its EGL context goes, and the texture with it.
	 */
	public void notifyPausing() {
		// drawer.release makes a GL call, so this must run on the GL thread while the context is
		// still current.
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		if (drawer != null) {
			drawer.release();
			drawer = null;
		}
		textureId = -1;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
		// An encoder still running from an earlier surface gets the new context.
		recordingEnabled = videoEncoder.isRecording();
		// RESUMED lets the next frame pass the new context to the running encoder instead of
		// starting a second one.
		recordingStatus = recordingEnabled ? RECORDING_RESUMED : RECORDING_OFF;
		drawer = new FrameDrawer();
		textureId = drawer.createTexture();
		surfaceTexture = new SurfaceTexture(textureId);
		handler.sendMessage(handler.obtainMessage(StreamingCameraActivity.InterfaceHandler.MSG_SET_SURFACE_TEXTURE,
				surfaceTexture));
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// There is no texture before onSurfaceCreated or after notifyPausing, so nothing is drawn.
		if (surfaceTexture == null) {
			return;
		}
		// Latches the newest camera frame into the texture. It must come before the encoder
		// handoff and getTransformMatrix so that both see this frame.
		surfaceTexture.updateTexImage();
		if (recordingEnabled) {
			// Recording just switched on with status OFF starts the encoder and sets ON. Switched
			// off while ON or RESUMED, the encoder is stopped once and status returns to OFF.
			if (recordingStatus == RECORDING_OFF) {
				videoEncoder.startRecording(config, EGL14.eglGetCurrentContext());
				recordingStatus = RECORDING_ON;
			} else if (recordingStatus == RECORDING_RESUMED) {
				videoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
				recordingStatus = RECORDING_ON;
			}
		} else if (recordingStatus != RECORDING_OFF) {
			videoEncoder.stopRecording();
			recordingStatus = RECORDING_OFF;
		}
		if (recordingStatus == RECORDING_ON) {
			// The texture id is sent on every frame because a rebuilt surface gets a new texture.
			videoEncoder.setTextureId(textureId);
			videoEncoder.frameAvailable(surfaceTexture);
		}
		surfaceTexture.getTransformMatrix(stMatrix);
		drawer.draw(textureId, stMatrix);
	}

	/**
	 * Draws an external (camera) texture over the whole current surface with GLES 2.
	 */
	static class FrameDrawer {
		static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
				+ "attribute vec4 aPosition;\n"
				+ "attribute vec4 aTextureCoord;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "void main() {\n"
				+ "    gl_Position = aPosition;\n"
				+ "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
				+ "}\n";
		static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "void main() {\n"
				+ "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
				+ "}\n";
		/**
		 * Two floats per corner, in triangle-strip order over the whole clip space: bottom-left,
		 * bottom-right, top-left, top-right. The texture coordinates match them and are then
		 * transformed by uTexMatrix.
		 */
		static final float[] VERTICES = { -1, -1, 1, -1, -1, 1, 1, 1 };
		static final float[] TEX_COORDS = { 0, 0, 1, 0, 0, 1, 1, 1 };

		int program;
		int aPosition, aTextureCoord, uTexMatrix;
		final FloatBuffer vertices = floatBuffer(VERTICES);
		final FloatBuffer texCoords = floatBuffer(TEX_COORDS);

		FrameDrawer() {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(program);
			int[] status = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
			if (status[0] != GLES20.GL_TRUE) {
				String log = GLES20.glGetProgramInfoLog(program);
				GLES20.glDeleteProgram(program);
				throw new RuntimeException("Could not link program: " + log);
			}
			aPosition = GLES20.glGetAttribLocation(program, "aPosition");
			aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
			uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
		}

		static FloatBuffer floatBuffer(float[] values) {
			// A direct buffer in native byte order, 4 bytes per float, as glVertexAttribPointer
			// needs. Position 0 makes GL read from the start.
			FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			buffer.put(values).position(0);
			return buffer;
		}

		static int loadShader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				String log = GLES20.glGetShaderInfoLog(shader);
				GLES20.glDeleteShader(shader);
				throw new RuntimeException("Could not compile shader " + type + ": " + log);
			}
			return shader;
		}

		/**
		 * Camera frames are sampled through GL_TEXTURE_EXTERNAL_OES, which the shader's
		 * samplerExternalOES reads. External textures allow only clamp-to-edge wrapping.
		 */
		int createTexture() {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			return textures[0];
		}

		void draw(int textureId, float[] texMatrix) {
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glUseProgram(program);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
			GLES20.glEnableVertexAttribArray(aPosition);
			// Stride of 8 bytes: two 4-byte floats per vertex.
			GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, vertices);
			GLES20.glEnableVertexAttribArray(aTextureCoord);
			GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glDisableVertexAttribArray(aPosition);
			GLES20.glDisableVertexAttribArray(aTextureCoord);
			// Unbinding leaves no program or texture bound for other GL code on this context.
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glUseProgram(0);
		}

		void release() {
			GLES20.glDeleteProgram(program);
			program = -1;
		}
	}
}
