/*
 * Holds device and application descriptors, filled in one step by setTerminalData and read back
 * through getters; the OS name is fixed at "Android".
 */
package com.android.alog;

/**
 * 各種端末情報を保持するクラス.
 *
 */
class DataTerminal {

	private int    mLogVersion;
	private String mOsVersion;
	private String mModelName;
	private String mOsName          = "Android";  
	private String mApplicationName;
	private String mApplicationVersion;
	private String mSdkVersion;
	private int    mEnableGps;
	/**
	 * ログバージョン取得.
	 * 
	 */
	public int getLogVersion() {
		return mLogVersion;
	}
    /**
	 * OSバージョン取得.
	 * 
	 */
	public String getOsVersion() {
		return mOsVersion;
	}
	/**
	 * モデル名取得.
	 * 
	 */
	public String getModelName() {
		return mModelName;
	}
	/**
	 * OS名取得.
	 * 
	 */
	public String getOsName() {
		return mOsName;
	}
	/**
	 * アプリケーション名取得.
	 * 
	 */
	public String getApplicationName() {
		
		// A null application name reads back as "dummy". The other getters return their fields as
		// stored, null included.
		if (mApplicationName == null) {
			return "dummy";
		}
		
		return mApplicationName;
	}
	/**
	 * アプリケーションのバージョン取得.
	 * 
	 */
	public String getApplicationVersion() {
		
		return mApplicationVersion;
	}
	
	/**
	 * SDKバージョン取得.
	 * 
	 * @return version String
	 */
	public String getSdkVersion() {
		return mSdkVersion;
	}
	
	
	
	/**
	 * GPS利用フラグ取得.
	 * 
	 */
	public int getEnableGps() {
		return mEnableGps;
	}
	
	/**
	 * Overwrites every field except mOsName on each call. Before the first call, the ints read as
	 * 0 and the version and model strings as null.
	 */
	protected void setTerminalData( int logVersion,  String osVersion,    String modelName, 
			                        String applicationName, String applicationVersion,
			                        String sdkVersion, int gpsEnable) {
		
		mLogVersion    = logVersion;
		mOsVersion     = osVersion;
		mModelName     = modelName;
		mApplicationName    = applicationName;
		mApplicationVersion = applicationVersion;
		
		mSdkVersion = sdkVersion;
		mEnableGps      = gpsEnable;
	}
}
