// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the router at once. onRouterEnabled runs after every start of the router, the first one
 * during this constructor, so subclasses use it to register their own servlets.
 */
public class UpnpServiceImpl implements UpnpService {

    private static final Logger log = Logger.getLogger(UpnpServiceImpl.class.getName());

    private final UpnpServiceConfiguration mConfiguration;
    private final Registry mRegistry = new Registry();
    private final ControlPoint mControlPoint = new ControlPoint();
    private final Router mRouter;

    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        mConfiguration = configuration;
        mRouter = new Router(configuration, mRegistry, new Runnable() {
            public void run() {
                onRouterEnabled();
            }
        });
        try {
            mRouter.enable();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Router could not start; it stays disabled", e);
        }
    }

    protected void onRouterEnabled() {
    }

    public UpnpServiceConfiguration getConfiguration() {
        return mConfiguration;
    }

    public ControlPoint getControlPoint() {
        return mControlPoint;
    }

    public Registry getRegistry() {
        return mRegistry;
    }

    public Router getRouter() {
        return mRouter;
    }

    public void shutdown() {
        try {
            mRouter.disable();
        } catch (Exception e) {
            log.log(Level.WARNING, "Router did not stop cleanly", e);
        }
    }
}
