// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

/** Creates the implementation once, on first use, and runs commands one at a time. */
public abstract class DefaultServiceManager<T> implements ServiceManager<T> {

    private final LocalService<T> mService;
    private T mImplementation;

    public DefaultServiceManager(LocalService<T> service) {
        mService = service;
    }

    public synchronized T getImplementation() {
        if (mImplementation == null) {
            try {
                mImplementation = createServiceInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not create the implementation of " + mService, e);
            }
        }
        return mImplementation;
    }

    public void execute(Command<T> cmd) throws Exception {
        synchronized (this) {
            cmd.execute(this);
        }
    }

    protected abstract T createServiceInstance() throws Exception;
}
