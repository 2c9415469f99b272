// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model;

public interface ServiceManager<T> {
    T getImplementation();

    void execute(Command<T> cmd) throws Exception;
}
