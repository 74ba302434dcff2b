/*
 * One callback carries the new engine state together with a message string.
 */
package com.bridalio.Interface;

/**
 * State changes of the camera streaming engine (0 idle, 1 connecting, 2 streaming, 3 stopping).
 */
public interface IStreamingEngineCallback {
	public void updateInterfaceForStreamingEngine(int state, String message);
}
