/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

/**
 * Commands to the selected renderer. While resumed, every change of the renderer is reported to
 * the state the command was made with.
 */
public interface IRendererCommand {

	/** Starts reporting the renderer's changes to the state. */
	void resume();

	/** Stops reporting. */
	void pause();

	/** Reports the renderer's whole state now. */
	void updateFull();

	/** Plays the media at the URL from its start. */
	void launchItem(String url);

	void commandPlay();

	void commandPause();

	void commandStop();
}
