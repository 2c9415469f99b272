// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

/** A UPnP protocol info: protocol:network:contentFormat:additionalInfo, e.g. http-get:*:audio/mpeg:*. */
public class ProtocolInfo {

    private final String mProtocol;
    private final String mNetwork;
    private final String mContentFormat;
    private final String mAdditionalInfo;

    public ProtocolInfo(String s) {
        String[] parts = s.trim().split(":", 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not a protocol info: " + s);
        }
        mProtocol = parts[0];
        mNetwork = parts[1];
        mContentFormat = parts[2];
        mAdditionalInfo = parts[3];
    }

    public ProtocolInfo(String protocol, String network, String contentFormat, String additionalInfo) {
        mProtocol = protocol;
        mNetwork = network;
        mContentFormat = contentFormat;
        mAdditionalInfo = additionalInfo;
    }

    public String getContentFormat() {
        return mContentFormat;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    @Override
    public String toString() {
        return mProtocol + ":" + mNetwork + ":" + mContentFormat + ":" + mAdditionalInfo;
    }
}
