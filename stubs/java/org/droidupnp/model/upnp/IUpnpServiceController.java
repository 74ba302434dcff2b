/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

import java.util.Collection;
import java.util.Observer;

/**
 * Knows the renderers and which one is selected; observers are told of each selection.
 */
public interface IUpnpServiceController {

	Collection<IUpnpDevice> getRenderers();

	IUpnpDevice getSelectedRenderer();

	void setSelectedRenderer(IUpnpDevice renderer);

	void addSelectedRendererObserver(Observer observer);

	void delSelectedRendererObserver(Observer observer);
}
