package com.priravel.truedroid.app.fragment;

import android.support.v4.app.Fragment;

/**
 * Page of the Wi-Fi Direct tab, which the main activity adds only when
 * Utils.hasWiFiDirectFeature says the feature exists. It has no content of its own.
 */
public class WifiDirectFragment extends Fragment {
}
