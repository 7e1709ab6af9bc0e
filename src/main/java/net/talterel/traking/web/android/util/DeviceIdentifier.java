/*
 * Produces the device identifier the SDK sends. getIdType reads the configured ID kind through
 * Prefs, readIdOfType fetches the raw value for that kind, and resolveDeviceId MD5-hashes it
 * unless hashing is switched off. Sources are the telephony IMEI, a UUID made once and kept in the
 * SDK preferences, the Android ID, the Wi-Fi MAC address, or a SHA digest of that MAC. The MAC
 * path can block the calling thread for up to about thirty seconds and may switch Wi-Fi on and
 * back off.
 */
package net.talterel.traking.web.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import net.talterel.traking.web.android.config.Setting;
import net.talterel.traking.web.android.tracking.ParamKey;

/**
 * デバイスの識別子に関するユーティリティー
 */
public final class DeviceIdentifier {
	
	/**
	 * デバイスの識別子
	 * @param context
	 * @return
	 */
	public static String getDeviceId(final Context context) {
		// Kind and value are resolved on every call; only the UUID kind keeps state between calls.
		IdType idType = getIdType(context);
		return resolveDeviceId(context, idType);
	}
	
	/**
	 * データに変換されたデバイスIDの取得
	 * @param context
	 * @return
	 */
	public static String resolveDeviceId(final Context context, final IdType type) {
		// When hashing is on, a null raw ID stays null because Crypto.md5 returns null for null or
		// empty input.
		String id = readIdOfType(context, type);
		// ハッシュをする場合
		if (isHashed(context))
			id = Crypto.md5(id);
		// デバイス情報を返す
		return id;
	}
	
	/**
	 * デバイスIDを型にしたがって取得
	 * @param context
	 * @return
	 */
	public static String readIdOfType(final Context context, final IdType type) {
		
		// IDタイプがIMEIの場合
		if (IdType.imei.equals(type))
			return getImei(context);
		
		// IDタイプがAllの場合
		if (IdType.all.equals(type))
			return getImei(context);
		
		// IDタイプがUUIDの場合
		else if (IdType.uuid.equals(type))
			return getOrCreateUuid(context);
		
		// IDタイプがAndroidIDの場合
		else if (IdType.androidId.equals(type))
			return getAndroidId(context);
		
		// IDタイプがMacアドレスの場合
		else if (IdType.macAddress.equals(type))
			return getMacAddress2(context);
		
		// IDタイプがODINの場合
		else if (IdType.odin.equals(type))
			return getOdinId(context);

		// デフォルトはIMEI
		return getImei(context);
		
	}
	
	/**
	 * デバイス取得方法の取得（なければデフォルトのIMEI）
	 * @param context
	 * @return
	 */
	public static IdType getIdType(final Context context) {
		String name = Prefs.getStringParam(context, ParamKey.deviceId);
		// A missing setting, or one matching no kind, means IMEI.
		if (name == null)
			return IdType.imei;
		// Matching is case-insensitive against the enum constant names, so the labels also match:
		// "AndroidID" gives androidId, "ODIN" gives odin, and "IMEI" falls through to the IMEI
		// default.
		if (IdType.uuid.name().equalsIgnoreCase(name))
			return IdType.uuid;
		if (IdType.androidId.name().equalsIgnoreCase(name))
			return IdType.androidId;
		if (IdType.macAddress.name().equalsIgnoreCase(name))
			return IdType.macAddress;
		if (IdType.odin.name().equalsIgnoreCase(name))
			return IdType.odin;
		if (IdType.all.name().equalsIgnoreCase(name))
			return IdType.all;
		return IdType.imei;
	}
	
	/**
	 * デバイスIDのハッシュ化設定の保有(trueでハッシュされる)
	 * @param context
	 * @return
	 */
	public static boolean isHashed(final Context context) {
		// Hashing is on unless preferences or manifest meta-data set the flag to false.
		boolean flag = Prefs.getBooleanParam(context, ParamKey.hash, true);
		return flag;
	}
	
