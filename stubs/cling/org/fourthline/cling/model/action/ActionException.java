// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.types.ErrorCode;

/** A failed action; it reaches the caller as a SOAP fault carrying the UPnP error code. */
public class ActionException extends Exception {

    private final int mErrorCode;

    public ActionException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public ActionException(ErrorCode errorCode) {
        this(errorCode.getCode(), errorCode.getDescription());
    }

    public ActionException(ErrorCode errorCode, String message) {
        this(errorCode.getCode(), errorCode.getDescription() + ". " + message);
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
