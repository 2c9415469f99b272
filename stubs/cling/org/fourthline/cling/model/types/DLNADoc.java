// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

/** One dlna:X_DLNADOC entry, e.g. "DMS-1.50". */
public class DLNADoc {

    private final String mValue;

    private DLNADoc(String value) {
        mValue = value;
    }

    public static DLNADoc valueOf(String value) {
        return new DLNADoc(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
