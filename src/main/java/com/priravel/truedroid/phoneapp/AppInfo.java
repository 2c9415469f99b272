/*
 * Plain holder for one installed app's name, package, version, size, install and update times,
 * storage flags and URIs.
 */
package com.priravel.truedroid.phoneapp;

import android.net.Uri;

public class AppInfo {

	public boolean mIsSystem;

	public int mAppSize;

	public String mName;

	public boolean mOnSdcard;

	public String mPackageName;

	public long mFirstInstallTime;

	public long mLastUpdateTime;

	public String mVersionName;

	public int mVersionCode;

	public Uri mApkDownloadUri;

	public Uri mAppIconUri;

}
