// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.controlpoint;

/** Finds devices on the network. This stand-in has no SSDP (the app runs without broadcast), so a search sends nothing. */
public class ControlPoint {

    public void search() {
    }
}
