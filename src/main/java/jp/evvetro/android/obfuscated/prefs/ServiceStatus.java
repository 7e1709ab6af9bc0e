/*
 * Exposes three entries of the boolean array from DeviceInfo.getRadioStates: index 0 for location,
 * 1 for Bluetooth and 2 for Wi-Fi. Each call fetches the whole array again and keeps one entry.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

import jp.evvetro.android.obfuscated.file.DeviceInfo;

/**
 * The device's radio states as DeviceInfo.getRadioStates reads them.
 */
public final class ServiceStatus {
    public static boolean isLocationServiceOn(Context context) {
        return DeviceInfo.getRadioStates(context)[0];
    }

    public static boolean isBluetoothOn(Context context) {
        return DeviceInfo.getRadioStates(context)[1];
    }

    public static boolean isWifiOn(Context context) {
        return DeviceInfo.getRadioStates(context)[2];
    }
}
