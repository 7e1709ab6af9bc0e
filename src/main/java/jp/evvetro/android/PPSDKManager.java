/*
 * Static entry point for the SDK. Most methods forward to a singleton or a stored-state helper:
 * ServiceController starts and stops services and detection, ConversionManager handles conversion
 * URLs, ServiceState reports running flags, and preference stores hold tokens and IDs. The
 * Activity overloads of serviceStartWithAppId and of the three start methods check runtime
 * permissions on API 23 and later; they request any that are missing and return without starting.
 * The Context overloads start directly. validateConversionWithApplicationOpenUrl checks a token in
 * the launch Intent against one kept in shared preferences.
 */
package jp.evvetro.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.conversion.ConversionValidator;
import jp.evvetro.android.obfuscated.conversion.TokenEncoder;
import jp.evvetro.android.obfuscated.core.ConversionManager;
import jp.evvetro.android.obfuscated.core.ServiceController;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.storage.CredentialPrefs;
import jp.evvetro.android.obfuscated.preference.ServiceState;
import jp.evvetro.android.obfuscated.prefs.MemberStore;

/**
 * SDKのサービス系を一括管理する
 */
public final class PPSDKManager {

	/** 位置情報の権限取りに使用。 */
	public static final int PERMISSION_LOCATION_REQUEST_CODE = 62301;

	/** ストレージの権限取りに使用。 */
	public static final int PERMISSION_STORAGE_REQUEST_CODE = 62302;

	/**
	 * Wi-Fi向けの通知処理を呼び出す。
	 *
	 * @param context コンテキスト
	 * @param appid アプリID
	 * @param listener リスナー
	 */
	public static void callNotificationForWifi(final Context context, final String appid, final PPSDKManagerListener listener) {
		ServiceController.getInstance().callNotificationForWifi(context, appid, listener);
	}

	/**
	 * ユーザーアプリ通知がクリックされたことを通知する。
	 *
	 * @param context コンテキスト
	 * @param senderidForGCM 文字列パラメータ
	 * @param listener クリック通知用リスナー
	 */
	public static void didClickUserAppNotification(final Context context, final String senderidForGCM, final PPSDKClickUserAppNotificationListener listener) {
		ServiceController.getInstance().didClickUserAppNotification(context, senderidForGCM, listener);
	}

	/**
	 * コールバックURLよりコンバージョンURLを取得する。
	 *
	 * @param context コンテキスト
	 * @param callbackurl コールバックURL
	 * @return コンバージョンURL
	 */
	public static String getConversionUrlWithCallbackUrl(final Context context, final String callbackurl) {
		// The no-option form passes a null option map, so both overloads share one
		// ConversionManager path.
		return ConversionManager.getInstance().getConversionUrl(context, callbackurl, null);
	}

	/**
	 * コールバックURLよりコンバージョンURLを取得する。
	 * 
	 * オプションとして追加パラメータを付与できる。
	 * 
	 * @param context コンテキスト
	 * @param callbackurl コールバックURL
	 * @param option 追加パラメータ
	 * @return コンバージョンURL
	 */
	public static String getConversionUrlWithCallbackUrl(final Context context, final String callbackurl, final HashMap<String, String> option) {
		return ConversionManager.getInstance().getConversionUrl(context, callbackurl, option);
	}

	/**
	 * デバイストークンを返す。
	 *
	 * @param context コンテキスト
	 * @return デバイストークン
	 */
	public static String getDeviceToken(final Context context) {
		return CredentialPrefs.getDeviceToken(context);
	}

	/**
	 * SDKが保持しているプロファイルパスポートの端末固有IDを返す。
	 *
	 * @param context コンテキスト
	 * @return 端末固有ID
	 */
	public static String getPPUUID(Context context) {
		ServiceController.getInstance();
		// The UUID is read from the CredentialStore instance obtained for this Context.
		return CredentialStore.getInstance(context).getUuid();
	}

