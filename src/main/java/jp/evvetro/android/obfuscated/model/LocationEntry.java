/*
 * Plain holder for the values of one error report. Every field is a String, even those that read
 * as numbers or flags, such as storage sizes and the started states. Nothing here converts or
 * checks them, so each writer and reader must agree on the text format.
 */
package jp.evvetro.android.obfuscated.model;

/**
 * The values of an error report, as the error-log table keeps them.
 */
public class LocationEntry {
    public String version;
    public String randomId;
    public String appKey;
    public String sessionKey;
    public String appName;
    public String time;
    public String date;
    public String deviceCode;
    public String locationPermission;
    public String sdkPushPermission;
    public String bluetoothState;
    public String wifiState;
    public String networkState;
    public String sdkStarted;
    public String beaconStarted;
    public String geoareaStarted;
    public String wifiStarted;
    public String totalStorage;
    public String freeStorage;
    public String stackTrace;
    public String errorCode;
    public String errorName;
    public String errorMessage;
}
