// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model;

public interface Command<T> {
    void execute(ServiceManager<T> manager) throws Exception;
}