	/**
	 * IMEIの取得
	 * @param context
	 * @return
	 */
	private static String getImei(final Context context) {
		String id = null;
		// 電話端末のIDを取得
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing, empty or "0" ID is replaced by fifteen zeros, so this method never returns
		// null or empty.
		if (manager != null)
			id = manager.getDeviceId();
		// 問題がある文字列（空白・「0」のスペース埋め・「0」の0詰め文字）
		if (id == null || id.length() == 0 || (id.equals("000000000000000")) || (id.equals("0")))
			id = "000000000000000";
		// デバイス情報を返す
		return id;
	}
	
	/**
	 * UUIDの取得
	 * @param context
	 * @return
	 */
	private static String getOrCreateUuid(final Context context) {
		// SharedPreferenceから取得
		SharedPreferences preferences = Prefs.getPreferences(context);
		// IDの取得
		String id = preferences.getString(IdType.uuid.name(), null);
		// まだない場合
		if (id == null) {
			// UUID生成
			UUID uuid = UUID.randomUUID();
			// The new UUID is saved with commit under the key "uuid", so later calls reuse it
			// until the preferences are cleared.
			id = uuid.toString();
			// 保存
			preferences.edit().putString(IdType.uuid.name(), id).commit();
		}
		// デバイス情報を返す
		return id;
	}

	/**
	 * AndroidIDの取得
	 * @param context
	 * @return
	 */
	private static String getAndroidId(final Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// デバイス情報を返す
		return id;
	}
	
	/**
	 * Mac Addressの取得
	 * @param context
	 * @return
	 */
	private static String getMacAddress2(final Context context) {
		String id = null;
		// Only the first read is tried at once; if it gives no address, Wi-Fi is switched on when
		// it is off and the address is polled again.
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = manager.getConnectionInfo();
			id = wifiInfo.getMacAddress();
			// wifiInfoからID取得に失敗した場合
			if (id == null) {
				// wifiが有効かを確認
				boolean enabled = manager.isWifiEnabled();
				// 無効の場合は有効にする
				if (!enabled) {
					manager.setWifiEnabled(true);
				}
				// 10回取得を試みる
				for (int i=0; i<10 && id==null; i++) {
					// Each attempt is followed by a 2-second sleep, even a successful one, so ten
					// failed attempts block for 20 seconds.
					wifiInfo = manager.getConnectionInfo();
					id = wifiInfo.getMacAddress();
					Thread.sleep(2000);
				}
				// 元もとが無効な場合
				if (!enabled) {
					// Wi-Fi that was off before is turned off again, but only after a further
					// 10-second wait.
					Thread.sleep(10000);
					// 引き続き無効
					manager.setWifiEnabled(false);
				}
				
			}
		} catch(InterruptedException e) {
			// An interrupt during the waits is logged and yields null; Wi-Fi is not switched back
			// off in that case.
			Logger.error(Setting.name.getValue(), "割り込みが発生しました", e);
			id = null;
		}
		// デバイス情報を返す
		return id;
	}
	
	/**
	 * ODIN-1準拠のIDの取得
	 * @param context
	 * @return
	 */
	private static String getOdinId(final Context context) {
		// A MAC that cannot be read gives null, which Crypto.sha passes through unchanged.
		String id = Crypto.sha(getMacAddress2(context));
		return id;
	}
	
	/**
	 * ID取得方法の設定
	 */
	public static enum IdType {
		
		/**
		 * すべてのデバイスIDの送信
		 */
		all("All"),
		
		/**
		 * 端末のIMEI（なければ0埋め）
		 */
		imei("IMEI"),
		
		/**
		 * UUID
		 */
		uuid("UUID"),
		
		/**
		 * AndroidID
		 */
		androidId("AndroidID"),
		
		/**
		 * Wifi MacAddress
		 */
		macAddress("MacAddress"),
		
		/**
		 * ODIN-1
		 */
		odin("ODIN");
		
		private String label = null; 
		
		private IdType(String label) {
			this.label = label;
		}
		
		/**
		 * 説明の取得
		 * @return
		 */
		public String getLabel() {
			return label;
		}
	}
	
}
