/*
 * Holds the UPnP device and service type constants, port and protocol settings, and the preference
 * keys for media sharing and server options. It wraps the app's default SharedPreferences with
 * typed getters and setters. Each setter writes one key with a synchronous commit, so a getter
 * called afterwards sees the new value. Getters supply defaults when a key is absent: audio, image
 * and video sharing default to on, and the server defaults to off.
 */
package com.priravel.truedroid.app;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;

public class TrueDroidAppConfig {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = TrueDroidAppConfig.class.getSimpleName();

	public static final UDADeviceType MEDIA_RENDERER = new UDADeviceType(
			"MediaRenderer");
	public static final UDADeviceType MEDIA_SERVER = new UDADeviceType(
			"MediaServer");

	public static final UDAServiceType CONTENT_DIRECTORT_SERVICE = new UDAServiceType(
			"ContentDirectory");
	public static final UDAServiceType AV_TRANSPORT_SERVICE = new UDAServiceType(
			"AVTransport");
	public static final UDAServiceType RENDERING_CONTROL_SERVICE = new UDAServiceType(
			"RenderingControl");
	public static final UDAServiceType CONNECTION_MANAGER_SERVICE = new UDAServiceType(
			"ConnectionManager");

	// broadcast/receive switch
	public static final boolean ENABLE_UPNP_BROADCAST = false;
	public static final boolean ENABLE_CRYPTOGRAPHY = true;

	public static final String CryptographyProtocolVersion = "1.0.0.0";
	public static final String MinimumCompatibilityProtocolVersion = "1.0.0.0";

	public static final String DLNA_AUDIO_SHARE_ENABLE = "dlna_audio_share_enable";
	public static final String DLNA_IMAGE_SHARE_ENABLE = "dlna_image_share_enable";
	public static final String DLNA_VIDEO_SHARE_ENABLE = "dlna_video_share_enable";
	
	public static final String DLNA_SERVER_ENABLE = "dlna_server_enable";
	public static final String DLNA_SERVER_FRIENDLYNAME = "dlna_server_friendlyname";
	public static final String DLNA_SERVER_UDN = "dlna_server_udn";
	
	public static final String ImageDirectory = "ImageDirectory";
	public static final String AudioDirectory = "AudioDirectory";
	public static final String VideoDirectory = "VideoDirectory";
	
	/**
	 * UPnP HTTP traffic and served content use separate default ports, 4320 and 4321.
	 */
	public static final int UPNP_HTTP_SERVER_DEFAULT_PORT = 4320;
	
	public static final int  CONTENT_HTTP_SERVER_DEFAULT_PORT = 4321;

	private final TrueDroidApp mApplication;
	private final SharedPreferences mPreferences;

	
	public TrueDroidAppConfig(TrueDroidApp appContext) {
		mApplication = appContext;
		// Uses the default preferences file of the application context, so any component reading
		// that file sees the same keys.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(appContext.getAndroidContext());
	}

	public boolean isDlnaAudioShareEnable() {
		return mPreferences.getBoolean(DLNA_AUDIO_SHARE_ENABLE, true);
	}
	
	public void setDlnaAudioShareEnable(boolean enable) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(DLNA_AUDIO_SHARE_ENABLE, enable);
		// commit writes synchronously, so the new value is stored before this method returns.
		editor.commit();
	}
	
	public boolean isDlnaImageShareEnable() {
		return mPreferences.getBoolean(DLNA_IMAGE_SHARE_ENABLE, true);
	}
	
	public void setDlnaImageShareEnable(boolean enable) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(DLNA_IMAGE_SHARE_ENABLE, enable);
		editor.commit();
	}
	
	public boolean isDlnaVideoShareEnable() {
		return mPreferences.getBoolean(DLNA_VIDEO_SHARE_ENABLE, true);
	}
	
	public void setDlnaVideoShareEnable(boolean enable) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(DLNA_VIDEO_SHARE_ENABLE, enable);
		editor.commit();
	}
	
	public boolean isDlnaServerEnable() {
		return mPreferences.getBoolean(DLNA_SERVER_ENABLE, false);
	}
	
	public void setDlnaServerEnable(boolean enable) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(DLNA_SERVER_ENABLE, enable);
		editor.commit();
	}
	
	public void setServerFriendlyName(String s) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(DLNA_SERVER_FRIENDLYNAME, s);
		editor.commit();
	}
	
	public String getServerFriendlyName() {
		// The default is built from the device model each time and is not stored, so it follows
		// the model until setServerFriendlyName saves a name.
		return mPreferences.getString(DLNA_SERVER_FRIENDLYNAME, "pConnect Server" + "(" + Build.MODEL + ")");
	}
	
	public void setServerUDN(String id) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(DLNA_SERVER_UDN, id);
		editor.commit();
	}
	
	public String getServerUDN() {
		// On the first call no id is stored, so a random UUID is generated and committed; later
		// calls return that same id, keeping the server identity stable across restarts unless
		// setServerUDN replaces it.
		String id = mPreferences.getString(DLNA_SERVER_UDN, null);
		if(id == null){
			SharedPreferences.Editor editor = mPreferences.edit();
			id = UUID.randomUUID().toString();
			editor.putString(DLNA_SERVER_UDN, id);
			editor.commit();
		}
		return id;
	}
	
}
