// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
