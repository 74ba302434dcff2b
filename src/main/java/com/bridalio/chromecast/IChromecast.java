/*
 * Holds only the view callback, which ChromecastManager calls on the main thread with a non-null
 * report once per tick.
 */
package com.bridalio.chromecast;

/**
 * Cast contracts: IChromecastView is a view that shows the cast state ChromecastManager reports.
 */
public interface IChromecast {

	public interface IChromecastView {
		public void update(ChromecastData obj);
	}
}
