// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

/** A DLNA capability list, written as one comma separated element. */
public class DLNACaps {

    private final String[] mCaps;

    public DLNACaps(String[] caps) {
        mCaps = caps;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String cap : mCaps) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(cap);
        }
        return sb.toString();
    }
}
