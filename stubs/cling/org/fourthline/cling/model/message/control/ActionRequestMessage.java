// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.message.control;

public class ActionRequestMessage extends ActionMessage {
    public ActionRequestMessage(String body) {
        super(body);
    }
}
