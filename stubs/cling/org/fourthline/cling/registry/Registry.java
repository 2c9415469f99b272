// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.DiscoveryOptions;
import org.fourthline.cling.model.meta.LocalDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The local devices the router serves, by UDN (without "uuid:"). */
public class Registry {

    private final Map<String, LocalDevice> mLocalDevices = new ConcurrentHashMap<String, LocalDevice>();

    public void addDevice(LocalDevice localDevice, DiscoveryOptions options) {
        mLocalDevices.put(localDevice.getIdentity().getUdn().getIdentifierString(), localDevice);
    }

    public LocalDevice getLocalDevice(String udn) {
        return mLocalDevices.get(udn);
    }
}
