/*
 * Debounces content changes into session events, one event type per observer. Each onChange
 * reposts the observer on TrueDroidService's handler, so a burst of notifications leads to a
 * single run three seconds after the last one. run clears the matching loader cache for the
 * contact, SMS and conversation types. It then reads and zeroes that type's stamp under the class
 * lock and dispatches only when the stamp is more than 15 seconds old. The static reset methods
 * set those stamps, so a change after a recent reset is skipped, while a change with a zero stamp
 * passes the check.
 */
package com.priravel.truedroid.action;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.app.TrueDroidService;
import com.priravel.truedroid.cache.TrueDroidEventManager;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;
import com.priravel.truedroid.sms.SMSMessageLoader;

/**
 * 该类主要用于监控数据库变化来进行相应事件的处理
 * 变化通知经 TrueDroidService 中的 Handler 延时3秒调度后，通过
 * SessionControl 向远程客户端发送消息。
 * 没有已连接的客户端时，事件交由 TrueDroidEventManager 记录。
 */
public class TrueDroidResourceContentObserver extends ContentObserver implements Runnable {

    private static final String TAG = TrueDroidResourceContentObserver.class.getName();

    /**
     * Window after a reset during which the next dispatch of that type is skipped.
     */
    private static final long TIME_OUT_TIME = 15000;

    private static final long DELAY_TIME = 3000;

    /**
     * Stamps are static, so all observers of one type share them; they are guarded by the class
     * lock, which the static synchronized reset methods also take.
     */
    private static long mCallLogLastModifyTime = 0L;

    private static long mContactLastModifyTime = 0L;

    private static long mSMSLastModifyTime = 0L;

    private static long mConversationLastModifyTime = 0L;

    private static long mAudioLastModifyTime = 0L;

    private static long mVideoLastModifyTime = 0L;

    private static long mImageLastModifyTime = 0L;

    /**
     * Chooses the cache and stamp used in run and is the type sent. Types outside the switch keep
     * a zero stamp and are always dispatched.
     */
    private final int mEventType;

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    public TrueDroidResourceContentObserver(int inEventType) {
        // A null handler means onChange runs on whichever thread delivers it; the real work is
        // scheduled on the service handler.
        super(null);
        mEventType = inEventType;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (selfChange) {
            Log.d(TAG, "onChange(selfChange is true)");
        } else {
            Log.d(TAG, "onChange(selfChange is false)");
        }

        //get Handler
        Handler handler = TrueDroidService.mServiceHandler;

        // If the service has not set its handler, the change is dropped rather than queued.
        if (handler != null) {
            // reschedule the event so it runs once DELAY_TIME after the last notification
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_TIME);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void run() {
        onEventDispatch(mEventType);
    }

    private void onEventDispatch(int eventType) {
        long tempLastModifyTime = 0;

        // Reading and zeroing a stamp in one locked block keeps a reset on another thread from
        // landing between the two steps and being lost.
        synchronized (TrueDroidResourceContentObserver.class) {
            switch (eventType) {
                case 600:
                    handleContactDataChangedEvent();
                    tempLastModifyTime = mContactLastModifyTime;
                    // Zeroing limits each reset to skipping at most one dispatch.
                    mContactLastModifyTime = 0;
                    break;
                case 202:
                    handleSMSDataChangedEvent();
                    tempLastModifyTime = mSMSLastModifyTime;
                    mSMSLastModifyTime = 0;
                    break;
                case 203:
                    handleConversationDataChangedEvent();
                    tempLastModifyTime = mConversationLastModifyTime;
                    mConversationLastModifyTime = 0;
                    break;
                case 700:
                    handleCallLogChangedEvent();
                    tempLastModifyTime = mCallLogLastModifyTime;
                    mCallLogLastModifyTime = 0;
                    break;
                case 800:
                    tempLastModifyTime = mAudioLastModifyTime;
                    mAudioLastModifyTime = 0;
                    break;
                case 900:
                    tempLastModifyTime = mVideoLastModifyTime;
                    mVideoLastModifyTime = 0;
                    break;

                case 1000:
                    tempLastModifyTime = mImageLastModifyTime;
                    mImageLastModifyTime = 0;
                    break;
                default:
                    break;
            }
        }

        // Example: a reset at time 100000 and a run at 108000 gives 8000, not above 15000, so
        // nothing is sent. With no reset the stamp is 0, the difference is the whole clock value,
        // and the event is dispatched.
        if (System.currentTimeMillis() - tempLastModifyTime > TIME_OUT_TIME) {
            disPatchDataChangedEvent();
        }
    }

    private void disPatchDataChangedEvent() {
        SessionEvent event = new SessionEvent();
        event.mEventType = mEventType;
        event.mEventArgs = "";

        Log.d(TAG, "onChange(" + ", " + event.mEventType + ")");
        ISessionControl session = TrueDroidAppImpl.getInstance()
                .getMediaServer().getSesionControl();
        // With no session control at all, the event is neither sent nor recorded.
        if (session != null) {
            if (session.getSessionPeerAddress() != null) {
                session.sendSessionEvent(event);
            }else {
                //记录这个事件以在重新连接时通知PC客户端
                TrueDroidEventManager.getInstance(). setEvent(mEventType);
            }
        }

    }

    private void handleContactDataChangedEvent() {
        ContactQuickInfoLoader cqil = TrueDroidAppImpl.getInstance().getMediaServer().getContactQuickInfoLoader();
        cqil.clearCache();
    }

    private void handleCallLogChangedEvent() {

    }

    private void handleSMSDataChangedEvent() {

        SMSMessageLoader messageLoader = TrueDroidAppImpl.getInstance().getMediaServer().getMessageLoader();
        messageLoader.clearCache();
    }

    private void handleConversationDataChangedEvent() {

        SMSMessageLoader messageLoader = TrueDroidAppImpl.getInstance().getMediaServer().getMessageLoader();
        messageLoader.clearCache();
    }

    public static synchronized void resetCallLogLastModifyTime() {
        mCallLogLastModifyTime = System.currentTimeMillis();
    }

    public static synchronized void resetContactLastModifyTime() {
        mContactLastModifyTime = System.currentTimeMillis();
    }

    /**
     * Both stamps are set, so one reset skips the next dispatch of the SMS type and of the
     * conversation type.
     */
    public static synchronized void resetSMSLastModifyTime() {
        mSMSLastModifyTime = System.currentTimeMillis();
        mConversationLastModifyTime = System.currentTimeMillis();
    }

    public static synchronized void resetAudioLastModifyTime() {
        mAudioLastModifyTime = System.currentTimeMillis();
    }

    public static synchronized void resetVideoLastModifyTime() {
        mVideoLastModifyTime = System.currentTimeMillis();
    }

    public static synchronized void resetImageLastModifyTime() {
        mImageLastModifyTime = System.currentTimeMillis();
    }
}
