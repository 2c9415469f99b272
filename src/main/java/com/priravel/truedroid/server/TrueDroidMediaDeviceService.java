/*
 * Answers remote device-information requests by filling a DeviceInformation with identity, app
 * version, battery, memory, media-library totals and storage sizes, then serialising it with
 * TrueDroidParser. The device ID is created once and persisted in shared preferences, so it stays
 * the same across restarts. The register and unregister actions return empty strings.
 */
package com.priravel.truedroid.server;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.priravel.truedroid.action.BatteryReceiver;
import com.priravel.truedroid.app.AppUtils;
import com.priravel.truedroid.app.TrueDroidAppImpl;
import com.priravel.truedroid.model.DeviceInformation;
import com.priravel.truedroid.support.AbstractMediaDeviceService;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.profile.RemoteClientInfo;

public class TrueDroidMediaDeviceService extends AbstractMediaDeviceService {

    private static final Logger logger = Logger.getLogger(TrueDroidMediaDeviceService.class.getName());
    
    private static final String PREF_UNIQUE_DEVICE_ID = "PREF_UNIQUE_DEVICE_ID";
    
    private TrueDroidAppImpl mApplication;
    private String uniqueID = null;
    
	public TrueDroidMediaDeviceService(Context context) {
		mApplication = (TrueDroidAppImpl)context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent callers cannot produce two different IDs. The value is
	 * cached in the field after the first lookup, and a random UUID is created and committed only
	 * when none has been stored yet.
	 */
	public synchronized String generateDeviceID() {
		if (uniqueID == null) { 
			final SharedPreferences sharedPrefs = mApplication.getSharedPreferences(PREF_UNIQUE_DEVICE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_DEVICE_ID, null);
			if (uniqueID == null) { 
				uniqueID = UUID.randomUUID().toString();
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_DEVICE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateDeviceInformation(DeviceInformation deviceInfo) throws Exception {
		
		deviceInfo.setDeviceID(generateDeviceID());
		deviceInfo.setDeviceModel(Build.MODEL);
		deviceInfo.setDeviceManufacturer(Build.MANUFACTURER);
		deviceInfo.setOSName("Android");
		deviceInfo.setOSVersion(Build.VERSION.RELEASE);
		deviceInfo.setApiLevel(Build.VERSION.SDK_INT);
		final AppUtils.Version version = AppUtils.getInstance().getAppVersion();
		if (version != null) {
			deviceInfo.setVersionName(version.versionName != null ? version.versionName : "");
			deviceInfo.setVersionCode(version.versionCode);
		}
		
		deviceInfo.setBatteryLevel(BatteryReceiver.mBatteryLevel);
		deviceInfo.setBatteryCharging(BatteryReceiver.mIsCharging);
		
		final ActivityManager am = (ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);

		// totalMem exists only from API 16 (Jelly Bean), so older systems read the total from
		// /proc/meminfo instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			deviceInfo.setMemoryTotalSize(memoryInfo.totalMem);			
		} else {
			deviceInfo.setMemoryTotalSize(getTotalRAM());
		}
		deviceInfo.setMemoryAvailableSize(memoryInfo.availMem);
		
		{
			// Each query returns a single row: the number of items and the sum of their byte sizes
			// on external storage. If the cursor is null or has no row, these counts are not set
			// here.
			final String[] columns = {"COUNT(*)","SUM(_size)"};
			Cursor c = mApplication.getContentResolver().query(MediaStore.Audio.Media.getContentUri("external"), columns, null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					deviceInfo.setMusicTotalCount(c.getLong(0));
					deviceInfo.setMusicTotalSize(c.getLong(1));
					c.close();
				}
			} 
			
			c = mApplication.getContentResolver().query(MediaStore.Video.Media.getContentUri("external"), columns, null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					deviceInfo.setVideoTotalCount(c.getLong(0));
					deviceInfo.setVideoTotalSize(c.getLong(1));
					c.close();
				}
			} 

			c = mApplication.getContentResolver().query(MediaStore.Images.Media.getContentUri("external"), columns, null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					deviceInfo.setImageTotalCount(c.getLong(0));
					deviceInfo.setImageTotalSize(c.getLong(1));
					c.close();
				}
			}		
		}
		
		{
			// Sizes are block count times block size in long arithmetic; for example, 1,000,000
			// blocks of 4096 bytes gives 4,096,000,000 bytes, which is beyond the int range.
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			deviceInfo.setInternalTotalSize(totalBlocks * blockSize);
			deviceInfo.setInternalAvailableSize(availableBlocks * blockSize);			
		}
		
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			deviceInfo.setExternalTotalSize(totalBlocks * blockSize);
			deviceInfo.setExternalAvailableSize(availableBlocks * blockSize);			
		}
		
		// Misc is used internal plus used external storage minus the three media totals, clamped
		// at 0. For example, 6 GB used internal + 2 GB used external - 5 GB of media gives 3 GB.
		long miscTotalSize = deviceInfo.getInternalTotalSize() - deviceInfo.getInternalAvailableSize() +
				deviceInfo.getExternalTotalSize() - deviceInfo.getExternalAvailableSize() - 
				deviceInfo.getMusicTotalSize() - deviceInfo.getVideoTotalSize() - deviceInfo.getImageTotalSize();
		deviceInfo.setMiscTotalSize(Math.max(0, miscTotalSize));
	}

	@Override
	public String getDeviceInformation(RemoteClientInfo remoteClientInfo) throws ActionException {
		String s = "";
		try {
			// Access is checked before any data is gathered. Any exception, including a refused
			// client, is logged and rethrown as an ActionException via actionFailure.
			checkClientAccess(remoteClientInfo);
			DeviceInformation d = new DeviceInformation();
			TrueDroidParser p = new TrueDroidParser();
			
			updateDeviceInformation(d);
			s = p.generateDeviceInformation(d);
			
		}
		catch (Exception e) {
			logger.severe(e.getMessage());
			throw actionFailure(e);
		}
		
		return s;
	}

	/**
	 * Registration is accepted without doing anything and answers with an empty string;
	 * unregisterDevice below behaves the same way.
	 */
	@Override
	public String registerDevice(String deviceID, RemoteClientInfo remoteClientInfo) throws ActionException {
		return "";
	}

	@Override
	public String unregisterDevice(String deviceID, RemoteClientInfo remoteClientInfo) throws ActionException {
		return "";
	}

	/**
	 * Reads the first line of /proc/meminfo, the MemTotal entry in kB. For example, "MemTotal:
	 * 2048000 kB" splits into ["MemTotal:", "2048000", "kB"] and gives 2048000 * 1024 =
	 * 2,097,152,000 bytes. Multiplying by 1024L keeps the product in long; on an I/O error the
	 * method returns 0.
	 */
	private long getTotalRAM() {

	    RandomAccessFile reader = null;
	    String memTotalLine = null;
	    try {
	        reader = new RandomAccessFile("/proc/meminfo", "r");
	        memTotalLine = reader.readLine();

	        // value is in kB, convert to bytes
	        String[] values = memTotalLine.split("\\s+");

	        return Integer.valueOf(values[1]) * 1024L;
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return 0;
	}
}
