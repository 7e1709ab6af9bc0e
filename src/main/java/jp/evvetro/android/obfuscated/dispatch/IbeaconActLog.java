/*
 * Builds the query parameters for the "ibeacon_act" report on top of BaseReport's builder. It
 * sends a fixed "USER" action, the OS version and device model, an optional external member id, a
 * device identifier, and four state flags for push, location, Bluetooth and Wi-Fi. addParams reads
 * these from MemberStore, ServiceStatus and DeviceInfo each time it runs, so they reflect the
 * device at that moment. getType returns the report's type name.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.file.DeviceInfo;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.prefs.ServiceStatus;

public final class IbeaconActLog extends BaseReport {
    public IbeaconActLog(Context context) {
        super(context);
    }

    @Override
    protected final void addParams() {
        builder.appendQueryParameter("cp_tccm", getTccm());

        builder.appendQueryParameter("cp_act", "USER");

        // os version
        String osVersion = DeviceInfo.getOsVersion();
        builder.appendQueryParameter("cp_os", osVersion);

        // terminal model
        String deviceModel = DeviceInfo.getDeviceModel();
        builder.appendQueryParameter("cp_ter", deviceModel);

        // external member id
        String exId = MemberStore.getExternalId(context);
        // TextUtils.isEmpty treats null as empty, so a member without an external id gets no ex_id
        // parameter at all rather than an empty one.
        if (!TextUtils.isEmpty(exId)) {
            builder.appendQueryParameter("ex_id", exId);
        }

        // Unlike ex_id, the identifier is appended unconditionally under the "adid" key.
        String adId = getDeviceName();
        builder.appendQueryParameter("adid", adId);

        // UserStatisticsLogEntity#appendPushAndQup

        String pushPremissionState = "0";
        String locationPremissionState = "0";
        String bluetoothPremissionState = "0";
        String wifiPremission = "0";
        if (MemberStore.isPushEnabled(context)) pushPremissionState = "1";
        locationPremissionState = getLocationPermissionState(context);
        if (ServiceStatus.isBluetoothOn(context)) bluetoothPremissionState = "1";
        if (ServiceStatus.isWifiOn(context)) wifiPremission = "1";

        builder.appendQueryParameter("cp_rmt_pm", pushPremissionState);
        builder.appendQueryParameter("cp_loc_pm", locationPremissionState);
        builder.appendQueryParameter("cp_bl_pm", bluetoothPremissionState);
        builder.appendQueryParameter("cp_wf_pm", wifiPremission);

        // debug
        String debug = String.format("UserStatisticsLogEntity#appendPushAndQup:PushPermission：%s LocationPremission：%s BluetoothPermission：%s WiFiPermission：%s"
                , pushPremissionState
                , locationPremissionState
                , bluetoothPremissionState
                , wifiPremission);
        Logger.debug();
    }

    /**
     * Returns "0" when no location permission is requested, "3" when one is requested
     * and location service is on, otherwise "2".
     *
     * @param context
     * @return
     */
    private static String getLocationPermissionState(Context context) {
        // The result stays "0" when the context is null or no location permission is declared.
        String permission = "0";
        if(null == context) {
            return permission;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            // Scans the permissions the app declares in its manifest, not runtime grants. The
            // first fine or coarse location match sets "2" and stops the scan.
            for (String per : packageInfo.requestedPermissions) {
                if ("android.permission.ACCESS_FINE_LOCATION".equals(per)
                        || "android.permission.ACCESS_COARSE_LOCATION".equals(per)) {
                    permission = "2";
                    break;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing.
        }

        // Once a location permission is declared, only the location service decides the value: "3"
        // when on, "2" when off. For example, an app declaring ACCESS_COARSE_LOCATION with
        // location services off returns "2".
        if (!"0".equals(permission)) {
            if(ServiceStatus.isLocationServiceOn(context)) {
                permission = "3";
            } else {
                permission = "2";
            }
        }
        return permission;
    }

    @Override
    protected final String getType() {
        return "ibeacon_act";
    }
}
