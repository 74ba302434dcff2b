/*
 * Wraps a UPnP device for display in a list, with equality and hashing taken from the device and
 * text built from its friendly name plus, optionally, its extended information.
 */
package com.bridalio.dlna;

import org.droidupnp.model.upnp.IUpnpDevice;

public class DeviceDisplay {
    private final IUpnpDevice device;
    private final boolean extendedInformation;

    public DeviceDisplay(IUpnpDevice device) {
        this(device, false);
    }

    /**
     * The flag decides whether toString appends the device's extended information.
     */
    public DeviceDisplay(IUpnpDevice device, boolean extendedInformation) {
        this.device = device;
        this.extendedInformation = extendedInformation;
    }

    /**
     * Equality follows the wrapped device only, so two wrappers of the same device match even when
     * only one shows extended information.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DeviceDisplay that = (DeviceDisplay) o;
        return device.equals(that.device);
    }

    /**
     * @return the device
     */
    public IUpnpDevice getDevice() {
        return device;
    }

    @Override
    public int hashCode() {
        return device == null ? 0 : device.hashCode();
    }

    @Override
    public String toString() {
        // With no device the text is empty. Otherwise it is the friendly name, with the extended
        // information appended directly after it when the flag is set.
        String detailInformation = (device == null) ? "" : getDevice().getFriendlyName();
        if (device != null && extendedInformation)
            detailInformation += getDevice().getExtendedInformation();
        return detailInformation;
    }
}
