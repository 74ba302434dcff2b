/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

import java.util.Observable;

/**
 * A renderer's state as last reported; its observers are told of each report.
 */
public abstract class ARendererState extends Observable implements IRendererState {

	private State state = State.STOP;

	@Override
	public State getState() {
		return state;
	}

	void report(State state) {
		this.state = state;
		setChanged();
		notifyObservers();
	}

	@Override
	public String toString() {
		return "RendererState " + state;
	}
}
