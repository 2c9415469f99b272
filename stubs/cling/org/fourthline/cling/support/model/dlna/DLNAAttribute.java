// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model.dlna;

/** One DLNA.ORG_* field of a protocol info's additional info. */
public class DLNAAttribute {

    public enum Type {
        /** Its value is a DLNAProfiles (null for a code not listed there). */
        DLNA_ORG_PN("DLNA.ORG_PN");

        private final String mAttributeName;

        Type(String attributeName) {
            mAttributeName = attributeName;
        }

        public String getAttributeName() {
            return mAttributeName;
        }
    }

    private final Object mValue;

    public DLNAAttribute(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
