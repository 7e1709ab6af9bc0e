package jp.evvetro.android;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.core.SettingsHelper;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.storage.PresetStore;
import jp.evvetro.android.obfuscated.wifi.WifiScanController;

/**
 * SDKの各種設定を行う。
 */
public final class PPSettingsManager {

	/**
	 * SDKに保持しているユーザーデータを削除する
	 *
	 * @param context コンテキスト
	 */
	public static void clearUserData(Context context) {
		SettingsHelper.clearUserData(context);
	}

	/**
	 * アプリの値を取得する
	 *
	 * @param context コンテキスト
	 * @return アプリの値
	 */
	public static String getAppValue(final Context context) {
		return MemberStore.getAppValue(context);
	}

	/**
	 * カスタムIDを取得する
	 *
	 * @param context コンテキスト
	 * @return カスタムID
	 */
	public static String getCustomId(final Context context) {
		return MemberStore.getExternalId(context);
	}

	/**
	 * 保存しているユーザーデータ群を取得する
	 *
	 * @param context コンテキスト
	 * @return 保存しているユーザーデータ群
	 */
	public static HashMap<String, String> getUserDataHash(final Context context) {
		return PresetStore.getUserDataHash(context);
	}

	/**
	 * ユーザーセグメントより、指定キーの値を取得する
	 *
	 * @param context コンテキスト
	 * @param key キー名
	 * @return 保存されていた値
	 */
	public static String getUserDataWithKey(final Context context, final String key) {
		// Reads one key from the pp_user_segments section.
		return AppConfigPrefs.getString(context, "pp_user_segments", key);
	}

	/**
	 * アプリの値を設定する
	 *
	 * @param context コンテキスト
	 * @param appVal アプリの値
	 */
	public static void setAppValue(final Context context, final String appVal) throws IllegalArgumentException {
		// The declared IllegalArgumentException can only come from SettingsHelper. Nothing is
		// checked here.
		SettingsHelper.setAppValue(context, appVal);
	}

	/**
	 * エリア更新の設定を行う
	 *
	 * @param context コンテキスト
	 * @param areaUpdate 設定
	 */
	public static void setAreaUpdate(Context context, boolean areaUpdate) {
		// Goes only to the logger instance. Nothing is saved by this class.
		PPLogger.getLogger(context).setAreaUpdate(areaUpdate);
	}

	/**
	 * 到着判定RSSI値を設定する。
	 *
	 * @param context コンテキスト
	 * @param rssi 到着判定RSSI値
	 */
	public static void setArriveRSSIThreshold(final Context context, final int rssi) {
		// Values like this are stored as given. This class range-checks only the Wi-Fi scan
		// intervals and the custom ID.
		MemberStore.setArriveRSSIThreshold(context, rssi);
	}

	/**
	 * iBeaconの退場判定の設定を行う。
	 *
	 * @param context コンテキスト
	 * @param seconds 設定値
	 */
	public static void setBeaconDepartDecision(final Context context, final int seconds) {
		MemberStore.setBeaconDepartDecision(context, seconds);
	}

	/**
	 * iBeaconの測位実行時間を設定する。
	 *
	 * @param context コンテキスト
	 * @param seconds 測位実行時間
	 */
	public static void setBeaconDetectExecutionTime(final Context context, final int seconds) {
		MemberStore.setBeaconDetectExecutionTime(context, seconds);
	}

	/**
	 * iBeaconの検知間隔を設定する。
	 *
	 * @param context コンテキスト
	 * @param seconds 検知間隔
	 */
	public static void setBeaconDetectIntervalTime(final Context context, final int seconds) {
		MemberStore.setBeaconDetectIntervalTime(context, seconds);
	}

	/**
	 * iBeacon受信ログの作成設定を行う
	 *
	 * @param context コンテキスト
	 * @param interval 設定値
	 */
	public static void setCreateLogBeaconSighting(final Context context, final int interval) {
		MemberStore.setCreateLogBeaconSighting(context, interval);
	}

	/**
	 * Wi-Fi受信ログの作成設定を行う
	 *
	 * @param context コンテキスト
	 * @param interval 設定値
	 */
	public static void setCreateLogWifiSighting(final Context context, final int interval) {
		MemberStore.setCreateLogWifiSighting(context, interval);
	}

