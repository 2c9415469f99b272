/*
 * Implements the phone-app actions of the UPnP server on top of the Android package manager. The
 * install, uninstall and listing actions call checkClientAccess first; any Throwable inside them
 * is logged and rethrown as actionFailure. Install and uninstall only start the system activity,
 * while listing builds one AppInfo per installed package, slices it by index and count, and
 * serializes it with TrueDroidParser. Icon and APK links in each entry point back at the media
 * server.
 */
package com.priravel.truedroid.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.phoneapp.AppInfo;
import com.priravel.truedroid.support.AbstractPhoneAppService;
import com.priravel.truedroid.support.model.AppInfoResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public class TrueDroidPhoneAppService
        extends AbstractPhoneAppService {
    private TrueDroidAppImpl mApplication;
    private static final Logger logger =
            Logger.getLogger(TrueDroidPhoneAppService.class.getName());
    /**
     * Used both to list installed packages and to load their display labels.
     */
    private PackageManager mPM;

    public TrueDroidPhoneAppService(Context context) {
        super();

        mApplication =
                (TrueDroidAppImpl) context.getApplicationContext();

        mPM = mApplication.getPackageManager();
    }

    /**
     * Returns an empty string once the system uninstall screen has started; the outcome of the
     * uninstall is not reported back. NEW_TASK is required because the activity is started from
     * the application context rather than from an activity.
     */
    @Override
    public String uninstall(String packageName,
                            RemoteClientInfo info)
            throws ActionException {
        try {
            checkClientAccess(info);

            Intent intent = new Intent(Intent.ACTION_DELETE,
                    Uri.fromParts("package", packageName, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(intent);
        } catch (Throwable t) {
            logger.severe("" + t);
            throw actionFailure(t);
        }

        return "";
    }

    @Override
    public String install(String apkPath,
                          RemoteClientInfo info)
            throws ActionException {
        try {
            checkClientAccess(info);

            String installUri;

            // When external storage is MEDIA_SHARED, apkPath is passed through unchanged;
            // otherwise it is treated as relative to the external storage root, so 'x.apk' becomes
            // a file URI for that root plus '/x.apk'.
            String storageState = Environment.getExternalStorageState();
            if (storageState.equals(Environment.MEDIA_SHARED)) {
                installUri = apkPath;
            } else {
                installUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + apkPath)).toString();
            }

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(Uri.parse(installUri),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mApplication.startActivity(intent);
        } catch (Throwable t) {
            logger.severe("" + t);
            throw actionFailure(t);
        }

        return "";
    }

    /**
     * Copies the package fields and builds the icon and APK links with the same client info, so
     * the links use the address the client actually reached.
     */
    private void fillFromPackageInfo(AppInfo appInfo,
                                     PackageInfo pi,
                                     RemoteClientInfo info) {
        appInfo.mPackageName = pi.packageName;
        appInfo.mVersionCode = pi.versionCode;
        appInfo.mVersionName = pi.versionName;

        appInfo.mName = pi.applicationInfo.loadLabel(mPM).toString();

        appInfo.mAppIconUri =
                Uri.parse(mApplication.getMediaServer().getAppIconURL(info,
                        pi));
        appInfo.mApkDownloadUri =
                Uri.parse(mApplication.getMediaServer().getApkDownloadURL(info,
                        pi));

        // Size stays 0 when there is no sourceDir or when reading the file length fails; that
        // failure is logged, not thrown.
        appInfo.mAppSize = 0;

        try {
            if (pi.applicationInfo.sourceDir != null) {
                File f = new File(pi.applicationInfo.sourceDir);
                appInfo.mAppSize = (int) f.length();
            }
        } catch (Throwable t) {
            logger.severe("" + t);
        }

        // Both booleans are bit tests on the application flags, so a package can be system, on
        // external storage, both or neither.
        appInfo.mIsSystem =
                (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                        != 0;
        appInfo.mOnSdcard =
                (pi.applicationInfo.flags
                        & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                        != 0;

        appInfo.mFirstInstallTime = pi.firstInstallTime;
        appInfo.mLastUpdateTime = pi.lastUpdateTime;
    }

    /**
     * Requests installed packages with flags 0 and keeps their order, one AppInfo each.
     */
    private ArrayList<AppInfo> getAppInfo(RemoteClientInfo info) {
        ArrayList<AppInfo> result =
                new ArrayList<AppInfo>();

        List<PackageInfo> packageInfos =
                mPM.getInstalledPackages(0);

        for (PackageInfo pi : packageInfos) {
            AppInfo appInfo =
                    new AppInfo();

            fillFromPackageInfo(appInfo,
                    pi,
                    info);

            result.add(appInfo);
        }

        return result;
    }

    @Override
    public AppInfoResult getAppInfo(
            UnsignedIntegerFourBytes startingIndex,
            UnsignedIntegerFourBytes requestedCount,
            RemoteClientInfo info)
            throws ActionException {
        try {
            checkClientAccess(info);

            long start = startingIndex.getValue();
            long count = requestedCount.getValue();

            List<AppInfo> appInfos =
                    getAppInfo(info);

            // All entries as default
            long totalMatches = appInfos.size();

            // Slice only when a starting index or a count is given
            if (start > 0 || count > 0) {
                // With 10 apps: start 8, count 5 is clipped to count 2 and returns items 8 and 9;
                // start 3, count 0 treats zero as 'to the end' and returns 7 items; start 12
                // returns an empty list. Start 0, count 0 skips slicing and returns all 10.
                if (start >= totalMatches) {
                    appInfos = new ArrayList<AppInfo>();
                } else {
                    if (count + start > totalMatches || count == 0) {
                        count = totalMatches - start;
                    }
                    appInfos = appInfos.subList((int) start,
                            (int) (start + count));
                }
            }

            String appInfoStr =
                    new TrueDroidParser().generateAppInfos(appInfos);

            // The second value is the number of entries returned, the third the total before
            // slicing, so a client can page through the list.
            return new AppInfoResult(appInfoStr, appInfos.size(),
                    totalMatches);
        } catch (Throwable t) {
            logger.severe("" + t);
            throw actionFailure(t);
        }
    }

    /**
     * Returns an empty string while storage is MEDIA_SHARED; otherwise it creates the MetroLink
     * folder under external storage if absent and returns its absolute path, without checking
     * whether mkdirs succeeded.
     */
    @Override
    public String getUplaodInstalltionFileFolder(RemoteClientInfo info)
            throws ActionException {
        String uploadPath = "";
        // determine upload path
        if (!Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
            File uploadDir =
                    new File(Environment.getExternalStorageDirectory()
                            + File.separator
                            + "MetroLink");
            if (!uploadDir.exists())
                uploadDir.mkdirs();
            uploadPath = uploadDir.getAbsolutePath();
        }
        return uploadPath;
    }
}
