package com.android.internal.telephony;

/**
 * The app's own declaration of the hidden telephony calls it makes; the platform object comes
 * from TelephonyManager.getITelephony through reflection.
 */
public interface ITelephony {

    boolean endCall();

    void silenceRinger();

    void answerRingingCall();

    void cancelMissedCallsNotification();
}
