package com.bridalio.host;

import android.os.Build;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host part of the tests and the start: before the Application is created it sets what a
 * supported device reports (Build.CPU_ABI, read by Device.init) and starts the backend stand-in, so
 * the Application's first requests reach it as a device's reach its servers.
 */
public class HostDevice implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		try {
			HostBackend.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
