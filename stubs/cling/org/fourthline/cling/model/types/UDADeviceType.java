// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

public class UDADeviceType {

    private final String mType;
    private final int mVersion;

    public UDADeviceType(String type) {
        this(type, 1);
    }

    public UDADeviceType(String type, int version) {
        mType = type;
        mVersion = version;
    }

    @Override
    public String toString() {
        return "urn:schemas-upnp-org:device:" + mType + ":" + mVersion;
    }
}
