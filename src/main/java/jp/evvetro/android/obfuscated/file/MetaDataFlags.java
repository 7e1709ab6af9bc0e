/*
 * Reads boolean switches and one retry count from the application's manifest meta-data and caches
 * them in a static map that every getter shares. Each public method first calls loadMetaData,
 * which fills the map once, and then reads its key, falling back to false or 3 when nothing was
 * loaded. When the app has no meta-data or the lookup fails, the map stays null and the load is
 * tried again on the next call.
 */
package jp.evvetro.android.obfuscated.file;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * メタ情報フラグ ファイル
 */
public final class MetaDataFlags {
	
	/**
	 * Stays null until a load finds meta-data; once set, it is kept for the life of the class and
	 * never reloaded.
	 */
	private static HashMap<String, Object> metaData;
	
	/**
	 * サンドボックスフラグ <Br/>
	 * サンドボックスの場合、True
	 */
	public static boolean isSandbox(Context ctx) {
		loadMetaData(ctx);
		// After a successful load every boolean key is present, stored as a non-null Boolean, so
		// the false branch is reached only when nothing was loaded.
		if (metaData != null && metaData.containsKey("PP_SANDBOX")) {
			return (Boolean)metaData.get("PP_SANDBOX");
		} else {
			return false;
		}
	}
	
	/**
	 * GCM不使用フラグ
	 */
	public static boolean isDisuseGcmFlag(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_DISUSE_GCM_FLAG")) {
			// Works the same way as isSandbox: a key that is absent from the manifest or holds a
			// non-boolean value reads as false.
			return (Boolean)metaData.get("PP_DISUSE_GCM_FLAG");
		} else {
			return false;
		}
	}
	
	/**
	 * S3認証不使用フラグ
	 */
	public static boolean isS3AuthDisuseFlag(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_S3_AUTH_DISUSE_FLAG")) {
			return (Boolean)metaData.get("PP_S3_AUTH_DISUSE_FLAG");
		} else {
			return false;
		}
	}
	
	/**
	 * SDK開発用フラグ
	 */
	public static boolean isSdkDevelopFlag(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_SDK_DEVELOP_FLAG")) {
			return (Boolean)metaData.get("PP_SDK_DEVELOP_FLAG");
		} else {
			return false;
		}
	}

	/**
	 * コンバージョンAPI向けサンドボックスフラグ
	 */
	public static boolean isConversionSandbox(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_CONVERSION_SANDBOX")) {
			return (Boolean)metaData.get("PP_CONVERSION_SANDBOX");
		} else {
			return false;
		}
	}
	
	/**
	 * コンバージョンリトライ回数<br/>
	 * メタ情報で任意の数値が設定された場合、その数値を使用します（未設定または不正な値の場合は3）
	 * @param ctx
	 * @return 送信リトライ回数
	 */
	public static int getMaxCountTrySendConversion(Context ctx) {
		loadMetaData(ctx);
		// Unlike the boolean keys, this key is stored only when the manifest declares it, so
		// containsKey decides the fallback here.
		if (metaData != null && metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")) {
			// The value is stored as declared in the manifest. Going through toString and parsing means any
			// non-numeric value falls back to 3 below.
			String countStr = metaData.get("PP_MAX_COUNT_TRY_SEND_CONVERSION").toString();
			try {
				// Any integer passes through unchanged, including 0 or negative values; e.g. a
				// manifest value 5 becomes "5" and returns 5.
				return Integer.valueOf(countStr);
			} catch (NumberFormatException e) {
				// 何もしない
			}
		}
		return 3;
	}
	
	/**
	 * 開封通知のカスタマイズフラグ
	 */
	public static boolean isCustomOpenNotification(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_CUSTOM_OPEN_NOTIFICATION")) {
			return (Boolean)metaData.get("PP_CUSTOM_OPEN_NOTIFICATION");
		} else {
			return false;
		}
	}
	
	/**
	 * プッシュ通知のカスタマイズフラグ
	 */
	public static boolean isCustomPushNotification(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")) {
			return (Boolean)metaData.get("PP_CUSTOM_PUSH_NOTIFICATION");
		} else {
			return false;
		}
	}
	
	/**
	 * デバッグ用のエラー情報を通知するフラグ
	 */
	public static boolean isDebugErrorCauseNotification(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION")) {
			return (Boolean)metaData.get("PP_DEBUG_ERROR_CAUSE_NOTIFICATION");
		} else {
			return false;
		}
	}
	
	/**
	 * アプリ設定を行うかのフラグ
	 */
	public static boolean isAppConfig(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_APP_CONFIG")) {
			return (Boolean)metaData.get("PP_APP_CONFIG");
		} else {
			return false;
		}
	}
	
	/**
	 * ジオエリアキーをデバッグ出力するフラグ
	 */
	public static boolean isDebugGeoAreaKey(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_DEBUG_GEO_AREA_KEY")) {
			return (Boolean)metaData.get("PP_DEBUG_GEO_AREA_KEY");
		} else {
			return false;
		}
	}
	
	/**
	 * ログ履歴情報を送信するフラグ
	 */
	public static boolean isDebugSendLogHistory(Context ctx) {
		loadMetaData(ctx);
		if (metaData != null && metaData.containsKey("PP_DEBUG_SEND_LOG_HISTORY_KEY")) {
			return (Boolean)metaData.get("PP_DEBUG_SEND_LOG_HISTORY_KEY");
		} else {
			return false;
		}
	}
	
	/**
	 * メタ情報から設定値を読み込みます（初回のみ）
	 */
	private static void loadMetaData(Context ctx){
		if(metaData == null) {
			try {
				// GET_META_DATA is needed for ApplicationInfo.metaData to be filled; a null ctx
				// throws NullPointerException, which is caught below.
				ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if(ai != null && ai.metaData != null){
					// The map is created only when meta-data exists, so for an app with none it
					// stays null and every call repeats the PackageManager lookup.
					metaData = new HashMap<String, Object>();
					String[] keys = {
						"PP_SANDBOX",
						"PP_DISUSE_GCM_FLAG",
						"PP_S3_AUTH_DISUSE_FLAG",
						"PP_SDK_DEVELOP_FLAG",
						"PP_DISUSE_LOGGER_FLAG",
						"PP_CONVERSION_SANDBOX",
						"PP_CUSTOM_OPEN_NOTIFICATION",
						"PP_CUSTOM_PUSH_NOTIFICATION",
						"PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
						"PP_DEBUG_GEO_AREA_KEY",
						"PP_DEBUG_SEND_LOG_HISTORY_KEY",
						"PP_APP_CONFIG"
					};
					for (String key : keys) {
						// Bundle.getBoolean returns false for a missing key or a value of another
						// type, so each listed key gets a Boolean.
						metaData.put(key, ai.metaData.getBoolean(key));
					}
					if (ai.metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")) {
						// Keeps the raw Bundle value, whose type depends on how the manifest
						// declares it; the getter reads its string form.
						metaData.put("PP_MAX_COUNT_TRY_SEND_CONVERSION", ai.metaData.get("PP_MAX_COUNT_TRY_SEND_CONVERSION"));
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Both failures leave metaData null, so the next call tries the load again.
				Logger.d();
			} catch (NullPointerException e) {
				Logger.d();
			}
		}
	}
}
