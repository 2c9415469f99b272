// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

public class UDAServiceType {

    private final String mType;

    public UDAServiceType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return "urn:schemas-upnp-org:service:" + mType + ":1";
    }
}
