/*
 * Application subclass that owns the process-wide singletons. It records itself as a static
 * instance in onCreate and builds configuration, thread pool, HTTP client, UPnP service, media
 * server and a private preferences file lazily on first request. Each getter is synchronized on
 * the application object, so concurrent first calls build only one instance. forceFullyExit stops
 * the background service and shuts the UPnP service down, then clears the field so a later
 * getUpnpService builds a fresh one.
 */
package com.priravel.truedroid.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.priravel.truedroid.server.TrueDroidMediaServer;
import com.priravel.truedroid.util.ThreadPool;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.transport.Router;
import org.seamless.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;

public class TrueDroidAppImpl extends Application implements TrueDroidApp {
	private static final String LOG_TAG = TrueDroidAppImpl.class
			.getSimpleName();
	private static final boolean DEVELOPER_MODE = false;

	private static TrueDroidAppImpl sInstance;

	private TrueDroidAppConfig mConfig;
	private ThreadPool mThreadPool;
	private HttpClient mHttpClient;

	private AndroidUpnpService mUpnpService;

	private TrueDroidMediaServer mMediaServer;

	private SharedPreferences mSharePreference = null;
	private final static String APP_CONNECTION_SHAREPREFERENCE= "connect_status_sharepreference";
	
	/**
	 * Returns null until onCreate has run for this process.
	 */
	public static TrueDroidAppImpl getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		// Routes java.util.logging output to the Android log, and "com.priravel" loggers emit every
		// level.
		LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
		Logger.getLogger("com.priravel").setLevel(Level.FINEST);
	}

	public Context getAndroidContext() {
		return this;
	}

	public synchronized ThreadPool getThreadPool() {
		if(mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
		return mThreadPool;
	}

	public synchronized void forceFullyExit() {
		try
		{
			stopService(new Intent(this, TrueDroidService.class));
			if(mUpnpService!=null) {
				// The UPnP service is shut down before the field is cleared, so the next
				// getUpnpService call creates a new one instead of returning a stopped service.
				mUpnpService.get().shutdown();
				mUpnpService = null;
			}
		}catch(Throwable  t)
		{
			// Failures are logged and swallowed, so the caller continues even if stopping the
			// service or the UPnP shutdown throws.
			Log.e(LOG_TAG, "", t);
		}
	}

	public synchronized TrueDroidAppConfig getConfiguration() {
		if (mConfig == null) {
			mConfig = new TrueDroidAppConfig(this);
		}
		return mConfig;
	}

	public synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = AndroidHttpClient.newInstance("Airshare");
			// Both the connect timeout and the socket read timeout are 15000 ms, that is 15
			// seconds.
			HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 15000); // Timeout Limit
			HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 15000); // Socket Timeout
		}
		return mHttpClient;
	}	

	public synchronized AndroidUpnpService getUpnpService() {
		if (mUpnpService == null) {
			mUpnpService = new AndroidUpnpServiceImpl(this);
		}
		return mUpnpService;
	}

	public synchronized void enableRouterIfNotRunning() {
		try
		{
			// Does nothing until getUpnpService has created the service; this method never creates
			// it.
			if (mUpnpService != null) {
				Router router = mUpnpService.get().getRouter();
				if (!router.isEnabled()) {
					Log.e(LOG_TAG, "!!!service is not running. try enable it!!!");				
					router.enable();
				}			
			}
		}catch(Throwable t)
		{
			Log.e(LOG_TAG,  "", t);
		}
	}

	public synchronized TrueDroidMediaServer getMediaServer() {
		if(mMediaServer == null) {
			mMediaServer = new TrueDroidMediaServer(this);
		}
		return mMediaServer;
	}

	@Override
	public synchronized SharedPreferences getSharePreference() {
		if(mSharePreference == null)
		{
			// A named private file, separate from the default preferences that TrueDroidAppConfig
			// reads.
			mSharePreference = getSharedPreferences(APP_CONNECTION_SHAREPREFERENCE, MODE_PRIVATE);
		}
		return mSharePreference;
	}
}
