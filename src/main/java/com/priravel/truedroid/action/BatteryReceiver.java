/*
 * Turns battery-changed broadcasts into session events. onReceive reads the level and charging
 * status from the intent and keeps them in the static fields. handleBatteryStateChangedSent then
 * wraps them in a DeviceInformation and sends it as event type 400 through the media server's
 * session control.
 */
package com.priravel.truedroid.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.model.DeviceInformation;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;

public class BatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryReceiver";
    /**
     * Raw EXTRA_LEVEL value, 0 when the extra is absent; it is not divided by EXTRA_SCALE, so it
     * reads as a percentage only when the scale is 100.
     */
    public static int mBatteryLevel ;
    public static boolean mIsCharging = false;
    public BatteryReceiver(Context context) {
        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            Log.d(TAG, "BatteryLevel: " + mBatteryLevel);
            // A missing status defaults to unknown, which is not the charging status. Only
            // BATTERY_STATUS_CHARGING counts, so a full battery still on the charger reads as not
            // charging.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                mIsCharging = true;
            }else {
                mIsCharging = false;
            }
            // Sent on every battery-changed broadcast, even when neither level nor charging state
            // differs from the last one.
            handleBatteryStateChangedSent(mIsCharging, mBatteryLevel);
        }
    }

    private void handleBatteryStateChangedSent(boolean charge, int level) {
        final DeviceInformation device = new DeviceInformation();
        device.setBatteryLevel(level);
        device.setBatteryCharging(charge);
        final SessionEvent event = new SessionEvent();
        event.mEventType = 400;
        event.mEventArgs = device;
        ISessionControl session = TrueDroidAppImpl.getInstance()
                .getMediaServer().getSesionControl();
        // With no session control yet, the update is dropped, though the static fields still hold
        // the latest values.
        if (session != null) {
            session.sendSessionEvent(event);
        }
    }
}
