// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.transport;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.impl.LocalDeviceServlet;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;

/**
 * The stream server: Jetty on the configured port, serving the registry's devices under /upnp.
 * It can be disabled and enabled again; after each start it runs the listener given to it.
 */
public class Router {

    private final UpnpServiceConfiguration mConfiguration;
    private final Registry mRegistry;
    private final Runnable mStartListener;
    private boolean mEnabled;

    public Router(UpnpServiceConfiguration configuration, Registry registry, Runnable startListener) {
        mConfiguration = configuration;
        mRegistry = registry;
        mStartListener = startListener;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    public synchronized void enable() throws Exception {
        if (mEnabled) {
            return;
        }
        JettyServletContainer.INSTANCE.start(mConfiguration.getStreamListenPort());
        JettyServletContainer.INSTANCE.registerServlet("/upnp/*",
                new LocalDeviceServlet(mRegistry, mConfiguration.getSoapActionProcessor()));
        mEnabled = true;
        mStartListener.run();
    }

    public synchronized void disable() throws Exception {
        if (mEnabled) {
            mEnabled = false;
            JettyServletContainer.INSTANCE.stop();
        }
    }
}
