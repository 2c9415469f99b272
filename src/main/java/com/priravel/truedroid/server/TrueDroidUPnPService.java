package com.priravel.truedroid.server;

import com.priravel.truedroid.app.TrueDroidAppImpl;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.ErrorCode;

/**
 * Base of the X_SM services. mApplication is set before any subclass field initializer runs.
 */
public class TrueDroidUPnPService {
    protected final TrueDroidAppImpl mApplication = TrueDroidAppImpl.getInstance();

    protected void checkClientAccess(RemoteClientInfo info) throws NoSuchSessionException {
        checkSessionPeer(info);
    }

    /**
     * The one access rule, also installed for the content directory: only the peer of the open
     * session may call.
     */
    public static void checkSessionPeer(RemoteClientInfo info) throws NoSuchSessionException {
        String peer = TrueDroidAppImpl.getInstance().getMediaServer().getSesionControl().getSessionPeerAddress();
        if (peer == null || !peer.equals(info.getRemoteAddress().getHostAddress())) {
            throw new NoSuchSessionException();
        }
    }

    /** A caught failure as the caller gets it: an ActionException as it is, any other as ACTION_FAILED. */
    protected static ActionException actionFailure(Throwable t) {
        return t instanceof ActionException ? (ActionException) t : new ActionException(ErrorCode.ACTION_FAILED, t.toString());
    }
}
