/*
 * Holds a snapshot of device identity, app version, battery, memory, storage and media-library
 * figures in plain private fields. Each field has one setter that stores the value and one getter
 * that returns it unchanged, with no validation, conversion or derived values. Callers fill it
 * piece by piece in any order and read back only what they set.
 */
package com.priravel.truedroid.model;

/**
 * 
 * 
 * 设备信息
 * 
 * 
 */
public class DeviceInformation {
	// 设备信息
	private String mDeviceID; // 设备ＩＤ
	private String mDeviceModel; // 设备型号
	private String mDeviceManufacturer; // 设备制造商
	/**
	 * Stored exactly as passed, with no range check such as 0 to 100, so any int, including a
	 * negative one, is kept.
	 */
	private int mBatteryLevel; // 电池电量
	/**
	 * Zero until setApiLevel is called, since no constructor fills any field.
	 */
	private int mApiLevel; // API 版本
	private String mOSName; // 操作系统名称
	private String mOSVersion; // 操作系统版本
	private String mVersionName; // 当前APP Version Name
	private int mVersionCode; // 当前APP Version Code

	// 内存、存储信息
	private long mMemoryAvailableSize; // 可用内存大小
	/**
	 * No check ties this to mMemoryAvailableSize, so a caller may store an available size larger
	 * than this total.
	 */
	private long mMemoryTotalSize; // 总内存大小
	private long mInternalAvailableSize; // 内置存储可用空间
	/**
	 * Like the memory pair, the internal and external totals accept any long, including negatives,
	 * and are never compared with their available sizes.
	 */
	private long mInternalTotalSize; // 内置存储总空间
	private long mExternalAvailableSize; // 外置存储可用空间
	private long mExternalTotalSize; // 外置存储总空间

	// 多媒体信息
	private long mMusicTotalCount; // 音频总数量
	/**
	 * Each media kind's count and size are separate longs, and nothing here derives a size from a
	 * count or adds them up.
	 */
	private long mMusicTotalSize; // 音频总大小
	private long mVideoTotalCount; // 视频总数量
	private long mVideoTotalSize; // 视频总大小
	private long mImageTotalCount; // 图片总数量
	private long mImageTotalSize; // 图片总大小

	/**
	 * Kept apart from the three media sizes, and this class computes no total across music, video,
	 * image and misc.
	 */
	private long mMiscTotalSize; // 其他（非多媒体）总大小

	// 电池充电状态
	private boolean mBatteryCharging; // 是否正在充电

	/**
	 * Until set, the ID and every other String field read back as null.
	 */
	public void setDeviceID(String deviceID) {
		mDeviceID = deviceID;
	}
	public String getDeviceID() {
		return mDeviceID;
	}
	public void setDeviceModel(String deviceModel) {
		mDeviceModel = deviceModel;
	}
	public String getDeviceModel() {
		return mDeviceModel;
	}
	public void setDeviceManufacturer(String deviceManufacturer) {
		mDeviceManufacturer = deviceManufacturer;
	}
	public String getDeviceManufacturer() {
		return mDeviceManufacturer;
	}
	public void setOSName(String OSName) {
		mOSName = OSName;
	}
	public String getOSName() {
		return mOSName;
	}
	public void setOSVersion(String OSVersion) {
		mOSVersion = OSVersion;
	}
	public String getOSVersion() {
		return mOSVersion;
	}
	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}
	public String getVersionName() {
		return mVersionName;
	}
	public void setVersionCode(int versionCode) {
		mVersionCode = versionCode;
	}
	public int getVersionCode() {
		return mVersionCode;
	}
	public void setBatteryLevel(int batteryLevel) {
		mBatteryLevel = batteryLevel;
	}
	public int getBatteryLevel() {
		return mBatteryLevel;
	}
	public int getApiLevel() {
		return mApiLevel;
	}
	public void setApiLevel(int apiLevel) {
		mApiLevel = apiLevel;
	}
	public void setMemoryTotalSize(long memoryTotalSize) {
		mMemoryTotalSize = memoryTotalSize;
	}
	/**
	 * Returns the total exactly as last set, with no unit conversion.
	 */
	public long getMemoryTotalSize() {
		return mMemoryTotalSize;
	}
	public void setMemoryAvailableSize(long memoryAvailableSize) {
		mMemoryAvailableSize = memoryAvailableSize;
	}
	public long getMemoryAvailableSize() {
		return mMemoryAvailableSize;
	}
	public void setInternalTotalSize(long internalTotalSize) {
		mInternalTotalSize = internalTotalSize;
	}
	public long getInternalTotalSize() {
		return mInternalTotalSize;
	}
	public void setInternalAvailableSize(long internalAvailableSize) {
		mInternalAvailableSize = internalAvailableSize;
	}
	public long getInternalAvailableSize() {
		return mInternalAvailableSize;
	}

	public void setExternalTotalSize(long externalTotalSize) {
		mExternalTotalSize = externalTotalSize;
	}
	public long getExternalTotalSize() {
		return mExternalTotalSize;
	}
	public void setExternalAvailableSize(long externalAvailableSize) {
		mExternalAvailableSize = externalAvailableSize;
	}
	public long getExternalAvailableSize() {
		return mExternalAvailableSize;
	}
	public void setMusicTotalCount(long musicTotalCount) {
		mMusicTotalCount = musicTotalCount;
	}
	public long getMusicTotalCount() {
		return mMusicTotalCount;
	}
	public void setMusicTotalSize(long musicTotalSize) {
		mMusicTotalSize = musicTotalSize;
	}
	public long getMusicTotalSize() {
		return mMusicTotalSize;
	}
	public void setVideoTotalCount(long videoTotalCount) {
		mVideoTotalCount = videoTotalCount;
	}
	public long getVideoTotalCount() {
		return mVideoTotalCount;
	}
	public void setVideoTotalSize(long videoTotalSize) {
		mVideoTotalSize = videoTotalSize;
	}
	public long getVideoTotalSize() {
		return mVideoTotalSize;
	}
	public void setImageTotalCount(long imageTotalCount) {
		mImageTotalCount = imageTotalCount;
	}
	public long getImageTotalCount() {
		return mImageTotalCount;
	}
	public void setImageTotalSize(long imageTotalSize) {
		mImageTotalSize = imageTotalSize;
	}
	public long getImageTotalSize() {
		return mImageTotalSize;
	}
	public void setMiscTotalSize(long miscTotalSize) {
		mMiscTotalSize = miscTotalSize;
	}
	public long getMiscTotalSize() {
		return mMiscTotalSize;
	}
	/**
	 * False until set, and independent of mBatteryLevel, so any level can be stored alongside
	 * either charging state.
	 */
	public void setBatteryCharging(boolean isBatteryCharging) {
		mBatteryCharging = isBatteryCharging;
	}
	public boolean getBatteryCharging() {
		return mBatteryCharging;
	}

}
