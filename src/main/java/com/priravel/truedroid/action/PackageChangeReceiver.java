/*
 * Turns each broadcast this receiver gets into a session event carrying a package name, and hands
 * it to the media server's current session control.
 */
package com.priravel.truedroid.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;

/**
 * Sends event 500 with the name of the package that was added or removed.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SessionEvent event = new SessionEvent();
        event.mEventType = 500;
        // Package broadcasts carry a data URI such as package:com.example.app, whose
        // scheme-specific part is the bare name com.example.app.
        event.mEventArgs = intent.getData().getSchemeSpecificPart();
        ISessionControl session = TrueDroidAppImpl.getInstance()
                .getMediaServer().getSesionControl();
        if (session != null) {
            session.sendSessionEvent(event);
        }
    }
}
