/*
 * Tracks Wi-Fi Direct broadcasts and reacts only to connection changes; the other actions are just
 * logged. On connect it asks the P2P manager for group info and calls enableRouterIfNotRunning on
 * the application. The info arrives later through onConnectionInfoAvailable, which stores it in
 * mWiFiP2pInfo. On disconnect that stored info is used to decide whether the media server's
 * current session ran over the P2P group, and if so the session is closed. The stored info is then
 * cleared, so the stored info and the callback order are the shared state that links the two
 * paths.
 */
package com.priravel.truedroid.action;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.os.Build;
import android.util.Log;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.session.ISessionControl;

/**
 * <p>
 * WiFi Direct state receiver
 * </p>
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WiFiDirectStateReceiver extends BroadcastReceiver implements
        ConnectionInfoListener {
    /**
     * Log tag.
     */
    private static final String TAG = "WiFiDirectBroadcastReceiver";

    /**
     * WiFi P2P Manager
     */
    private WifiP2pManager mWiFiP2pManager;

    /**
     * WiFi P2P channel
     */
    private Channel mWiFiP2pChannel;

    /**
     * The current WiFi P2P connection info
     */
    private WifiP2pInfo mWiFiP2pInfo;

    /**
     * Create a WiFi Direct state receiver.
     */
    public WiFiDirectStateReceiver(WifiP2pManager manager,
            WifiP2pManager.Channel channel) {
        // Both values are used only when a connection comes up, to request group info; when
        // mWiFiP2pManager is null, connection changes are ignored entirely.
        mWiFiP2pManager = manager;
        mWiFiP2pChannel = channel;
    }

    /**
     * Check if current session is a WiFi Direct session.
     * 
     * @param sessionControl
     * @return true if current is WiFi Direct session, false otherwise.
     */
    private boolean isWiFiDirectSession(ISessionControl sessionControl) {
        // Gets its result by comparing the group owner's host address with the session's peer and
        // local addresses, ignoring case. A match on either side counts, so the result holds
        // whether this device is the group owner or a client.
        boolean isWiFiDirectSession = false;
        try {
            // Get the current peer group owner
            String GOAddress = null;
            // Stays null until onConnectionInfoAvailable has run, and the method then returns
            // false.
            if(mWiFiP2pInfo != null){
                GOAddress = mWiFiP2pInfo.groupOwnerAddress.getHostAddress();
            }
    
            // Get current session peer / local address
            String sessionPeerAddress = sessionControl.getSessionPeerAddress();
            String localAddress = sessionControl.getSessionLocalAddress();
    
            // Compare current session peer address
            if (GOAddress != null) {
                isWiFiDirectSession = GOAddress
                        .equalsIgnoreCase(sessionPeerAddress)
                        || GOAddress.equalsIgnoreCase(localAddress);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }

        return isWiFiDirectSession;
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "P2P action " + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            Log.d(TAG, "P2P state changed - " + state);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            if (mWiFiP2pManager != null) {
            }
            Log.d(TAG, "P2P peers changed");
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (mWiFiP2pManager != null) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                Log.d(TAG, "P2P connection changes " + networkInfo.isConnected());

                // Connected case: the group info is requested asynchronously, so mWiFiP2pInfo is
                // not yet set when the router call on the next lines runs.
                if (networkInfo.isConnected()) {
                    // Get WiFi P2P group connection info
                    mWiFiP2pManager.requestConnectionInfo(mWiFiP2pChannel, this);
                    TrueDroidAppImpl application = (TrueDroidAppImpl) context.getApplicationContext();
                    application.enableRouterIfNotRunning();
                } else {
                    // Check if current session is a WiFi Direct session
                    TrueDroidAppImpl application = (TrueDroidAppImpl) context.getApplicationContext();
                    ISessionControl sessionControl = application.getMediaServer().getSesionControl();
                    if (isWiFiDirectSession(sessionControl)) {
                        // Closes the session with code 4101 and a text reason, only when the group
                        // owner address matched.
                        sessionControl.closeSession(4101,
                        "WiFi Direct Disconnect");
                    }

                    // Reset P2P connection info
                    mWiFiP2pInfo = null;
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        try {
            Log.d(TAG, "onConnectionInfoAvailable: " + wifiP2pInfo);
            mWiFiP2pInfo = wifiP2pInfo;
            TrueDroidAppImpl application = TrueDroidAppImpl.getInstance();
            application.enableRouterIfNotRunning();
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }
}