	/**
	 * メッセージ通知の有効/無効状態を取得する
	 *
	 * @param context コンテキスト
	 * @return 設定されている通知状態
	 */
	public static boolean isActiveNotification(final Context context) {
		return MemberStore.isPushEnabled(context);
	}

	/**
	 * iBeaconサービスが稼働中か否かを返す。
	 * 
	 * @param context コンテキスト。
	 * @return サービスが稼働中の場合True、未稼働の場合False。
	 */
	public static boolean isBeaconStarted(final Context context) {
		return ServiceState.isBeaconStarted(context);
	}

	/**
	 * ジオエリアサービスが稼働中か否かを返す。
	 * 
	 * @param context コンテキスト。
	 * @return サービスが稼働中の場合True、未稼働の場合False。
	 */
	public static boolean isGeoAreaStarted(final Context context) {
		return ServiceState.isGeoAreaStarted(context);
	}

	/**
	 * サービスの稼働有無確認
	 *
	 * @param context コンテキスト
	 * @return サービスが未稼働の場合は<b>false</b>、もし稼働中の場合は<b>true</b>が返る。
	 */
	public static boolean isServiceStarted(Context context) {
		// This is the SDK-wide flag that serviceStartWithAppId(Activity) checks before deciding
		// whether to ask for permissions.
		return ServiceState.isSdkStarted(context);
	}

	/**
	 * Wi-Fiサービスが稼働中か否かを返す。
	 * 
	 * @param context コンテキスト。
	 * @return サービスが稼働中の場合True、未稼働の場合False。
	 */
	public static boolean isWifiStarted(final Context context) {
		return ServiceState.isWifiStarted(context);
	}

	/**
	 * コールバックURLよりコンバージョンURLを一回のみ開く。
	 *
	 * @param context コンテキスト
	 * @param callbackurl コールバックURL
	 * @return 処理結果
	 */
	public static boolean openConversionUrlOnceWithCallbackUrl(final Context context, final String callbackurl) {
		// Same null-option delegation as the URL getters; the once-only behaviour is left to
		// ConversionManager.
		return ConversionManager.getInstance().openConversionUrlOnce(context, callbackurl, null);
	}

	/**
	 * コールバックURLよりコンバージョンURLを一回のみ開く。
	 * 
	 * オプションとして追加パラメータを付与できる。
	 *
	 * @param context コンテキスト
	 * @param callbackurl コールバックURL
	 * @param option 追加パラメータ
	 * @return 処理結果
	 */
	public static boolean openConversionUrlOnceWithCallbackUrl(final Context context, final String callbackurl, final HashMap<String, String> option) {
		return ConversionManager.getInstance().openConversionUrlOnce(context, callbackurl, option);
	}

	/**
	 * コールバックURLよりコンバージョンURLを開く。
	 * 
	 * @param context コンテキスト
	 * @param callbackurl コールバックURL
	 * @return 処理結果
	 */
	public static boolean openConversionUrlWithCallbackUrl(final Context context, final String callbackurl) {
		// No once-only condition is applied at this level; the call passes straight to
		// ConversionManager.
		return ConversionManager.getInstance().openConversionUrl(context, callbackurl, null);
	}

	/**
	 * コールバックURLよりコンバージョンURLを開く。
	 * 
	 * オプションとして追加パラメータを付与できる。
	 * 
	 * @param context コンテキスト
	 * @param callbackurl コールバックURL
	 * @param option 追加パラメータ
	 * @return 処理結果
	 */
	public static boolean openConversionUrlWithCallbackUrl(final Context context, final String callbackurl, final HashMap<String, String> option) {
		return ConversionManager.getInstance().openConversionUrl(context, callbackurl, option);
	}

