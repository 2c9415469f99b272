/*
 * Keeps a cached local IP address current from connectivity broadcasts. getLatestInterface returns
 * the cached address, or scans the interfaces directly while none is cached. The scan prefers the
 * first non-loopback IPv4 address and otherwise takes any non-loopback address. onReceive rescans
 * only when a Wi-Fi or Ethernet network reports connected, and replaces the cache when the result
 * differs. The cache is one static field with no locking, shared by all instances.
 */
package com.priravel.truedroid.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "NetworkStateReceiver";

    /**
     * Null until a qualifying broadcast finds an address, or after a rescan finds none; while
     * null, getLatestInterface scans on every call without storing the result.
     */
    private static InetAddress sLastInetAddress = null;

    public static final InetAddress getLatestInterface() {
        if (sLastInetAddress != null) {
            return sLastInetAddress;
        }
        return getReallyLatestInterface();
    }

    /**
     * Returns null both when no interface has a non-loopback address and when enumeration throws,
     * so callers cannot tell those cases apart.
     */
    private static final InetAddress getReallyLatestInterface() {
        try {
            // first pass, find any v4 address
            Enumeration<NetworkInterface> nis = NetworkInterface
                    .getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            return addr;
                        }
                    }
                }
            }
            // second pass, any non-loopback address (which includes v6)
            nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        return addr;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            return null;
        }
        Log.d(LOG_TAG, "getLatestInterface: !!!no usable address!!!");
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.w(LOG_TAG, "called with and " + intent);
            return;
        }
        // This flag is only logged; the cached address depends on the network info below, not on
        // it.
        boolean state = !intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Log.w(LOG_TAG, "CONNECTIVITY : " + state);

        if (intent.getExtras() != null) {
            NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(
                    ConnectivityManager.EXTRA_NETWORK_INFO);
            if (netInfo == null) {
                Log.d(LOG_TAG, "null info");
            } else {
                Log.d(LOG_TAG, "Connected via type " + netInfo.getTypeName());

                Log.v(LOG_TAG, netInfo.toString());

                // Mobile-data connections and disconnect broadcasts leave the cached address
                // unchanged.
                if (netInfo.isConnected()
                        && (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET || netInfo
                                .getType() == ConnectivityManager.TYPE_WIFI)) {
                    // only take care of ETHERNET and WIFI networks
                    InetAddress newAddr = getReallyLatestInterface();
                    // The first test skips identical references, both null included. The rest
                    // catches a change to or from null and otherwise compares with equals, so an
                    // equal address in a new object does not replace the cache.
                    if (sLastInetAddress != newAddr
                            && (sLastInetAddress == null || newAddr == null
                                    || !sLastInetAddress.equals(newAddr))) {
                        Log.d(LOG_TAG, "network interface changed: "
                                + " " + sLastInetAddress
                                + " --> "
                                + newAddr);
                        sLastInetAddress = newAddr;
                    }
                }
            }
        }
    }
}
