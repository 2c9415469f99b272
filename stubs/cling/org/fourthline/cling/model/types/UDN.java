// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.types;

/** A unique device name; toString gives the "uuid:" form of the description. */
public class UDN {

    private static final String PREFIX = "uuid:";

    private final String mIdentifier;

    public UDN(String identifier) {
        mIdentifier = identifier;
    }

    public static UDN valueOf(String udn) {
        return new UDN(udn.startsWith(PREFIX) ? udn.substring(PREFIX.length()) : udn);
    }

    public String getIdentifierString() {
        return mIdentifier;
    }

    @Override
    public String toString() {
        return PREFIX + mIdentifier;
    }
}
