/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

import java.util.Observable;

/**
 * The one media renderer on this machine. It holds the media it was given and plays, pauses and
 * stops it; each change is told to its observers.
 */
final class LocalRenderer extends Observable implements IUpnpDevice {

	static final LocalRenderer INSTANCE = new LocalRenderer();

	private String url;
	private IRendererState.State state = IRendererState.State.STOP;

	private LocalRenderer() {
	}

	@Override
	public String getDisplayString() {
		return getFriendlyName() + " (MediaRenderer on localhost)";
	}

	@Override
	public String getFriendlyName() {
		return "Local renderer";
	}

	@Override
	public String getExtendedInformation() {
		return " - MediaRenderer:1 on localhost";
	}

	synchronized String getUrl() {
		return url;
	}

	synchronized IRendererState.State getState() {
		return state;
	}

	void load(String url) {
		synchronized (this) {
			this.url = url;
		}
		change(IRendererState.State.STOP);
	}

	/** Plays only when it holds media. */
	void play() {
		if (getUrl() != null) {
			change(IRendererState.State.PLAY);
		}
	}

	/** Pauses only while playing. */
	void pause() {
		if (getState() == IRendererState.State.PLAY) {
			change(IRendererState.State.PAUSE);
		}
	}

	void stop() {
		change(IRendererState.State.STOP);
	}

	private void change(IRendererState.State state) {
		synchronized (this) {
			this.state = state;
			setChanged();
		}
		notifyObservers();
	}
}
