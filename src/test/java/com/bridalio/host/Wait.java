package com.bridalio.host;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Lets the app's worker threads, the engine and the backend stand-in answer: runs the main looper
 * until the condition holds, failing after the given seconds.
 */
public class Wait {
	public static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + seconds * 1000000000L;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
