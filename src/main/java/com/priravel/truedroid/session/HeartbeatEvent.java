/*
 * Heartbeat payload of a session event: an id and its time.
 */
package com.priravel.truedroid.session;

public class HeartbeatEvent {
    public long mHeartbeatId;
    public long mHeartbeatTime;
}
