// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

public class UDADeviceType {

    private final String mType;

    public UDADeviceType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return "urn:schemas-upnp-org:device:" + mType + ":1";
    }
}
