// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity {

    private final UDN mUdn;

    public DeviceIdentity(UDN udn) {
        mUdn = udn;
    }

    public UDN getUdn() {
        return mUdn;
    }
}
