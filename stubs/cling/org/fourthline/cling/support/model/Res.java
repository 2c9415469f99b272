// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

/** A DIDL-Lite res element: the URL of one way to get the object, with its protocol info and details. */
public class Res {

    private final ProtocolInfo mProtocolInfo;
    private final Long mSize;
    private final String mValue;
    private String mDuration;

    public Res(ProtocolInfo protocolInfo, Long size, String value) {
        mProtocolInfo = protocolInfo;
        mSize = size;
        mValue = value;
    }

    public ProtocolInfo getProtocolInfo() {
        return mProtocolInfo;
    }

    public Long getSize() {
        return mSize;
    }

    public String getValue() {
        return mValue;
    }

    public String getDuration() {
        return mDuration;
    }

    /** H+:MM:SS[.F+], as UPnP writes durations. */
    public void setDuration(String duration) {
        mDuration = duration;
    }
}