	/**
	 * カスタムIDを設定する。
	 *
	 * @param context コンテキスト
	 * @param customId カスタムID (160文字以内)
	 * @throws IllegalArgumentException contextがnull、またはcustomIdが160文字より長い場合
	 */
	public static void setCustomId(final Context context, final String customId) throws IllegalArgumentException {
		// The context is checked first, so nothing is stored on failure. A null customId passes
		// through. Length counts UTF-16 chars: 160 is accepted, 161 throws.
		if(context == null) {
			throw new IllegalArgumentException("Context is null.");
		}
		if(customId != null) {
			if(customId.length() > 160) {
				throw new IllegalArgumentException("CustomId is longer than 160.");
			}
		}

		MemberStore.setCustomId(context, customId);
	}

	/**
	 * 退場判定RSSI値を設定する。
	 *
	 * @param context コンテキスト
	 * @param rssi 退場判定RSSI値
	 */
	public static void setDepartRSSIThreshold(final Context context, final int rssi) {
		MemberStore.setDepartRSSIThreshold(context, rssi);
	}

	/**
	 * エリアログのパラメータに詳細な位置情報を付与するかを設定する
	 *
	 * @param context コンテキスト
	 * @param flag フラグ
	 */
	public static void setFlagForAddDetailLocParamToAreaLog(Context context, boolean flag) {
		//設定値を保存する
		MemberStore.setFlagForAddDetailLocParamToAreaLog(context, flag);

		//Loggerクラスへ設定値を渡す
		PPLogger.getLogger(context).setFlagForAddDetailLocParamToAreaLog(flag);
	}

	/**
	 * 通知の有効/無効を設定する。
	 *
	 * @param context コンテキスト
	 * @param activeness 有効無効フラグ
	 */
	public static void setIsActiveNotification(final Context context, final boolean activeness) {
		// Delegated to SettingsHelper rather than written to MemberStore directly.
		SettingsHelper.setIsActiveNotification(context, activeness);
	}

	/**
	 * エラー通知の間隔を設定する。
	 *
	 * @param context コンテキスト
	 * @param accountCreateIntervalSecond 間隔
	 */
	public static void setNoticeErrorIntervalTime(Context context, int accountCreateIntervalSecond) {
		// Whatever the parameter name says, the value is stored as the error notice interval.
		MemberStore.setNoticeErrorIntervalTime(context, accountCreateIntervalSecond);
	}

	/**
	 * 1日あたりのエラー通知の上限回数を設定する。
	 *
	 * @param context コンテキスト
	 * @param interval 上限回数
	 */
	public static void setNoticeErrorLimitCountPerDay(Context context, int interval) {
		// The value named interval is stored as the daily upper limit of error notices.
		MemberStore.setNoticeErrorLimitCountPerDay(context, interval);
	}

	/**
	 * Notificationに使うLargeIconを指定する。
	 *
	 * @param context コンテキスト
	 * @param resid Resource ID
	 */
	public static void setNotificationLargeIcon(final Context context, final int resid) {
		MemberStore.setNotificationLargeIcon(context, resid);
	}

	/**
	 * Notificationに使うSmallIconを指定する。
	 *
	 * @param context コンテキスト
	 * @param resid Resource ID
	 */
	public static void setNotificationSmallIcon(final Context context, final int resid) {
		MemberStore.setNotificationSmallIcon(context, resid);
	}

	/**
	 * iBeacon到着ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds 設定値
	 */
	public static void setSendLogBeaconArrive(final Context context, final int seconds) {
		MemberStore.setSendLogBeaconArrive(context, seconds);
	}

	/**
	 * iBeacon退場ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds 設定値
	 */
	public static void setSendLogBeaconDepart(final Context context, final int seconds) {
		MemberStore.setSendLogBeaconDepart(context, seconds);
	}

	/**
	 * iBeacon受信ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds 設定値
	 */
	public static void setSendLogBeaconSighting(final Context context, final int seconds) {
		MemberStore.setSendLogBeaconSighting(context, seconds);
	}

	/**
	 * iBeacon開始ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds 設定値
	 */
	public static void setSendLogBeaconStart(final Context context, final int seconds) {
		MemberStore.setSendLogBeaconStart(context, seconds);
	}

	/**
	 * ジオエリア開始ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param areaid 設定値
	 */
	public static void setSendLogGeoAreaStart(final Context context, final int areaid) {
		// areaid is stored as this log's send setting.
		MemberStore.setSendLogGeoAreaStart(context, areaid);
	}

	/**
	 * ジオエリア退場ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param areaid 設定値
	 */
	public static void setSendLogGeoAreaLeft(final Context context, final int areaid) {
		MemberStore.setSendLogGeoAreaLeft(context, areaid);
	}

