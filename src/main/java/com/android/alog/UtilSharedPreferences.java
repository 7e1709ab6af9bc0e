/*
 * Typed getters and setters over two private SharedPreferences files: "alog" holds log counters
 * and timestamps, and "alog_agreement" holds the single agreement flag. Every typed accessor goes
 * through getPreferenceData or setPreferenceData, which pick the file by key and choose long or
 * int access from fixed key lists, so a new key must be added to those lists in both methods.
 * deleteOldPreferences and updatePreferences are migration steps. The first moves the agreement
 * flag out of "alog" and clears "alog" when no log version is stored; the second derives the radio
 * count from the old daily count and then drops that old key.
 */
package com.android.alog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * UtilSharedPreferences
 *
 */
class UtilSharedPreferences {
	private static final String TAG = "UtilSharedPreferences";

	/**
	 * Keys of the "alog" file; each is always read and written with the one type its list in
	 * getPreferenceData and setPreferenceData gives it.
	 */
	private static final String LOG_VERSION = "log_version2";
	private static final String DAILY_LOG_CLEAR_TIME = "daily_log_clear_time2";
	private static final String COLLECTION_LOG_TIME = "collection_log_time2";
	private static final String COLLECTION_LOG_COUNT = "collection_log_count2";
	private static final String COLLECTION_RADIO_LOG_TIME = "collection_log_radio_time2";
	private static final String COLLECTION_RADIO_LOG_COUNT = "collection_log_radio_count2";
	private static final String DAILY_COLLECTION_LOG_COUNT = "daily_collection_log_count2";
	private static final String COLLECTION_TYPE_GPS_LOG_TIME = "collection_type_gps_log_time2";
	private static final String LOG_SEND_TIME = "log_send_time2";
	private static final String COLLECTION_TYPE_NON_GPS_COUNT = "collection_type_non_gps_count2";
	/**
	 * Boxed as Long so the (Long) casts in getPreferenceData succeed; an int 0 would box to
	 * Integer and fail that cast.
	 */
	private static final Long DEFAULT_LONG_VALUE = 0L;
	
	static final String PREFERENCE_NAME = "alog";
	static final String PREFERENCE_AGREEMENT_NAME = "alog_agreement";
	/**
	 * Key of the agreement flag; getPreferenceData and setPreferenceData route only this key to
	 * the "alog_agreement" file, as a boolean.
	 */
	static String AGREEMENT_ON = "alog_agreement_on";

	/**
	 * <p>
	 * deletePreferenceData
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param key
	 *            String
	 * @param prefType
	 *            String
	 * @return boolean
	 */
	private static synchronized boolean deletePreferenceData(Context context, String key, String prefType) {
		// Synchronized on the class, like getPreferenceData and setPreferenceData, so single
		// reads, writes and removals do not interleave.
		DebugLog.debugLog(TAG, "start - deletePreferenceData(Context,String,String)");
		boolean ret = false;
		// Null inputs return false without touching any file.
		if( context == null || key == null || prefType == null) {
			DebugLog.debugLog(TAG, "end - param null deletePreferenceData(Context,String,String)");
			return ret;
		}

		// commit writes synchronously and returns whether the change was stored.
		ret = getPreference(context, prefType).edit().remove(key).commit();
		DebugLog.debugLog(TAG, "end - deletePreferenceData(Context,String,String) Preference delete =" + ret );

		return ret;
	}
	
	/**
	 * deleteOldPreferences
	 * @param context Context
	 */
	static void deleteOldPreferences(Context context) {
		DebugLog.debugLog(TAG, "start - deleteOldPreferences(Context)");
		// migrates the agreement flag to its own preference file if needed
		getServiceEnableOnPref(context);
		// getLogVersion returns its default of -1 when LOG_VERSION is absent or stored with
		// another type; only then is "alog" cleared.
		if (getLogVersion(context) == -1) {
			DebugLog.debugLog(TAG, "delete old preferences - deleteOldPreferences(Context)");
			deletePreferences(context);
		}
		DebugLog.debugLog(TAG, "end - deleteOldPreferences(Context)");
	}
	
