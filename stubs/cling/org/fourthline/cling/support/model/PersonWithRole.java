// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

/** A person named in metadata (e.g. upnp:artist), with an optional role attribute. */
public class PersonWithRole {

    private final String mName;
    private final String mRole;

    public PersonWithRole(String name) {
        this(name, null);
    }

    public PersonWithRole(String name, String role) {
        mName = name;
        mRole = role;
    }

    public String getName() {
        return mName;
    }

    public String getRole() {
        return mRole;
    }

    @Override
    public String toString() {
        return mName;
    }
}
