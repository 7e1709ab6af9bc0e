/*
 * Reads device location state for the logger. It picks the more accurate of two fixes, fetches the
 * last known fix, reports whether location services or GPS specifically are switched on, and maps
 * a network fix's extras to a positioning-mode string. All methods are static and keep no state.
 * The enablement checks read Settings.Secure, using the comma-separated allowed-providers list
 * before API 19 and the LOCATION_MODE setting from API 19 on.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationLocationEntity;
import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * Profile Passport用 位置情報Util
 *
 */
public class PPLoggerLocationUtil {

    /**
     * 渡された2つの位置情報の中から、精度が良い方を選択し返す
     *
     * @param location1 位置情報1
     * @param location2 位置情報2
     * @return 精度の高いと判断した値または、null<br/> nullの場合は、引数が両方ともnullの場合
     */
    public static Location getBestLocation(Location location1, Location location2) {
        Location retLocation = null;

        // At most one fix is present here: with both null the result stays null, otherwise the
        // non-null one is returned.
        if (location1 == null || location2 == null) {
            if (location1 == null) {
                retLocation = location2;
            } else if (location2 == null) {
                retLocation = location1;
            }
        } else {
            retLocation = location2;

            // getAccuracy is an estimated radius in meters, so the smaller value wins. For
            // example, 12.0 against 30.0 returns location1, and a tie also favours location1.
            if (location1.getAccuracy() <= location2.getAccuracy()) {
                // 1の方が精度が高い、もしくは、同じ場合

                retLocation = location1;
            }
        }

        return retLocation;
    }

    /**
     * 端末で保持している最終位置情報を取得する。<br/>
     * 未設定の場合、GPS_PROVIDERで取得する。
     *
     * @param context  コンテキスト
     * @param provider プロバイダ
     * @return null、もしくは、取得した位置情報
     */
    public static Location getLastKnownLocation(Context context, String provider) {

        // 位置情報を取得する
        Location lastKnownLocation = null;
        LocationManager locationManager = null;

        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (TextUtils.isEmpty(provider)) {
                // プロバイダの設定がない場合

                provider = LocationManager.GPS_PROVIDER;
            }

            // Returns null when the provider has no cached fix; no new fix is requested.
            lastKnownLocation = locationManager.getLastKnownLocation(provider);

        } catch (SecurityException e) {
            // AndroidManifest.xmlにて、位置情報のPermissionが付与されていなかった場合、例外が出始める

            PPLoggerException exception = PPLoggerExceptionFactory.generateException(e);
            // A missing location permission is logged as an error and the method returns null
            // instead of throwing; other exceptions are not caught here.
            PPLoggerErrorLogTask.generateErrorLog(context, exception);
        }

        return lastKnownLocation;
    }

    /**
     * 端末の位置情報サービス(location)状態を取得する
     *
     * @return 端末の位置情報の状態
     */
    public static String getLocationState(Context context) throws Exception {

        // "3" is returned when either the network or the GPS provider is enabled; "2" is returned
        // only when both are off.
        String locationState = "3";

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // 位置情報取得系OS設定解除チェック
        // ネットワークによる位置情報、もしくは、GPSが有効になっているかをチェック
        boolean isNetworkLocationEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsLocationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!(isNetworkLocationEnable || isGpsLocationEnable)) {
            // 位置情報サービスが有効ではない場合

            locationState = "2";
        }

        return locationState;
    }


    /**
     * GPSが有効化どうかをチェックする。
     *
     * @param context コンテキスト
     * @return true - 有効 / false - 有効でない
     */
    public static boolean isGpsEnabled(Context context) {

        boolean isEnabled = false;

        if (context == null) {
            // contextがGPSの確認ができない場合

            return isEnabled;
        }

        // Any exception thrown while reading the settings is swallowed, and the result stays
        // false.
        try {
            /* OS4.4以前のチェック */
            if (Build.VERSION.SDK_INT < 19) {
                // Before API 19 the setting is a comma-separated list of enabled provider names,
                // so GPS counts as on when the list contains "gps".
                String providerName = Settings.Secure.getString(context.getApplicationContext()
                        .getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                if (TextUtils.isEmpty(providerName)) {
                    // 比較する対象がないため、falseを返す

                    return false;
                }

                return providerName.contains(LocationManager.GPS_PROVIDER);
            }


            /* OS4.4以後のチェック */
            int locationMode;

            try {
                locationMode = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }

            // BATTERY_SAVING uses no GPS, so only SENSORS_ONLY and HIGH_ACCURACY count.
            // LOCATION_MODE_OFF and unrecognized values leave the result false.
            switch (locationMode) {
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    isEnabled = true;
                    break;
            }
        } catch (Exception e) {

        }

        return isEnabled;
    }


    /**
     * 位置情報が有効化どうかをチェック。
     *
     * @param context コンテキスト
     * @return true - 有効 / false - 無効
     */
    public static boolean isLocationEnable(Context context) {

        /* OS4.4以前のチェック */
        if (Build.VERSION.SDK_INT < 19) {
            String providerName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure
                    .LOCATION_PROVIDERS_ALLOWED);

            // Any non-empty provider list means at least one provider is enabled.
            return !TextUtils.isEmpty(providerName);
        }


        /* OS4.4以後のチェック */
        int locationMode;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }

        // Unlike isGpsEnabled, BATTERY_SAVING counts here because network location is still on;
        // only OFF or an unrecognized mode returns false.
        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return true;
        }

        return false;
    }

    /**
     * @param bundle NETWORK_PROVIER 測位時のGPS以外の測位手段取得
     * @return ネットワーク測位手段判断値
     */
    public static String judgeNetworkProvider(Bundle bundle) {
        // Network stays the result when the bundle or its "networkLocationType" entry is null, or
        // when the value is anything other than "wifi".
        PPLoggerCooperationLocationEntity.PositioningMode resultPositioningMode =
                PPLoggerCooperationLocationEntity.PositioningMode.Network;

        if (bundle != null) {
            String modeString = bundle.getString("networkLocationType");

            if (modeString != null) {

                // The comparison is exact and case-sensitive, so "WiFi" stays Network.
                if (modeString.equals("wifi")) {

                    resultPositioningMode = PPLoggerCooperationLocationEntity.PositioningMode.Wifi;
                }
            }
        }

        return resultPositioningMode.getMode();
    }
}
