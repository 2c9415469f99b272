/*
 * Tracks call state for the remote session. Each call-state callback builds a PhoneState and, when
 * a number is given, attaches a Call carrying the contact name and avatar URL. It then publishes
 * the state in a static field under the class lock and may send it as event type 300. Events go
 * out only around incoming calls: on ringing, on any later non-idle state while a ring is tracked,
 * and on the idle that ends it.
 */
package com.priravel.truedroid.action;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.ContactQuickInfo;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.phone.Call;
import com.priravel.truedroid.phone.PhoneState;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;

public class MyPhoneStateListener extends PhoneStateListener {

    private static final String TAG = "MyPhoneStateListener";

    private TrueDroidAppImpl mApplication;

    /**
     * Latest state from any instance; written and read under the class lock so getPhoneState on
     * another thread sees a fully built object.
     */
    private static PhoneState sPhoneState;

    /**
     * True from a RINGING callback until the next IDLE; it decides whether OFFHOOK and IDLE
     * changes are reported.
     */
    private boolean mIsPhoneIncomingCalling = false;

    public MyPhoneStateListener(Context ctx) {
        mApplication = (TrueDroidAppImpl) ctx.getApplicationContext();
    }

    public static PhoneState getPhoneState() {
        synchronized (MyPhoneStateListener.class) {
            return sPhoneState;
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        Log.d(TAG, "onCallStateChanged: " + state + ", " + incomingNumber);
        PhoneState phoneState = new PhoneState();
        phoneState.mPhoneState = state;
        if (!TextUtils.isEmpty(incomingNumber)) {
            ContactQuickInfoLoader cqil = mApplication.getMediaServer().getContactQuickInfoLoader();
            ContactQuickInfo qci = cqil.lookupNumber(incomingNumber);
            Call pc = new Call();
            pc.mAddress = incomingNumber;
            // EMPTY marks a number with no matching contact, so the call then carries only its
            // address.
            if (qci != null && qci != ContactQuickInfo.EMPTY) {
                pc.mDisplayName = qci.mName;
                if (qci.mPhotoId > 0) {
                    pc.mAvatarUri = Uri.parse(mApplication.getMediaServer().getAvatarURL(null, qci.mPhotoId));
                }
            }
            phoneState.mPhoneCallInfo = pc;
        }

        synchronized (MyPhoneStateListener.class) {
            sPhoneState = phoneState;
        }
        boolean needSentEvent = false;
        // Example: ringing, offhook, idle sends three events and leaves the flag false; offhook
        // then idle with no ring before it sends none.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (mIsPhoneIncomingCalling) {
                mIsPhoneIncomingCalling = false;
                needSentEvent = true;
            }
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            mIsPhoneIncomingCalling = true;
            needSentEvent = true;
        } else {
            if (mIsPhoneIncomingCalling) {
                needSentEvent = true;
            }
        }
        if (needSentEvent) {
            final SessionEvent event = new SessionEvent();
            event.mEventType = 300;
            event.mEventArgs = phoneState;
            ISessionControl session = mApplication.getMediaServer().getSesionControl();
            session.sendSessionEvent(event);
        }
    }

}
