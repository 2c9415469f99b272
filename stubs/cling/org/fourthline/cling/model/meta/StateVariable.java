// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

public class StateVariable {

    private final String mName;
    private final String mDatatype;
    private final boolean mSendEvents;

    public StateVariable(String name, String datatype, boolean sendEvents) {
        mName = name;
        mDatatype = datatype;
        mSendEvents = sendEvents;
    }

    public String getName() {
        return mName;
    }

    public String getDatatype() {
        return mDatatype;
    }

    public boolean isSendEvents() {
        return mSendEvents;
    }
}
