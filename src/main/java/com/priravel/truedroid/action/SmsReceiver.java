/*
 * Relays incoming and outgoing SMS to the remote session. For a received message, onReceive waits
 * 1.5 seconds on its Handler, then joins the PDUs into one body and finds the stored message
 * through SMSMessageLoader. It fills in the contact name and avatar and sends it as event type
 * 200. A sent message arrives as a broadcast from a PendingIntent built by createSentIntent,
 * carrying the address and body. handleSmsSent passes the result code with them to the loader and
 * sends the returned message as event type 201.
 */
package com.priravel.truedroid.action;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.contacts.ContactQuickInfo;
import com.priravel.truedroid.contacts.ContactQuickInfoLoader;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.SessionEvent;
import com.priravel.truedroid.sms.SMSMessage;
import com.priravel.truedroid.sms.SMSMessageLoader;

public class SmsReceiver extends BroadcastReceiver {
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    public static final String SMS_SEND_ACTION = "com.priravel.truedroid.SMS_SEND";

    public static final String SMS_SENT_ACTION = "com.priravel.truedroid.SMS_SENT";

    private static final String TAG = "SmsReceiver";

    public static final String SMS_EXTRA_NAME = "pdus";

    public static final String SMS_EXTRA_ADDRESS = "address";

    public static final String SMS_EXTRA_BODY = "body";

    /**
     * Built without a Looper argument, so it posts to the thread that constructs the receiver; the
     * delayed received-SMS handling runs there.
     */
    private final Handler mHandler = new Handler();

    private final TrueDroidAppImpl mApplication;

    /**
     * A new request code per call keeps each PendingIntent distinct. Intents that differ only in
     * extras would otherwise match one existing PendingIntent and carry its old address and body.
     */
    private static int sRequestCode = 0;

    public SmsReceiver() {
        mApplication = TrueDroidAppImpl.getInstance();
    }

    /**
     * The returned intent brings the send result back to this receiver under SMS_SENT_ACTION, with
     * the address and body needed to find the message.
     */
    public static PendingIntent createSentIntent(Context ctx, String address, String body) {
        Intent intent = new Intent(SMS_SENT_ACTION, null, ctx, SmsReceiver.class);
        intent.putExtra(SMS_EXTRA_ADDRESS, address);
        intent.putExtra(SMS_EXTRA_BODY, body);
        return PendingIntent.getBroadcast(ctx, sRequestCode++, intent, 0);
    }

    /**
     * A null body part becomes an empty string, so the concatenation in handleSmsReceived never
     * appends the text null.
     */
    public static String replaceFormFeeds(String s) {
        return s == null ? "" : s.replace('\f', '\n');
    }

    private void updateDisplayNameAndAvatar(SMSMessage msg) {
        // Name and avatar stay unset when the address is empty or the number matches no contact.
        if (!TextUtils.isEmpty(msg.mAddress)) {

            ContactQuickInfoLoader cqil = mApplication.getMediaServer().getContactQuickInfoLoader();
            ContactQuickInfo qci = cqil.lookupNumber(msg.mAddress);
            if (qci != null && qci != ContactQuickInfo.EMPTY) {
                msg.mDisplayName = qci.mName;
                if (qci.mPhotoId > 0) {
                    msg.mAvatarUri = Uri.parse(mApplication.getMediaServer().getAvatarURL(null,
                            qci.mPhotoId));
                }
            }
        }
    }

    private void handleSmsReceived(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // Each PDU is one part of a possibly multipart message. Parts are appended in array
            // order to rebuild the text, and the last non-empty originating address is kept.
            Object[] pdus = (Object[]) bundle.get(SMS_EXTRA_NAME);
            String body = "";
            String address = "";
            if (pdus.length > 0) {
                for (int i = 0; i < pdus.length; i++) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    body += replaceFormFeeds(sms.getDisplayMessageBody());
                    String tempAddr = sms.getDisplayOriginatingAddress();
                    if (!TextUtils.isEmpty(tempAddr)) {
                        address = tempAddr;
                    }

                }
                final SessionEvent event = new SessionEvent();
                SMSMessageLoader messageLoader = mApplication.getMediaServer().getMessageLoader();
                SMSMessage msg = messageLoader.findMessageInInbox(address, body);
                messageLoader.clearCache();
                // When the inbox search fails, a bare message with only address and body is still
                // sent, so the client is told either way.
                if (msg == null) {
                    Log.e(TAG, "can not find NEW SMS in Database for {" + address + ", " + body + "}");
                    msg = new SMSMessage();
                    msg.mAddress = address;
                    msg.mBody = body;
                }
                updateDisplayNameAndAvatar(msg);
                Log.d(TAG, "address : " + address);
                Log.d(TAG, "body : " + body);
                event.mEventType = 200;
                event.mEventArgs = msg;
                ISessionControl session = mApplication.getMediaServer().getSesionControl();
                session.sendSessionEvent(event);
            }
        }
    }

    private void handleSmsSent(Intent intent) {
        String address = intent.getStringExtra(SMS_EXTRA_ADDRESS);
        String body = intent.getStringExtra(SMS_EXTRA_BODY);
        if (address == null || body == null) {
            return;
        }
        // The result code is the one set on the sent broadcast when the send finished, for example
        // Activity.RESULT_OK on success.
        int messageStatus = getResultCode();
        Log.d(TAG, "send message with result code: " + messageStatus);
        // ignore this result code on HTC phones
        if (messageStatus == 133071 && "HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }

        SMSMessageLoader messageLoader = mApplication.getMediaServer().getMessageLoader();
        SMSMessage msg = messageLoader.handleMessageSent(messageStatus, address, body);
        // When the loader returns no message, nothing is sent to the client.
        if (msg == null) {
            Log.e(TAG, "can not find SMS in Database for {" + address + ", " + body + "}");
        } else {

            final SessionEvent event = new SessionEvent();

            updateDisplayNameAndAvatar(msg);
            Log.d(TAG, "address : " + address);
            Log.d(TAG, "body : " + body);
            event.mEventType = 201;
            event.mEventArgs = msg;
            ISessionControl session = mApplication.getMediaServer().getSesionControl();
            session.sendSessionEvent(event);
        }
    }

    @Override
    public void onReceive(Context ctx, final Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "intent : " + intent + " action : " + action);
        if (SMS_RECEIVED_ACTION.equals(action)) {
            // The delay gives the system time to store the incoming message before
            // findMessageInInbox searches for it by address and body.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleSmsReceived(intent);
                }
            }, 1500);

        } else if (SMS_SENT_ACTION.equals(action)) {
            handleSmsSent(intent);
        }
    }
}
