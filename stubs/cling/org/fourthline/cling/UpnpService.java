// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

public interface UpnpService {
    UpnpServiceConfiguration getConfiguration();

    ControlPoint getControlPoint();

    Registry getRegistry();

    Router getRouter();

    void shutdown();
}
