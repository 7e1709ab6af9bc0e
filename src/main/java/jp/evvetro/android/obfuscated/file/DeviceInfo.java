/*
 * Gathers device and environment facts as plain values: the time-zone offset, package name, OS
 * release and a numeric code derived from it, the device model, the advertising id, and on/off
 * states for location, Bluetooth and Wi-Fi. All members are static and share no mutable state. The
 * advertising id is read by reflection, and its failures are reported through
 * LocationEventSender.reportError instead of being thrown. getRadioStates combines hasPermission
 * with the private isLocationEnabled, and isOsVersionAtLeastThreshold builds on getOsVersionCode.
 */
package jp.evvetro.android.obfuscated.file;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

public final class DeviceInfo {

    // device info
    static String DECIMAL_FORMAT    = "%.2f";

    public static String getUtcOffsetHours() {
        Date today = new Date();
        // The offset is taken at the current instant, so daylight saving is included; milliseconds
        // are divided down to fractional hours, e.g. 32400000 ms gives 9.0 and "9.00", and a zone
        // behind UTC gives a negative value such as "-5.00". Locale.US keeps the decimal separator
        // a period whatever the default locale.
        return String.format(Locale.US, DECIMAL_FORMAT, TimeZone.getDefault().getOffset(today.getTime()) / 1000f / 60 / 60, Locale.US);
    }

    public static String getAppPackageName(Context ctx) {
        String appPackageName = "";
        if (ctx != null) {
            appPackageName = ctx.getPackageName();
            // When MetaDataFlags.isSandbox reports true the suffix is added, so "com.example.app"
            // becomes "com.example.app.sandbox"; a null context yields an empty string.
            if (MetaDataFlags.isSandbox(ctx)) {
                appPackageName += ".sandbox";
            }
        }
        return appPackageName;
    }