	/**
	 * deletePreferences
	 * @param context Context
	 */
	static void deletePreferences(Context context) {
		DebugLog.debugLog(TAG, "start - deletePreferences(Context)");
		// Clears only the file named "alog" on API 11 and up; the agreement flag lives in
		// "alog_agreement" there and survives.
		getPreference(context, PREFERENCE_NAME).edit().clear().commit();
		DebugLog.debugLog(TAG, "end - deletePreferences(Context)");
	}

	
	/**
	 * getAllPreferences
	 * @param context Context
	 * @return Map
	 */
	static Map<String, ?> getAllPreferences(Context context) {
		DebugLog.debugLog(TAG, "start - getAllPreferences(Context)");
        Map<String, ?> all = null; 
        SharedPreferences pref = getPreference(context, PREFERENCE_NAME);
        try {
        	// Holds only the "alog" file, not the agreement file; stays null if getAll throws.
        	all = pref.getAll();
        	} catch(ClassCastException e) {
        	DebugLog.errorLog(TAG, "ClassCastException1",e);
        }
		DebugLog.debugLog(TAG, "end1 - getAllPreferences(Context)");
        return all;
	}

	/**
	 * <p>
	 * getCollectionGPSLogTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return long
	 */
	static long getCollectionGPSLogTime(Context context) {
		DebugLog.debugLog(TAG, "start - getCollectionGPSLogTime(Context)");
		// Each getter unboxes the Object from getPreferenceData; the cast must match the type list
		// its key sits in there, or it throws. Unset keys give the default, here 0.
		final long pref = (Long) getPreferenceData(context,
				COLLECTION_TYPE_GPS_LOG_TIME, DEFAULT_LONG_VALUE);
		DebugLog.debugLog(TAG, "end - getCollectionGPSLogTime(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getCollectionLogCount
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return int
	 */
	static int getCollectionLogCount(Context context) {
		DebugLog.debugLog(TAG, "start - getCollectionLogCount(Context)");
		final int pref = (Integer) getPreferenceData(context,
				COLLECTION_LOG_COUNT, 0);
		DebugLog.debugLog(TAG, "end - getCollectionLogCount(Context)");
		return pref;
	}
	
	/**
	 * <p>
	 * getCollectionLogTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return long
	 */
	static long getCollectionLogTime(Context context) {
		DebugLog.debugLog(TAG, "start - getCollectionLogTime(Context)");
		final long pref = (Long) getPreferenceData(context,
				COLLECTION_LOG_TIME, DEFAULT_LONG_VALUE);
		DebugLog.debugLog(TAG, "end - getCollectionLogTime(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getCollectionNonGPSCount
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return int
	 */
	static int getCollectionNonGPSCount(Context context) {
		DebugLog.debugLog(TAG, "start - getCollectionNonGPSCount(Context)");
		final int pref = (Integer) getPreferenceData(context,
				COLLECTION_TYPE_NON_GPS_COUNT, 0);
		DebugLog.debugLog(TAG, "end - getCollectionNonGPSCount(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getCollectionRadioLogCount
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return int
	 */
	static int getCollectionRadioLogCount(Context context) {
		DebugLog.debugLog(TAG, "start - getCollectionRadioLogCount(Context)");
		final int pref = (Integer) getPreferenceData(context,
				COLLECTION_RADIO_LOG_COUNT, 0);
		DebugLog.debugLog(TAG, "end - getCollectionRadioLogCount(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getCollectionRadioLogTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return long
	 */
	static long getCollectionRadioLogTime(Context context) {
		DebugLog.debugLog(TAG, "start - getCollectionRadioLogTime(Context)");
		final long pref = (Long) getPreferenceData(context,
				COLLECTION_RADIO_LOG_TIME, DEFAULT_LONG_VALUE);
		DebugLog.debugLog(TAG, "end - getCollectionRadioLogTime(Context)");
		return pref;
	}
	
	/**
	 * getDailyCollectionLogCount
	 * @param context Context
	 * @return int
	 */
	private static int getDailyCollectionLogCount(Context context) {
		DebugLog.debugLog(TAG, "start - getDailyCollectionLogCount(Context)");
		// Read only by updatePreferences in this class, which then deletes this key, so later
		// reads return 0.
		final int pref = (Integer) getPreferenceData(context,
				DAILY_COLLECTION_LOG_COUNT, 0);
		DebugLog.debugLog(TAG, "end - getDailyCollectionLogCount(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getDailyLogClearTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return long
	 */
	static long getDailyLogClearTime(Context context) {
		DebugLog.debugLog(TAG, "start - getDailyLogClearTime(Context)");
		final long pref = (Long) getPreferenceData(context,
				DAILY_LOG_CLEAR_TIME, DEFAULT_LONG_VALUE);
		DebugLog.debugLog(TAG, "end - getDailyLogClearTime(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getLogSendTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return long
	 */
	static long getLogSendTime(Context context) {
		DebugLog.debugLog(TAG, "start - getLogSendTime(Context)");
		final long pref = (Long) getPreferenceData(context, LOG_SEND_TIME,
				DEFAULT_LONG_VALUE);
		DebugLog.debugLog(TAG, "end - getLogSendTime(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getLogVersion
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @return int
	 */
	static int getLogVersion(Context context) {
		DebugLog.debugLog(TAG, "start - getLogVersion(Context)");
		// -1 is the "never written" marker that deleteOldPreferences checks for.
		final int pref = (Integer) getPreferenceData(context, LOG_VERSION, -1);
		DebugLog.debugLog(TAG, "end - getLogVersion(Context)");
		return pref;
	}

	/**
	 * <p>
	 * getPreference
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param prefType
	 *            String
	 * @return SharedPreferences
	 */
	@SuppressLint("InlinedApi")
	private static SharedPreferences getPreference(Context context, String prefType) {
		SharedPreferences pref = null;
		// Below API 11 both names map to the one default preferences file, so "alog" and
		// "alog_agreement" share storage and clearing "alog" also removes the flag.
		if (Build.VERSION.SDK_INT < 11) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
		} else {
			// MODE_PRIVATE makes the file readable only by this app.
			pref = context.getSharedPreferences(prefType, Context.MODE_PRIVATE);
		}
		return pref;
	}

	/**
	 * <p>
	 * getPreferenceData
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param key
	 *            String
	 * @param defVal
	 *            Object
	 * @return Object
	 */
	private static synchronized Object getPreferenceData(Context context,
			String key, Object defVal) {
		DebugLog.debugLog(TAG, "start - getPreferenceData(Context,String,Object)");
		SharedPreferences pref = null;
		Object ret = null;
		if (key == null || defVal == null) {
			DebugLog.debugLog(TAG, "end2 - setPreferenceData(Context,String,Object)");
			return ret;
		}
		
		try {
			// The agreement key is read from its own file as a boolean; every other key comes from
			// "alog".
			if( key.equals(AGREEMENT_ON) ) {
				pref = getPreference(context, PREFERENCE_AGREEMENT_NAME);
				ret = pref.getBoolean(key, (Boolean) defVal);
			} else {
				pref = getPreference(context, PREFERENCE_NAME);
				// Timestamp keys are read as long.
				if (key.equals(DAILY_LOG_CLEAR_TIME)
					|| key.equals(COLLECTION_LOG_TIME)
					|| key.equals(COLLECTION_RADIO_LOG_TIME)
					|| key.equals(COLLECTION_TYPE_GPS_LOG_TIME)
					|| key.equals(LOG_SEND_TIME)
				) {
					ret = pref.getLong(key, (Long) defVal);
				} else if (key.equals(LOG_VERSION)
					|| key.equals(COLLECTION_LOG_COUNT)
					|| key.equals(COLLECTION_RADIO_LOG_COUNT)
					|| key.equals(DAILY_COLLECTION_LOG_COUNT)
					|| key.equals(COLLECTION_TYPE_NON_GPS_COUNT)
					) {
					// Version and count keys are read as int; a key in neither list leaves ret
					// null.
					ret = pref.getInt(key, (Integer) defVal);
				}
			}
		} catch(ClassCastException e) {
			DebugLog.errorLog(TAG, "ClassCastException1",e);
			// A value stored with another type makes the typed getter throw, and the default is
			// returned instead: log_version2 stored as a long reads as -1.
			ret = defVal;
		}
		DebugLog.debugLog(TAG, "end - getPreferenceData(Context,String,Object) ret =" + ret );

		return ret;
	}

	/**
	 * getServiceEnableOnPref
	 * @param context Context
	 * @return boolean
	 */
	static boolean getServiceEnableOnPref(Context context) {
		DebugLog.debugLog(TAG, "start - getServiceEnableOnPref(Context)");
		boolean ret = false;
		SharedPreferences pref = null;
		pref = getPreference(context, PREFERENCE_NAME);
		// A flag still found in "alog" is moved: read, removed from "alog", then written to
		// "alog_agreement".
		if (pref.contains(AGREEMENT_ON)) {
			ret = pref.getBoolean(AGREEMENT_ON, false);
			// Removal comes before the write so that below API 11, where both names share one
			// file, the rewritten flag is not deleted again.
			deletePreferenceData(context, AGREEMENT_ON, PREFERENCE_NAME);
			setPreferenceData(context, AGREEMENT_ON, ret);
			DebugLog.debugLog(TAG, "getServiceEnableOnPref(Context) Old Version ret:" + ret);
		} else {
			// With no old copy, the flag is read from "alog_agreement" and defaults to false.
			ret = (Boolean) getPreferenceData(context, AGREEMENT_ON, false);
			DebugLog.debugLog(TAG, "getServiceEnableOnPref(Context) ret:" + ret);
		}
		return ret;
	}

	/**
	 * setCollectionGPSLogTime
	 * @param context Context
	 * @param value long
	 * @return boolean
	 */
	static boolean setCollectionGPSLogTime(Context context, long value) {
		DebugLog.debugLog(TAG, "start - setCollectionGPSLogTime(Context, String)");
		DebugLog.debugLog(TAG, "end - setCollectionGPSLogTime(Context, String)");
		// The long argument autoboxes to Long, matching the long branch of setPreferenceData.
		return setPreferenceData(context, COLLECTION_TYPE_GPS_LOG_TIME, value);
	}
	
	/**
	 * setCollectionLogCount
	 * @param context Context
	 * @param value int
	 * @return boolean
	 */
	static boolean setCollectionLogCount(Context context, int value) {
		DebugLog.debugLog(TAG, "start - setCollectionLogCount(Context, String)");
		DebugLog.debugLog(TAG, "end - setCollectionLogCount(Context, String)");
		// The int argument autoboxes to Integer, matching the int branch of setPreferenceData.
		return setPreferenceData(context, COLLECTION_LOG_COUNT, value);
	}
	
	/**
	 * setCollectionLogTime
	 * @param context Context
	 * @param value long
	 * @return boolean
	 */
	static boolean setCollectionLogTime(Context context, long value) {
		DebugLog.debugLog(TAG, "start - setCollectionLogTime(Context, long)");
		DebugLog.debugLog(TAG, "end - setCollectionLogTime(Context, long)");
		return setPreferenceData(context, COLLECTION_LOG_TIME, value);
	}
	
	/**
	 * setCollectionNonGPSCount
	 * @param context Context
	 * @param value int
	 * @return boolean
	 */
	static boolean setCollectionNonGPSCount(Context context, int value) {
		DebugLog.debugLog(TAG, "start - setCollectionNonGPSCount(Context, String)");
		DebugLog.debugLog(TAG, "end - setCollectionNonGPSCount(Context, String)");
		return setPreferenceData(context, COLLECTION_TYPE_NON_GPS_COUNT, value);
	}

	/**
	 * <p>
	 * setCollectionRadioLogCount
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param value
	 *            int
	 * @return boolean
	 */
	static boolean setCollectionRadioLogCount(Context context, int value) {
		DebugLog.debugLog(TAG, "start - setCollectionRadioLogCount(Context, long)");
		DebugLog.debugLog(TAG, "end - setCollectionRadioLogCount(Context, long)");
		return setPreferenceData(context, COLLECTION_RADIO_LOG_COUNT, value);
	}

	/**
	 * <p>
	 * setCollectionRadioLogTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param value
	 *            long
	 * @return boolean
	 */
	static boolean setCollectionRadioLogTime(Context context, long value) {
		DebugLog.debugLog(TAG, "start - setCollectionRadioLogTime(Context, long)");
		DebugLog.debugLog(TAG, "end - setCollectionRadioLogTime(Context, long)");
		return setPreferenceData(context, COLLECTION_RADIO_LOG_TIME, value);
	}
	/**
	 * <p>
	 * setDailyLogClearTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param value
	 *            long
	 * @return boolean
	 */
	static boolean setDailyLogClearTime(Context context, long value) {
		DebugLog.debugLog(TAG, "start - setDailyLogClearTime(Context, long)");
		DebugLog.debugLog(TAG, "end - setDailyLogClearTime(Context, long)");
		return setPreferenceData(context, DAILY_LOG_CLEAR_TIME, value);
	}

	/**
	 * <p>
	 * setLogSendTime
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param value
	 *            long
	 * @return boolean
	 */
	static boolean setLogSendTime(Context context, long value) {
		DebugLog.debugLog(TAG, "start - setLogSendTime(Context, long)");
		DebugLog.debugLog(TAG, "end - setLogSendTime(Context, long)");
		return setPreferenceData(context, LOG_SEND_TIME, value);
	}

	/**
	 * <p>
	 * setLogVersion
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param value
	 *            int
	 * @return boolean
	 */
	static boolean setLogVersion(Context context, int value) {
		DebugLog.debugLog(TAG, "start - setLogVersion(Context, String)");
		DebugLog.debugLog(TAG, "end - setLogVersion(Context, String)");
		return setPreferenceData(context, LOG_VERSION, value);
	}

	/**
	 * <p>
	 * setPreferenceData
	 * </p>
	 * 
	 * @param context
	 *            Context
	 * @param key
	 *            String
	 * @param value
	 *            Object
	 * @return boolean
	 */
	private static synchronized boolean setPreferenceData(Context context,
			String key, Object value) {
		DebugLog.debugLog(TAG, "start - setPreferenceData(Context,String,Object)");
		SharedPreferences pref = null;
		boolean result = false;
		// A null key or value writes nothing and returns false.
		if (key == null || value == null) {
			DebugLog.debugLog(TAG, "end2 - setPreferenceData(Context,String,Object)");
			return false;
		}
		
		if( key.equals(AGREEMENT_ON) ) {
			pref = getPreference(context, PREFERENCE_AGREEMENT_NAME);
			// commit writes synchronously and returns whether the change was stored.
			result = pref.edit().putBoolean(key, (Boolean) value).commit();
		} else {
			pref = getPreference(context, PREFERENCE_NAME);
			if (key.equals(DAILY_LOG_CLEAR_TIME)
				|| key.equals(COLLECTION_LOG_TIME)
				|| key.equals(COLLECTION_RADIO_LOG_TIME)
				|| key.equals(COLLECTION_TYPE_GPS_LOG_TIME)
				|| key.equals(LOG_SEND_TIME)) {
				// The cast must match: an Integer passed for a timestamp key throws
				// ClassCastException, and this method does not catch it.
				result = pref
						.edit()
						.putLong(key, (Long) value)
						.commit();
			} else if (key.equals(LOG_VERSION)
				|| key.equals(COLLECTION_LOG_COUNT)
				|| key.equals(COLLECTION_RADIO_LOG_COUNT)
				|| key.equals(DAILY_COLLECTION_LOG_COUNT)
				|| key.equals(COLLECTION_TYPE_NON_GPS_COUNT)
			) {
				// Version and count keys are stored as int; a key in neither list writes nothing
				// and returns false.
				result = pref
						.edit()
						.putInt(key, (Integer) value)
						.commit();
			}
		}
		DebugLog.debugLog(TAG, "end - setPreferenceData(Context,String,Object) Preference commit : " + result);
		return result;
	}

	/**
	 * setServiceEnableOnPref
	 * @param context Context
	 * @param value boolean
	 * @return boolean
	 */
	static boolean setServiceEnableOnPref(Context context, boolean value) {
		DebugLog.debugLog(TAG, "start - setServiceEnableOnPref(Context, boolean)");
		DebugLog.debugLog(TAG, "end - setServiceEnableOnPref(Context, boolean)");
		// On API 11 and up this writes to "alog_agreement", never to the old location in "alog".
		return setPreferenceData(context, AGREEMENT_ON, value);
	}

	/**
	 * updatePreferences
	 * @param context Context
	 */
	static void updatePreferences(Context context) {
		DebugLog.debugLog(TAG, "start - updatePreferences(Context)");
		SharedPreferences pref = null;
		pref = getPreference(context, PREFERENCE_NAME);
		// The radio count is derived only while its key is absent, so once it is written later
		// calls do not recompute it.
		if (!pref.contains(COLLECTION_RADIO_LOG_COUNT)) {
			DebugLog.debugLog(TAG, "update CollectionRadio LogCount");
			final int dailyCount = getDailyCollectionLogCount(context);
			final int normalCount = getCollectionLogCount(context);
			// Radio count is daily minus normal, floored at 0: daily 10 and normal 7 give 3; daily
			// 4 and normal 6 give -2, stored as 0.
			int radioCount = dailyCount - normalCount;
			if (radioCount < 0) {
				radioCount = 0;
			}
			setCollectionRadioLogCount(context, radioCount);
		}
		// The old daily key is removed on every call, after its value has been used above.
		deletePreferenceData(context, DAILY_COLLECTION_LOG_COUNT, PREFERENCE_NAME);
		DebugLog.debugLog(TAG, "end - updatePreferences(Context)");
	}

}
