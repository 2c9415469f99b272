/*
 * Session control: add or remove listeners for open, event and close callbacks, read both endpoint
 * addresses, send events, or close with a code and reason.
 */
package com.priravel.truedroid.session;

public interface ISessionControl {
    public void addSessionListener(ISessionListener listener);

    public void removeSessionListener(ISessionListener listener);

    /**
     * Null while no session is open.
     */
    public String getSessionPeerAddress();

    public String getSessionLocalAddress();

    public void closeSession(int code, String reason);

    public void sendSessionEvent(SessionEvent event);
}