    public static boolean hasPermission (final Context context, final String permission) {
        // Checks the permission against the app's own package; a null context gives false instead
        // of throwing.
        return (context == null) ? false : (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName()));
    }

    public static final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Retrieve the advertising id, or an empty string if it cannot be obtained.
     */
    public static String getAdvertisingId(final Context ctx) {
        String advertisingId = "";

        try {
            // Loaded by name so the class is not needed at compile time; when the Google Play
            // services ads library is absent, ClassNotFoundException leads to the empty result.
            Class cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (cls == null) {
                return advertisingId;
            }

            Method getAdvertisingIdInfoMethod = cls.getMethod("getAdvertisingIdInfo", new Class[]{Context.class});
            // getAdvertisingIdInfo is static, so it is invoked with a null receiver and given the
            // application context. Exceptions thrown inside it arrive wrapped in
            // InvocationTargetException, not under their own type.
            Object adInfoObj = getAdvertisingIdInfoMethod.invoke(null, new Object[]{ctx.getApplicationContext()});
            if (adInfoObj == null) {
                return advertisingId;
            }

            Method getIdMethod = adInfoObj.getClass().getMethod("getId");
            // Whatever getId returns is passed through, so a null id comes back as null rather
            // than an empty string.
            advertisingId = (String) getIdMethod.invoke(adInfoObj, new Object[]{});

        } catch (IllegalStateException e) {
            // Each handler below does the same work: log, report the exception with ctx, and fall
            // back to the empty string; the final Exception handler takes whatever the specific
            // ones miss.
            String errorMessage = "IllegalStateException:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        } catch (ClassNotFoundException e) {
            String errorMessage = "ClassNotFoundException:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        } catch (NoSuchMethodException e) {
            String errorMessage = "NoSuchMethodException:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        } catch (IllegalArgumentException e) {
            String errorMessage = "IllegalArgumentException:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        } catch (IllegalAccessException e) {
            String errorMessage = "IllegalAccessException:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        } catch (InvocationTargetException e) {
            String errorMessage = "InvocationTargetException:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        } catch (Exception e) {
            String errorMessage = "Exception:" + e.toString();
            Logger.warn();
            LocationEventSender.reportError(ctx, ExceptionUtils.toErrorInfo(e));
            advertisingId = "";
        }

        return advertisingId;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns three booleans in the fixed order {location enabled, Bluetooth on, Wi-Fi on}; each
     * radio stays false unless its permissions are granted and its adapter reports on.
     */
    public static boolean[] getRadioStates(final Context context) {
        // Starts true so that below API 23, where no runtime check is made, this permission never
        // forces the states off.
        boolean hasPermissionForGps = true;
        boolean isLocationEnabled = isLocationEnabled(context);
        boolean isBluetoothOn = false;
        boolean isWifiOn = false;

        // Bluetooth is read only when both BLUETOOTH_ADMIN and BLUETOOTH are granted; any
        // exception from the adapter leaves it false.
        if (hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN) &&
                hasPermission(context, Manifest.permission.BLUETOOTH)) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                isBluetoothOn = (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
            } catch (Exception e) {}
        }
        // Wi-Fi likewise needs both ACCESS_WIFI_STATE and CHANGE_WIFI_STATE; a missing WifiManager
        // or a failing call leaves it false.
        if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) &&
                hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                try {
                    isWifiOn = wm.isWifiEnabled();
                } catch (Exception e) {
                    isWifiOn = false;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Api 23 以降はこの方法で GPS perm をチェックする
            try {
                hasPermissionForGps = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.getLocalizedMessage();
                hasPermissionForGps = false;
                Logger.warn();
            }
            // From API 23, a missing fine-location permission or location switched off forces all
            // three to false, so location off with Wi-Fi on still yields {false, false, false}.
            if (!hasPermissionForGps || !isLocationEnabled) {
                isLocationEnabled = false;
                isBluetoothOn = false;
                isWifiOn = false;
            }
        }

        boolean[] states = {isLocationEnabled, isBluetoothOn, isWifiOn};

        return states;
    }

    /**
     * check if os version code is 443 (4.4.3) or higher
     *
     * @return true : yes,  false : no
     */
    public static boolean isOsVersionAtLeastThreshold() throws Exception {
        // Compared with the digit-joined code: "4.4.2" gives 442 and fails, "4.4.4" gives 444 and
        // passes, "10" gives 1000 and passes; an unconvertible release gives 0 and fails.
        int OS_VERSION_THRESHOLD = 443;

        return (getOsVersionCode() >= OS_VERSION_THRESHOLD) ? true : false;
    }

    private static boolean isLocationEnabled(final Context context) {
        boolean isLocationEnabled = false;
        // Below API 19 the allowed-providers list is searched for the gps or network provider
        // names; from 19 the LOCATION_MODE setting is read instead.
        if (Build.VERSION.SDK_INT < 19) {
            //noinspection deprecation
            final String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                isLocationEnabled = locationProviders.contains(LocationManager.GPS_PROVIDER) || locationProviders.contains(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // Any of the three modes other than off counts as enabled; a missing setting
                // leaves the result false.
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        isLocationEnabled = true;
                        break;
                    default:
                        break;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
        }
        return isLocationEnabled;
    }

    /**
     * OSのバージョンを数値に変換
     *
     * @return バージョンの数値表記（失敗した場合、0）
     * <pre>
     * Androidの場合、"major.minor.patch.build"のように4つあるが、
     * 場合によってはどこかが欠ける場合もあるため正しく数値化できない確率がある。
     * 今回Android限定で使う、3つまでの表記で返すときとさせて頂く。
     * </pre>
     */
    public static int getOsVersionCode() {
        // Parts are joined as digits, not weighted: "4.4.3" gives 443, "5.1" gives 510, "10.0"
        // gives 1000, and a single part such as "9" gives 900. Four parts, or a non-numeric part
        // such as "4.4W", give 0.
        int version = 0;
        String[] versions = Build.VERSION.RELEASE.split("\\.");
        if (versions == null || versions.length == 0) {
            return version;
        }

        String versionCode = "0";
        // An empty release string splits into one empty part, giving "00" and so 0.
        if (1 == versions.length) {
            versionCode = versions[0] + "00";
        } else if (2 == versions.length) {
            versionCode = versions[0] + versions[1] + "0";
        } else if (3 == versions.length) {
            versionCode = versions[0] + versions[1] + versions[2];
        }

        try {
            version = Integer.valueOf(versionCode);
        } catch (NumberFormatException e) {
            // Cannot convert
        }

        return version;
    }
}
