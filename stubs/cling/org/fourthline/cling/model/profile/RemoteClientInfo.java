// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.profile;

import java.net.InetAddress;

/** The caller of an action: its address and the local address its request came in on. */
public class RemoteClientInfo {

    private final InetAddress mRemoteAddress;
    private final InetAddress mLocalAddress;

    public RemoteClientInfo(InetAddress remoteAddress, InetAddress localAddress) {
        mRemoteAddress = remoteAddress;
        mLocalAddress = localAddress;
    }

    public InetAddress getRemoteAddress() {
        return mRemoteAddress;
    }

    public InetAddress getLocalAddress() {
        return mLocalAddress;
    }
}
