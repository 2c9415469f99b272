// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

/** A person named in metadata, e.g. upnp:artist. */
public class PersonWithRole {

    private final String mName;

    public PersonWithRole(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
