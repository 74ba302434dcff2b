/*
 * Robolectric calls onSetupApplicationState during each test environment setup, before the
 * Application exists, so the device value, the native graphics warm-up and the backend start all
 * precede the app's own code.
 */
package com.bridalio.host;

import android.graphics.Bitmap;
import android.os.Build;

import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * The host part of the tests and the start: before the Application is created it sets what a
 * supported device reports (Build.CPU_ABI, read by Device.init) and starts the backend stand-in, so
 * the Application's first requests reach it as a device's reach its servers.
 */
public class HostDevice implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		// Build.CPU_ABI is a static final field, so it is written through reflection rather than
		// assigned.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		// A device's runtime looks up the classes its graphics natives use (java.nio's buffers, the
		// file descriptor) once as the process starts. Robolectric's native runtime does it on first
		// use, and two threads that first decode or fill a bitmap at once abort the JVM ("Class not
		// found: java/nio/FloatBuffer"), so one bitmap fill does it here first, on this thread, with
		// the native runtime loaded as Robolectric would load it next.
		DefaultNativeRuntimeLoader.injectAndLoad();
		// A one-pixel fill from a four-byte buffer is the smallest bitmap operation that reaches
		// the graphics natives.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsFromBuffer(ByteBuffer.allocate(4));
		// The interface method cannot throw checked exceptions, so a failed start is rethrown
		// unchecked and aborts the setup.
		try {
			HostBackend.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
