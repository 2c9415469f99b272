/*
 * Reacts to contact changes by emptying the contact lookup cache and then telling the client, with
 * event type 600 and an empty string argument, to refresh its contact list. Both onChange
 * overloads and run end in handleContactDataChangedEvent. The same work can therefore come from a
 * content notification or from posting the observer as a Runnable, where run passes no change flag
 * or URI.
 */
package com.priravel.truedroid.action;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;

public class ContactDataObserver extends ContentObserver implements Runnable {

    private static final String TAG = "ContactDataObserver";

    public ContactDataObserver(Handler handler) {
        super(handler);
    }

    /**
     * Returning true makes the observer also receive change notifications caused by this
     * observer's own process.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d(TAG, "onChange(" + selfChange + ", " + uri + ")");
        handleContactDataChangedEvent(selfChange, uri);
    }

    private void handleContactDataChangedEvent(boolean selfChange, Uri uri) {
        ContactQuickInfoLoader cqil = TrueDroidAppImpl.getInstance().getMediaServer().getContactQuickInfoLoader();
        // The cache is cleared before the event goes out, so any lookup the client triggers in
        // response does not hit the old cached entries.
        cqil.clearCache();
        // notify the client so it refreshes its contact list
        final SessionEvent event = new SessionEvent();
        event.mEventType = 600;
        event.mEventArgs = "";
        ISessionControl session = TrueDroidAppImpl.getInstance()
                .getMediaServer().getSesionControl();
        if (session != null) {
            session.sendSessionEvent(event);
        }
    }

    @Override
    public void run() {

        handleContactDataChangedEvent(false, null);
    }

}
