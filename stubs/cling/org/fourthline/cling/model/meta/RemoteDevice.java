// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/** A device found on the network, known by the URL of its description. */
public class RemoteDevice extends Device {

    private final URL mDescriptorURL;

    public RemoteDevice(URL descriptorURL, DeviceIdentity identity, UDADeviceType type, DeviceDetails details,
                        Icon[] icons) {
        super(identity, type, details, icons);
        mDescriptorURL = descriptorURL;
    }

    /** Resolves a URI of the description against the description's own URL. */
    public URL normalizeURI(URI relativeOrAbsoluteURI) {
        try {
            return new URL(mDescriptorURL, relativeOrAbsoluteURI.toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
