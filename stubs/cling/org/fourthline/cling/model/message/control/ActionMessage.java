// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.message.control;

/** The SOAP envelope of an action request or response, as text. */
public abstract class ActionMessage {

    private String mBody;

    protected ActionMessage(String body) {
        mBody = body;
    }

    public String getBodyString() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public boolean isBodyNonEmptyString() {
        return mBody != null && mBody.length() > 0;
    }
}
