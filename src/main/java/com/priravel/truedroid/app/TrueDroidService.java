/*
 * Runs as a foreground Android service that keeps the app's UPnP media server and an embedded HTTP
 * server alive while watching phone, system and content changes. onCreate starts a UPnP search and
 * registers the media server's local device with the application's UPnP registry. It then
 * registers broadcast receivers, a call-state listener and content observers, and subscribes to
 * session events. Last, it goes foreground and starts the HTTP server, and onDestroy undoes these
 * steps. Session open and close callbacks switch the one foreground notification between connected
 * and running states and acquire or release a lock through LockUtils, while bound clients get a
 * Binder that forwards every AndroidUpnpService call to the application's UPnP service.
 */
package com.priravel.truedroid.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.priravel.pconnect.R;
import com.priravel.truedroid.action.BatteryReceiver;
import com.priravel.truedroid.action.MyPhoneStateListener;
import com.priravel.truedroid.action.NetworkStateReceiver;
import com.priravel.truedroid.action.PackageChangeReceiver;
import com.priravel.truedroid.action.TrueDroidResourceContentObserver;
import com.priravel.truedroid.action.WiFiDirectStateReceiver;
import com.priravel.truedroid.camera.TrueDroidCameraPreviewMonitor;
import com.priravel.truedroid.server.TrueDroidHTTPServer;
import com.priravel.truedroid.session.ISessionControl;
import com.priravel.truedroid.session.ISessionListener;
import com.priravel.truedroid.session.SessionEvent;
import com.priravel.truedroid.sms.SMSMessageLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.DiscoveryOptions;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.registry.Registry;

public class TrueDroidService extends Service implements ISessionListener {

    private static final Logger log = Logger.getLogger(TrueDroidService.class.getName());

    private TrueDroidAppImpl mApplication;

    /**
     * Id shared by startForeground and updateNotification, so each notify call replaces the
     * foreground notification instead of adding a second one.
     */
    private final int SERVICE_ID = 4321;
    /**
     * One Notification reused by createNotificationView; each call overwrites its fields rather
     * than allocating a new object.
     */
    private Notification notif = null;

    private BatteryReceiver mBatteryReceiver;
    private MyPhoneStateListener mPhoneStateListener;
    private NetworkStateReceiver mNetworkStateReceiver;
    private BroadcastReceiver mWiFiDirectStateReceiver;
    private PackageChangeReceiver mPackageChangeReceiver;
    private TrueDroidLocaleReceiver mLocaleReceiver;

    /**
     * Static and public, so it is reachable without a service instance. Each onCreate assigns a
     * new Handler bound to the thread running onCreate, and onDestroy uses it to drop pending
     * posts of the content observers.
     */
    public static Handler mServiceHandler;

    private ContentResolver mContentResolver;
    private TrueDroidResourceContentObserver mContactDataObserver;
    private TrueDroidResourceContentObserver mSMSDataObserver;
    private TrueDroidResourceContentObserver mConversationDataObserver;
    private TrueDroidResourceContentObserver mCallLogDataObserver;
    private TrueDroidResourceContentObserver mMusicDataObserver;
    private TrueDroidResourceContentObserver mVideoDataObserver;
    private TrueDroidResourceContentObserver mImageDataObserver;