	/**
	 * GCMのSenderIDと受信対象BroadcastReceiverのマッピングを登録する。
	 *
	 * @param context コンテキスト
	 * @param senderidForGCM 登録用Map(キー=senderID, value=受信対象BroadcastReceiver)
	 * @throws IllegalArgumentException 想定外の値を渡した場合に発生する。
	 *
	 * @see #unregisterSenderIdOfGCM(android.content.Context, java.util.List)
	 */
	public static void registerSenderIdOfGCM(final Context context, final HashMap<String, Class<? extends BroadcastReceiver>> senderidForGCM) throws IllegalArgumentException {
		// Any IllegalArgumentException comes from ServiceController; this method adds no checks of
		// its own.
		ServiceController.getInstance().registerSenderIdOfGCM(context, senderidForGCM);
	}

	/**
	 * タグに対する通知を送信する。
	 * 
	 * @param context コンテキスト
	 * @param tag PPTagInf を implements したオブジェクト
	 * @param listener 通知用リスナー
	 * 
	 * @see PPGeoAreaTag
	 */
	public static void sendTagNotification(final Context context, final PPTagInf tag, final PPNotificationListener listener) {
		// The tag can be any PPTagInf, for example a PPGeoAreaTag.
		ServiceController.getInstance().sendTagNotification(context, tag, listener);
	}

	/**
	 * サービスを開始する。
	 * 
	 * サービスが未稼働かつAPIレベル23以上の場合、必要な権限が不足していれば
	 * 権限を要求し、サービス開始は行わない。
	 *
	 * @param activity Activity
	 * @param appid アプリID
	 * @param listener 通知用リスナー
	 */
	public static void serviceStartWithAppId(final Activity activity, final String appid, final PPSDKManagerListener listener) {
		final ServiceController sdk = ServiceController.getInstance();
		// Only the application Context is passed on to the service; the Activity itself is needed
		// only to request permissions.
		final Context activityContext = activity.getApplicationContext();

		/* サービスが未稼働で、かつAPIバージョンが23以上の場合は下記権限を問い合わせる. */
		if(!(ServiceState.isSdkStarted(activityContext))&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			// This block runs only when the SDK is not yet started and the device is on API 23 or
			// later. Otherwise the service starts at once.
			try {
				boolean isAllowCheckAutoDS = false;
				// Missing permissions are collected so that one request covers all of them.
				List<String> accessedPermission = new ArrayList<>();

				// ストレージ参照の権限をチェック
				if(activityContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
					accessedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}

				//DS設定を確認する(location/autoの場合はtrue)
				isAllowCheckAutoDS = (PPLogger.getDataSourceCfg(activity.getApplicationContext(), "location") || PPLogger.getDataSourceCfg(activity.getApplicationContext(),"auto"));

				//location/auto以外の場合は位置情報の権限をチェック対象外とする
				if( isAllowCheckAutoDS && activityContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ) {
					// Fine location is added only when PPLogger.getDataSourceCfg returns true for
					// "location" or "auto". Otherwise only storage decides whether a request is
					// made.
					accessedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}

				//不足している権限がある場合は権限を要求
				if(accessedPermission.size() > 0) {
					// The whole list is requested under PERMISSION_STORAGE_REQUEST_CODE even when
					// it includes location, so the permission callback sees that code in both
					// cases. Returning here means the service starts only on a later call.
					activity.requestPermissions(accessedPermission.toArray(new String[accessedPermission.size()]), PPSDKManager.PERMISSION_STORAGE_REQUEST_CODE);

					//権限要求中のため、サービス開始は行わない
					return;
				}
			} catch (Exception e) {
				// If any check throws, the error is logged and the method falls through to start
				// the service without a permission request.
				e.getLocalizedMessage();
				Logger.e();
			}
		}
		// Reached when the SDK is already running, the device is below API 23, nothing is missing,
		// or a check failed.
		sdk.serviceStartWithAppId(activityContext, appid, listener);
	}

