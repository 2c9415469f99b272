// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.model.action.ActionException;

public class ContentDirectoryException extends ActionException {

    public ContentDirectoryException(ContentDirectoryErrorCode errorCode, String message) {
        super(errorCode.getCode(), errorCode.getDescription() + ". " + message);
    }
}