    private ISessionControl mSessionControl;
    /**
     * Created with the service and started at the end of onCreate; onDestroy stops it before
     * anything else is torn down.
     */
    private final TrueDroidHTTPServer mHTTPServer = new TrueDroidHTTPServer();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate() {
        super.onCreate();
        log.info("onCreate");

        // The cast requires the application object to be a TrueDroidAppImpl; any other Application
        // type throws ClassCastException here.
        mApplication = (TrueDroidAppImpl) getApplicationContext();

        //Searching
        mApplication.getUpnpService().getControlPoint().search();

        mSessionControl = mApplication.getMediaServer().getSesionControl();

        mServiceHandler = new Handler();
        // register myself to the device discovery

        LocalDevice server = mApplication.getMediaServer().getDevice();
        // Passing true marks the device as advertised, so the registry announces it on the network
        // rather than only holding it locally.
        DiscoveryOptions option = new DiscoveryOptions(true);

        mApplication.getUpnpService().getRegistry().addDevice(server, option);

        mBatteryReceiver = new BatteryReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // safelyRegisterReceiver swallows registration failures, so a receiver that fails here is
        // simply absent, and its unregister in onDestroy then fails quietly too.
        safelyRegisterReceiver(mBatteryReceiver, filter);
        mPhoneStateListener = new MyPhoneStateListener(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE delivers call state changes to the listener; onDestroy passes
        // LISTEN_NONE with the same object to stop them.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mNetworkStateReceiver = new NetworkStateReceiver();
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        safelyRegisterReceiver(mNetworkStateReceiver, filter);

        mPackageChangeReceiver = new PackageChangeReceiver();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        safelyRegisterReceiver(mPackageChangeReceiver, filter);

        mLocaleReceiver = new TrueDroidLocaleReceiver();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        safelyRegisterReceiver(mLocaleReceiver, filter);

        // Wi-Fi Direct is wired up only when the feature check passes; otherwise
        // mWiFiDirectStateReceiver stays null and safelyUnregisterReceiver skips it in onDestroy.
        if (Utils.hasWiFiDirectFeature(this)) {
            filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            WifiP2pManager manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // Passing null as the channel listener means loss of the framework connection is not
            // reported.
            WifiP2pManager.Channel channel = manager.initialize(this, getMainLooper(), null);
            mWiFiDirectStateReceiver = new WiFiDirectStateReceiver(manager, channel);
            safelyRegisterReceiver(mWiFiDirectStateReceiver, filter);
        }

        // Must be set before the safelyRegisterContentObserver calls below, which dereference
        // mContentResolver.
        mContentResolver = getContentResolver();


        // Each observer gets its own integer argument. notifyForDescendents is false throughout,
        // so only changes reported on exactly these URIs, not on child URIs, trigger them.
        mContactDataObserver = new TrueDroidResourceContentObserver(600);
        safelyRegisterContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mContactDataObserver);

        mSMSDataObserver = new TrueDroidResourceContentObserver(202);
        safelyRegisterContentObserver(SMSMessageLoader.SMS_CONTENT_URI, false, mSMSDataObserver);
        // The same SMS observer is registered on two URIs; the single unregister in onDestroy
        // removes it from both.
        safelyRegisterContentObserver(Uri.parse("content://mms-sms"), false, mSMSDataObserver);

        mConversationDataObserver = new TrueDroidResourceContentObserver(203);
        safelyRegisterContentObserver(Uri.parse("content://mms-sms/conversations"), false, mConversationDataObserver);
        safelyRegisterContentObserver(SMSMessageLoader.THREADS_CONTENT_URI, false, mConversationDataObserver);

        mCallLogDataObserver = new TrueDroidResourceContentObserver(700);
        safelyRegisterContentObserver(CallLog.Calls.CONTENT_URI, false, mCallLogDataObserver);

        mMusicDataObserver = new TrueDroidResourceContentObserver(800);
        safelyRegisterContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mMusicDataObserver);

