/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

import android.content.Context;

/**
 * Makes the controller, and the state and commands of its selected renderer.
 */
public interface IFactory {

	IUpnpServiceController createUpnpServiceController(Context context);

	ARendererState createRendererState();

	/**
	 * Commands for the selected renderer that report to the given state; null when no renderer
	 * is selected.
	 */
	IRendererCommand createRendererCommand(IRendererState state);
}
