// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model;

/** A SOAP body that cannot be read or written. */
public class UnsupportedDataException extends Exception {
    public UnsupportedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