        mVideoDataObserver = new TrueDroidResourceContentObserver(900);
        safelyRegisterContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mVideoDataObserver);

        mImageDataObserver = new TrueDroidResourceContentObserver(1000);
        safelyRegisterContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mImageDataObserver);

        // Subscribing makes onSessionOpen, onSessionEvent and onSessionClose run for this session
        // control; onDestroy removes the subscription.
        mSessionControl.addSessionListener(this);

        // Goes foreground with the not-connected notification; createNotificationView(false) also
        // fills the shared notif field that later updates reuse.
        startForeground(SERVICE_ID, createNotificationView(false));
        mHTTPServer.start();
    }

    @Override
    public void onDestroy() {
        mHTTPServer.stop();
        safelyUnregisterReceiver(mBatteryReceiver);
        safelyUnregisterReceiver(mNetworkStateReceiver);
        // Null when Wi-Fi Direct was not set up; the helper skips a null receiver.
        safelyUnregisterReceiver(mWiFiDirectStateReceiver);
        safelyUnregisterReceiver(mPackageChangeReceiver);
        safelyUnregisterReceiver(mLocaleReceiver);

        safelyUnRegisterContentObserver(mContactDataObserver);
        safelyUnRegisterContentObserver(mSMSDataObserver);
        safelyUnRegisterContentObserver(mConversationDataObserver);
        safelyUnRegisterContentObserver(mCallLogDataObserver);
        safelyUnRegisterContentObserver(mMusicDataObserver);
        safelyUnRegisterContentObserver(mVideoDataObserver);
        safelyUnRegisterContentObserver(mImageDataObserver);

        // removeCallbacks takes a Runnable, so each observer is also a Runnable; this discards any
        // of its runs still queued on the shared handler after it has been unregistered.
        mServiceHandler.removeCallbacks(mContactDataObserver);
        mServiceHandler.removeCallbacks(mSMSDataObserver);
        mServiceHandler.removeCallbacks(mConversationDataObserver);
        mServiceHandler.removeCallbacks(mCallLogDataObserver);
        mServiceHandler.removeCallbacks(mMusicDataObserver);
        mServiceHandler.removeCallbacks(mVideoDataObserver);
        mServiceHandler.removeCallbacks(mImageDataObserver);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        mSessionControl.removeSessionListener(this);

        // Passing true also removes the foreground notification.
        stopForeground(true);
        // Releases the lock whatever the session state, covering sessions that closed with a code
        // other than 4000 or never closed.
        LockUtils.lockRelease(mApplication);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Forwards to the deprecated onStart, which only logs.
        onStart(intent, startId);
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until it is started again explicitly.
        return START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        log.finest("onStart");
    }

    /**
     * One Binder instance is handed to every client that binds.
     */
    private Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Skips a null receiver or filter, and logs any registration failure at FINEST instead of
     * propagating it.
     */
    private void safelyRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (receiver != null && filter != null) {
            try {
                registerReceiver(receiver, filter);
            } catch (Throwable t) {
                log.log(Level.FINEST, "", t);
            }
        }
    }

    private void safelyUnregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Throwable t) {
                log.log(Level.FINEST, "", t);
            }
        }
    }

    /**
     * Unlike the receiver helpers, failures here are discarded without logging.
     */
    private void safelyRegisterContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        try {
            mContentResolver.registerContentObserver(uri, notifyForDescendents, observer);
        } catch (Throwable t) {

        }
    }

    private void safelyUnRegisterContentObserver(ContentObserver observer) {
        try {
            mContentResolver.unregisterContentObserver(observer);
        } catch (Throwable t) {

        }
    }

    /**
     * Rebuilds the content each call: a new RemoteViews with the app name as title, state text,
     * image and status-bar icon chosen by isConnect, and a content intent that opens
     * TrueDroidMainActivity.
     */
    private Notification createNotificationView(boolean isConnect) {
        if (notif == null) {
            notif = new Notification();
        }
        notif.contentIntent = makeContentIntent();
        notif.tickerText = getText(R.string.app_name);
        // Assigning rather than OR-ing replaces any earlier flags on the reused notification.
        notif.flags = Notification.FLAG_FOREGROUND_SERVICE;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setTextViewText(R.id.title, getText(R.string.app_name));

        notif.contentView = contentView;
        if (isConnect) {
            notif.icon = R.drawable.ic_connect_state_icon;
            contentView.setTextViewText(R.id.text, getText(R.string.service_connected));
            contentView.setImageViewResource(R.id.image, R.drawable.connect_state_icon);
        } else {
            notif.icon = R.drawable.ic_disconnect_state_icon;
            contentView.setTextViewText(R.id.text, getText(R.string.service_running));
            contentView.setImageViewResource(R.id.image, R.drawable.disconnect_state_icon);
        }
        return notif;
    }

    private void updateNotification(boolean isConnect) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing SERVICE_ID updates the foreground notification in place.
        notificationManager.notify(SERVICE_ID, createNotificationView(isConnect));
    }

    private PendingIntent makeContentIntent() {

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls yield the same
        // PendingIntent, updated with this intent's extras.
        return PendingIntent.getActivity(this, 0, new Intent(this, TrueDroidMainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onSessionOpen(String remotePeer) {
        updateNotification(true);
        // Acquired on each session open; onSessionClose releases it only for code 4000, and
        // onDestroy releases it whatever the code.
        LockUtils.lockAcquire(mApplication);
    }

    @Override
    public void onSessionEvent(SessionEvent event) {

    }

    @Override
    public void onSessionClose(int code, String reason) {
        updateNotification(false);
        // Any camera preview is closed on every session close, whatever the code.
        TrueDroidCameraPreviewMonitor.getMonitorInstance().forceCloseCamera();

        if (code == 4000) {
            LockUtils.lockRelease(mApplication);
        }

    }

    /**
     * Rebuilds the notification after a locale change so its strings, loaded with getText, appear
     * in the new language; the connected state is inferred from whether the session control
     * reports a non-null peer address.
     */
    private final class TrueDroidLocaleReceiver extends BroadcastReceiver {
        private final String TAG = TrueDroidLocaleReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, action);
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                boolean isConnect = mSessionControl.getSessionPeerAddress() != null;

                updateNotification(isConnect);
            }
        }
    }


    /**
     * Each method fetches the application's UPnP service afresh and delegates to it, so bound
     * clients see the application's current instance.
     */
    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public UpnpService get() {
            return mApplication.getUpnpService().get();
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return mApplication.getUpnpService().getConfiguration();
        }

        @Override
        public Registry getRegistry() {
            return mApplication.getUpnpService().getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return mApplication.getUpnpService().getControlPoint();
        }

    }

}
