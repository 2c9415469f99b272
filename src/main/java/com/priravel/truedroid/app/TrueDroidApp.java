/*
 * Declares the application-wide services that components reach through one object: configuration,
 * thread pool, UPnP service, media server, HTTP client and a preferences store. It also declares
 * calls to re-enable the UPnP router and to shut the app's services down.
 */
package com.priravel.truedroid.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.priravel.truedroid.server.TrueDroidMediaServer;
import com.priravel.truedroid.util.ThreadPool;

import org.apache.http.client.HttpClient;
import org.fourthline.cling.android.AndroidUpnpService;

public interface TrueDroidApp {
	public Context getAndroidContext();
	public Looper getMainLooper();
	public ContentResolver getContentResolver();
	
	public TrueDroidAppConfig getConfiguration();

	public ThreadPool getThreadPool();
	public AndroidUpnpService getUpnpService();

	public TrueDroidMediaServer getMediaServer();
	public void enableRouterIfNotRunning();
	public SharedPreferences getSharePreference();
	
	public void forceFullyExit();
	public HttpClient getHttpClient();

}
