/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

/**
 * What a renderer is doing.
 */
public interface IRendererState {

	enum State {
		PLAY, PAUSE, STOP
	}

	State getState();
}
