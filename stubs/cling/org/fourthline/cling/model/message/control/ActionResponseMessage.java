// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.message.control;

public class ActionResponseMessage extends ActionMessage {
    public ActionResponseMessage(String body) {
        super(body);
    }
}
