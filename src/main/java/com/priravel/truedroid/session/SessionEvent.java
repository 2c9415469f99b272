package com.priravel.truedroid.session;

/**
 * One event of the session stream; mEventArgs holds the payload TrueDroidParser expects for
 * mEventType (HeartbeatEvent, SMSMessage, PhoneState, DeviceInformation, a package name).
 */
public class SessionEvent {
    public int mEventType;
    public Object mEventArgs;
}
