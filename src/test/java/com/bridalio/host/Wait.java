/*
 * Polls a condition between runs of the Robolectric main looper, so callbacks that other threads
 * post get executed on the test thread. forConfig and forIdleEngine wrap it for two states the
 * tests often need.
 */
package com.bridalio.host;

import com.bridalio.data.Constants;
import com.bridalio.data.ServerConfig;
import com.synerex.livemedia.engine.PlayEngine;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Lets the app's worker threads, the engine and the backend stand-in answer: runs the main looper
 * until the condition holds, failing after the given seconds.
 */
public class Wait {
	public static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
		// The long multiplier keeps the product from overflowing int: 20 seconds is 20,000,000,000
		// nanoseconds.
		long end = System.nanoTime() + seconds * 1000000000L;
		while (true) {
			ShadowLooper.idleMainLooper();
			// The condition is checked before the deadline, so a condition met in the last pass
			// still succeeds.
			if (condition.call())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what);
			// The short sleep gives worker threads time to post their results.
			Thread.sleep(20);
		}
	}

	/**
	 * Until the config the app asked for has come from the backend stand-in.
	 */
	public static void forConfig() throws Exception {
		until("the server config", 20, new Callable<Boolean>() {
			public Boolean call() {
				return ServerConfig.edgeServer != null && ServerConfig.edgeServer.startsWith("http://127.0.0.1");
			}
		});
	}

	/**
	 * Until the play engine has stopped.
	 */
	public static void forIdleEngine() throws Exception {
		until("the engine to stop", 20, new Callable<Boolean>() {
			public Boolean call() {
				return PlayEngine.getEngine().engineState == Constants.ENGINE_IDLE;
			}
		});
	}
}
