/*
 * Holds one process-wide partial wake lock, created on first use, behind two synchronized static
 * methods. Acquire and release both check isHeld first. Repeated acquires therefore do not stack,
 * and one release frees the lock. All errors are logged, not thrown.
 */
package com.priravel.truedroid.app;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * <p>
 * This class is used to acquire/release WakeLock
 * </p>
 */
public class LockUtils {
    /**
     * The WakeLock tag
     */
    private static final String TAG = "pConnect_WakeLock";

    /**
     * The WakeLock.
     */
    private static PowerManager.WakeLock mWakeLock;
    
    /**
     * Lock the WakeLock.
     */
    public static synchronized void lockAcquire(Context ctx){
        try {
            // Only the Context of the first call is used to create the lock; later calls reuse it.
            if (mWakeLock == null) {
                PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }

            if (mWakeLock.isHeld()) {
                Log.w(TAG, "WakeLock lock already acquired");
            } else {
                mWakeLock.acquire();
                Log.w(TAG, "WakeLock lock acquired");
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }
    
    /**
     * Release the WakeLock.
     */
    public static synchronized void lockRelease(Context ctx){
        try {
            // A release before any acquire does nothing, because the lock does not exist yet.
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                    Log.w(TAG, "WakeLock lock released");
                } else {
                    Log.w(TAG, "WakeLock lock already released");
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }
}
