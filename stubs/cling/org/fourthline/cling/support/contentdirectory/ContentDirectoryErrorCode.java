// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.contentdirectory;

/** ContentDirectory:1 error codes. */
public enum ContentDirectoryErrorCode {
    NO_SUCH_OBJECT(701, "The specified ObjectID is invalid"),
    CANNOT_PROCESS(720, "Cannot process the request");

    private final int mCode;
    private final String mDescription;

    ContentDirectoryErrorCode(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
