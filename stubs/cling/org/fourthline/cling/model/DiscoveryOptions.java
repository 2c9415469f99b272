// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model;

/** How a local device is announced; this stand-in sends no SSDP, so there is nothing to set. */
public class DiscoveryOptions {

    public DiscoveryOptions(boolean advertised) {
    }
}
