/*
 * Callbacks for a session opening with its remote peer, each event, and closing.
 */
package com.priravel.truedroid.session;

public interface ISessionListener {
    public void onSessionOpen(String remotePeer);

    public void onSessionEvent(SessionEvent event);

    public void onSessionClose(int code, String reason);
}
