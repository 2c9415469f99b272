// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

public abstract class Device {

    private final DeviceIdentity mIdentity;
    private final UDADeviceType mType;
    private final DeviceDetails mDetails;
    private final Icon[] mIcons;

    protected Device(DeviceIdentity identity, UDADeviceType type, DeviceDetails details, Icon[] icons) {
        mIdentity = identity;
        mType = type;
        mDetails = details;
        mIcons = icons;
    }

    public DeviceIdentity getIdentity() {
        return mIdentity;
    }

    public UDADeviceType getType() {
        return mType;
    }

    public DeviceDetails getDetails() {
        return mDetails;
    }

    public Icon[] getIcons() {
        return mIcons;
    }
}
