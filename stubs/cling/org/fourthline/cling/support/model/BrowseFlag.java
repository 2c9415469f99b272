// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

public enum BrowseFlag {
    METADATA("BrowseMetadata"),
    DIRECT_CHILDREN("BrowseDirectChildren");

    private final String mProtocolString;

    BrowseFlag(String protocolString) {
        mProtocolString = protocolString;
    }

    /** The flag written as on the wire, or null when it is none of them. */
    public static BrowseFlag valueOrNullOf(String s) {
        for (BrowseFlag flag : values()) {
            if (flag.mProtocolString.equals(s)) {
                return flag;
            }
        }
        return null;
    }
}
