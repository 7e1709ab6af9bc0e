/*
 * Builds the "ibeacon_proximity" report: a fixed "servicestart" proximity marker plus the current
 * OS version and device model from DeviceInfo, appended to BaseReport's builder by addParams.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import jp.evvetro.android.obfuscated.file.DeviceInfo;

public final class IbeaconProximityLog extends BaseReport {
    public IbeaconProximityLog(Context context) {
        super(context);
    }

    @Override
    protected final void addParams() {
        builder.appendQueryParameter("cp_proximity", "servicestart");

        // os version
        String osVersion = DeviceInfo.getOsVersion();
        builder.appendQueryParameter("cp_os", osVersion);

        // terminal model
        String deviceModel = DeviceInfo.getDeviceModel();
        builder.appendQueryParameter("cp_ter", deviceModel);
    }

    @Override
    protected final String getType() {
        return "ibeacon_proximity";
    }
}
