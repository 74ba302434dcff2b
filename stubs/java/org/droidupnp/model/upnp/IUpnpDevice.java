/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

/**
 * A UPnP device, as a list shows it.
 */
public interface IUpnpDevice {

	String getDisplayString();

	String getFriendlyName();

	String getExtendedInformation();
}
