/*
 * Holds two static singletons created when the class is initialised: a Factory, and the UPnP
 * service controller the factory creates from a null argument.
 */
package com.dlna.main;

import org.droidupnp.model.upnp.Factory;
import org.droidupnp.model.upnp.IFactory;
import org.droidupnp.model.upnp.IUpnpServiceController;

/**
 * The app's UPnP control point: the factory for renderer states and commands, and the controller
 * that knows the renderers and the selected one. Both exist from first use of the class.
 */
public class DLnA {
	public static IFactory factory = new Factory();
	public static IUpnpServiceController upnpServiceController = factory.createUpnpServiceController(null);
}