	/**
	 * ジオエリア滞在ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param areaid 設定値
	 */
	public static void setSendLogGeoAreaAt(final Context context, final int areaid) {
		MemberStore.setSendLogGeoAreaAt(context, areaid);
	}

	/**
	 * エラーログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param count 設定値
	 */
	public static void setSendLogError(final Context context, final int count) {
		MemberStore.setSendLogError(context, count);
	}

	/**
	 * クリックログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds　設定値
	 */
	public static void setSendLogClick(final Context context, final int seconds) {
		MemberStore.setSendLogClick(context, seconds);
	}

	/**
	 * impログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds　設定値
	 */
	public static void setSendLogImp(final Context context, final int seconds) {
		MemberStore.setSendLogImp(context, seconds);
	}

	/**
	 * Wi-Fi到着ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds　設定値
	 */
	public static void setSendLogWifiArrive(final Context context, final int seconds) {
		MemberStore.setSendLogWifiArrive(context, seconds);
	}

	/**
	 * Wi-Fi退場ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param count　設定値
	 */
	public static void setSendLogWifiDepart(final Context context, final int count) {
		MemberStore.setSendLogWifiDepart(context, count);
	}

	/**
	 * Wi-Fi受信ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds　設定値
	 */
	public static void setSendLogWifiSighting(final Context context, final int seconds) {
		MemberStore.setSendLogWifiSighting(context, seconds);
	}

	/**
	 * Wi-Fi開始ログの送信設定を行う。
	 *
	 * @param context　コンテキスト
	 * @param seconds　設定値
	 */
	public static void setSendLogWifiStart(final Context context, final int seconds) {
		MemberStore.setSendLogWifiStart(context, seconds);
	}

	/**
	 * 指定キーでユーザーデータを保存する。
	 *
	 * @param context　コンテキスト
	 * @param key キー名
	 * @param value 値
	 */
	public static void setUserDataWithKey(Context context, String key, String value) throws IllegalArgumentException {
		// The declared IllegalArgumentException can only come from SettingsHelper. Nothing is
		// checked here.
		SettingsHelper.setUserDataWithKey(context, key, value);
	}

	/**
	 * Wi-Fi検知ログを作成するか否かのフラグを設定する。
	 *
	 * @param context コンテキスト
	 * @param flag フラグ
	 */
	public static void setWifiCreateDetectLogFlag(final Context context, final boolean flag) {
		// Saved first, then passed to the WifiScanController singleton, so the controller gets the
		// new flag as well as the store.
		MemberStore.setWifiCreateDetectLogFlag(context, flag);
		WifiScanController.getInstance().setCreateDetectLogFlag(context, flag);
	}

	/**
	 * Wi-Fi詳細検知でのスキャン間隔を設定する。
	 *
	 * @param context コンテキスト
	 * @param seconds スキャン間隔（秒）
	 */
	public static void setWifiHighScanInterval(final Context context, final int seconds) {
		// Accepted only from 10 to 3600 seconds inclusive, with a non-null context. Anything else
		// is ignored silently and the old value stays, e.g. 5 is dropped and 3600 is kept.
		if (context != null && (10 <= seconds && 3600 >= seconds)) { // Wi-Fi詳細スキャン間隔は10秒以上かつ3600秒(1時間)以内
			MemberStore.setWifiHighScanInterval(context, seconds);
			WifiScanController.getInstance().setHighScanInterval(context, seconds);
		}
	}

	/**
	 * Wi-Fi低頻度検知でのスキャン間隔を設定する。
	 *
	 * @param context コンテキスト
	 * @param seconds スキャン間隔（秒）
	 */
	public static void setWifiLowScanInterval(final Context context, final int seconds) {
		// The range is 1 to 3600 seconds, so 0 or a negative value is ignored. Out-of-range input
		// changes nothing in the store or the controller.
		if (context != null && (0 < seconds && 3600 >= seconds)) { // Wi-Fi低頻度スキャン間隔は0秒より大きくかつ3600秒(1時間)以内
			MemberStore.setWifiLowScanInterval(context, seconds);
			WifiScanController.getInstance().setLowScanInterval(context, seconds);
		}
	}

	/**
	 * Wi-Fi訪問ログを作成しないか否かのフラグを設定する。
	 *
	 * @param context コンテキスト
	 * @param flag フラグ
	 */
	public static void setWifiNoCreateVisitLogFlag(final Context context, final boolean flag) {
		// Same order as the other Wi-Fi settings: store first, then pass to the controller.
		MemberStore.setWifiNoCreateVisitLogFlag(context, flag);
		WifiScanController.getInstance().setNoCreateVisitLogFlag(context, flag);
	}

}