	/**
	 * サービスを開始する。
	 *
	 * @param context コンテキスト
	 * @param appid アプリID
	 * @param listener 通知用リスナー
	 */
	public static void serviceStartWithAppId(final Context context, final String appid, final PPSDKManagerListener listener) {
		final ServiceController sdk = ServiceController.getInstance();

		// Unlike the Activity overload, no permissions are checked or requested here.
		sdk.serviceStartWithAppId(context, appid, listener);
	}

	/**
	 * サービスを停止する。
	 *
	 * @param context コンテキスト。
	 */
	public static void serviceStop(final Context context) {
		ServiceController.getInstance().serviceStop(context);
	}

	/**
	 * iBeacon検知動作を開始する。
	 * 
	 * APIレベル23以上で位置情報の権限がない場合は、権限を要求し検知は開始しない。
	 *
	 * @param activity 呼び出し元Activity。
	 */
	public static void startBeaconDetection(final Activity activity) {
		final ServiceController sdk = ServiceController.getInstance();
		// A null Activity makes this a no-op, and no detection starts.
		if(activity != null) {
			final Context activityContext = activity.getApplicationContext();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					// Only fine location is checked here, whatever the data-source setting used by
					// serviceStartWithAppId.
					if( activityContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ) {
						// Detection is not started now, so another call is needed after the
						// permission is granted.
						activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PPSDKManager.PERMISSION_LOCATION_REQUEST_CODE);
						return;
					}
				} catch (Exception e) {
					e.getLocalizedMessage();
					// On an exception the check is skipped and detection still starts.
					Logger.e();
				}
			}
			sdk.startBeaconDetection(activityContext);
		}
	}

	/**
	 * iBeacon検知動作を開始する。
	 *
	 * @param context コンテキスト。
	 */
	public static void startBeaconDetection(final Context context) {
		final ServiceController sdk = ServiceController.getInstance();
		// Starts without any permission check, unlike the Activity overload.
		sdk.startBeaconDetection(context);
	}

	/**
	 * ジオエリア測位を開始する。
	 *
	 * APIレベル23以上で位置情報の権限がない場合は、権限を要求し測位は開始しない。
	 *
	 * @param activity 呼び出し元Activity。
	 */
	public static void startGeofenceMonitoring(final Activity activity) {
		final ServiceController sdk = ServiceController.getInstance();
		// Same null-Activity and permission flow as startBeaconDetection(Activity), ending in
		// geofence monitoring.
		if(activity != null) {
			final Context activityContext = activity.getApplicationContext();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					if( activityContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ) {
						activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PPSDKManager.PERMISSION_LOCATION_REQUEST_CODE);
						return;
					}
				} catch (Exception e) {
					e.getLocalizedMessage();
					Logger.e();
				}
			}
			sdk.startGeofenceMonitoring(activityContext);
		}
	}

	/**
	 * ジオエリア測位を開始する。
	 *
	 * @param context コンテキスト。
	 */
	public static void startGeofenceMonitoring(final Context context) {
		final ServiceController sdk = ServiceController.getInstance();
		sdk.startGeofenceMonitoring(context);
	}

	/**
	 * Wi-Fi検知動作を開始する。
	 * 
	 * APIレベル23以上で位置情報の権限がない場合は、権限を要求し検知は開始しない。
	 *
	 * @param activity Activity
	 */
	public static void startWifiDetection(final Activity activity) {
		final ServiceController sdk = ServiceController.getInstance();
		// Same flow again, ending in Wi-Fi detection.
		if(activity != null) {
			final Context activityContext = activity.getApplicationContext();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					if( activityContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ) {
						activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PPSDKManager.PERMISSION_LOCATION_REQUEST_CODE);
						return;
					}
				} catch (Exception e) {
					e.getLocalizedMessage();
					Logger.e();
				}
			}
			sdk.startWifiDetection(activityContext);
		}
	}

	/**
	 * Wi-Fi検知動作を開始する。
	 *
	 * @param context コンテキスト
	 */
	public static void startWifiDetection(final Context context) {
		final ServiceController sdk = ServiceController.getInstance();
		sdk.startWifiDetection(context);
	}

	/**
	 * iBeaconの測位を停止する
	 *
	 * @param context コンテキスト。
	 */
	public static void stopBeaconDetection(final Context context) {
		final ServiceController sdk = ServiceController.getInstance();
		sdk.stopBeaconDetection(context);
	}

	/**
	 * ジオエリア測位を停止する。
	 *
	 * @param context コンテキスト。
	 */
	public static void stopGeofenceMonitoring(final Context context) {
		final ServiceController sdk = ServiceController.getInstance();
		sdk.stopGeofenceMonitoring(context);
	}

	/**
	 * Wi-Fiの測位を停止する
	 *
	 * @param context コンテキスト。
	 */
	public static void stopWifiDetection(final Context context) {
		final ServiceController sdk = ServiceController.getInstance();
		sdk.stopWifiDetection(context);
	}

	/**
	 * GCMのSenderIDの登録を解除する。
	 *
	 * @param context コンテキスト
	 * @param senderidForGCM GCMのsenderIDのリスト
	 * @throws IllegalArgumentException 想定外の値を渡した場合に発生する。
	 *
	 * @see #registerSenderIdOfGCM(android.content.Context, java.util.HashMap)
	 */
	public static void unregisterSenderIdOfGCM(final Context context, final List<String> senderidForGCM) throws IllegalArgumentException {
		// Counterpart of registerSenderIdOfGCM; it takes only the sender IDs, without their
		// receivers.
		ServiceController.getInstance().unregisterSenderIdOfGCM(context, senderidForGCM);
	}

	/**
	 * アプリ起動時のIntentに含まれるトークンを検証する。
	 * 検証に成功した場合は、その結果を保存する。
	 *
	 * @param context コンテキスト
	 * @param activityIntent 起動時のIntent
	 * @return 検証に成功した場合、または検証が不要な場合はtrue
	 */
	public static boolean validateConversionWithApplicationOpenUrl(final Context context, final Intent activityIntent) {
		// Starts as true so that the bypass case returns true without reading the stored token.
		boolean isValid = true;
		ConversionManager.getInstance();
		// With no Intent or no URI data the result is false, because the token comes from the URI.
		if (activityIntent != null && activityIntent.getData() != null) {
			new ConversionValidator();
			// When ConversionValidator reports a bypass for this Context, no token is compared and
			// the result stays true.
			if (!ConversionValidator.isBypassed(context)) {
				final String latestToken = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE)
						.getString("pp_latest_token_for_conversion", "");
				// Without a stored token there is nothing to compare against, so validation fails.
				if (TextUtils.isEmpty(latestToken)) {
					isValid = false;
				} else {
					boolean isTokenMatched;
					if (activityIntent != null && activityIntent.getData() != null) {
						// The URI's "t" query parameter must equal the stored token after
						// TokenEncoder.encode; the raw stored token is never compared directly.
						final String queryToken = activityIntent.getData().getQueryParameter("t");
						if (queryToken != null && latestToken != null) {
							// 保存済みトークンを変換した値とURLのトークンを比較する
							final String encodedToken = TokenEncoder.encode(latestToken);
							isTokenMatched = encodedToken != null && encodedToken.equals(queryToken);
						} else {
							isTokenMatched = false;
						}
					} else {
						isTokenMatched = false;
					}
					if (!isTokenMatched) {
						isValid = false;
					} else {
						// Only a match writes the success flag, using commit so the write finishes
						// before the method returns. A mismatch leaves any earlier flag unchanged.
						final SharedPreferences.Editor editor = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).edit();
						editor.putBoolean("pp_is_sent_conversion_correct", true);
						editor.commit();
					}
				}
			}
		} else {
			isValid = false;
		}
		return isValid;
	}

}
