// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

/** The outputs of CreateObject: the new object's id and its DIDL-Lite text. */
public class CreateObjectResult {

    private final String mObjectID;
    private final String mResult;

    public CreateObjectResult(String objectID, String result) {
        mObjectID = objectID;
        mResult = result;
    }

    public String getObjectID() {
        return mObjectID;
    }

    public String getResult() {
        return mResult;
    }
}
