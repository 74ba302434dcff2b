/* Stand-in for the Cast Companion Library (CCL): one cast device on this machine instead of Google Cast. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

/**
 * A command needs a connected cast device and none is.
 */
public class NoConnectionException extends Exception {

	public NoConnectionException() {
		super("No cast device is connected");
	}
}
