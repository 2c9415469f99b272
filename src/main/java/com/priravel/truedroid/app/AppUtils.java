/*
 * Keeps one stateless instance whose getAppVersion asks the package manager for this app's own
 * package and copies its version name and code into a small value object.
 */
package com.priravel.truedroid.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Facts about the installed app, read through the application context.
 */
public class AppUtils {
    private static final String LOG_TAG = AppUtils.class.getSimpleName();

    private static final AppUtils sInstance = new AppUtils();

    public static class Version {
        public String versionName;
        public int versionCode;
    }

    public static AppUtils getInstance() {
        return sInstance;
    }

    /**
     * Null when the package manager does not know this app.
     */
    public Version getAppVersion() {
        // The application singleton serves as context, so no activity is needed, but the
        // application must already be created.
        Context context = TrueDroidAppImpl.getInstance();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Version version = new Version();
            version.versionName = info.versionName;
            version.versionCode = info.versionCode;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "", e);
            return null;
        }
    }
}
