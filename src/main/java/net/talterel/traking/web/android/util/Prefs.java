/*
 * Reads SDK settings for a ParamKey from two sources in order: the SDK's private SharedPreferences
 * wins when it contains the key, otherwise the app's manifest meta-data is used. Lookups that find
 * nothing give null for strings or the caller's default for booleans.
 */
package net.talterel.traking.web.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import net.talterel.traking.web.android.config.Setting;
import net.talterel.traking.web.android.tracking.ParamKey;

/**
 * 設定ファイルユーティリティ
 */
public final class Prefs {
	
	/**
	 * SharedPreferencesの取得
	 * @param context
	 * @return
	 */
	public static SharedPreferences getPreferences(final Context context) {
		// Every setting, and the UUID kept by DeviceIdentifier, lives in this one file named by
		// Setting.preference.
		return context.getSharedPreferences(Setting.preference.getValue(), Context.MODE_PRIVATE);
	}
	
	/**
	 * SharedPreferenceのStringパラメータの取得
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getStringParam(final Context context, final ParamKey key) {
		String value = null;
		// SharedPreferenceから取得
		SharedPreferences preferences = getPreferences(context);
		// 値の保持をチェック
		if (preferences.contains(key.getKey())) {
			// A key present in preferences hides any manifest value, even if the stored value is
			// null.
			value = preferences.getString(key.getKey(), null);
		}
		// プロパティに設定がない場合はManifestから取得
		else {
			// A package lookup failure has already been logged by getMetaData and leaves the value
			// null.
			try {
				Bundle metaData = getMetaData(context);
				if (metaData != null)
					value = metaData.getString(key.getKey());
			}

			catch (NameNotFoundException e) {
			}

		}
		return value;
	}
	
	/**
	 * SharedPreferenceのbooleanパラメータの取得
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getBooleanParam(final Context context, final ParamKey key, final boolean defaultValue) {
		// The default is returned when neither preferences nor meta-data hold the key, and also
		// when the package lookup fails.
		boolean value = defaultValue;
		// SharedPreferenceから取得
		SharedPreferences preferences = getPreferences(context);
		// 値の保持をチェック
		if (preferences.contains(key.getKey())) {
			value = preferences.getBoolean(key.getKey(), defaultValue);
		}
		// プロパティに設定がない場合はManifestから取得
		else {
			// フラグの取得
			try {
				Bundle metaData = getMetaData(context);
				if (metaData != null)
					value = metaData.getBoolean(key.getKey(), defaultValue);
			}

			catch (NameNotFoundException e) {
			}

		}
		return value;
	}

	/**
	 * Application Metadataの取得
	 *
	 * @param context
	 * @return
	 */
	private static Bundle getMetaData(Context context) throws NameNotFoundException {
		try {
			// The returned metaData is null when the manifest declares no meta-data, which both
			// callers check.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;

		} catch (NameNotFoundException e) {
			Logger.error("ApplicationInfo", "取得に失敗しました", e);
			// The exception is rethrown after logging so each caller decides its own fallback.
			throw e;
		}
	}
	
}
