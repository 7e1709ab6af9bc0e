package jp.evvetro.android.obfuscated.wifi;

import android.content.Context;

/**
 * The running Wi-Fi scan settings: detect-log and visit-log flags and the high and low scan
 * intervals (seconds). PPSettingsManager stores them in MemberStore as well.
 */
public final class WifiScanController {
    private static final WifiScanController INSTANCE = new WifiScanController();

    private boolean createDetectLog;
    private boolean noCreateVisitLog;
    private int highScanInterval;
    private int lowScanInterval;

    public static WifiScanController getInstance() {
        return INSTANCE;
    }

    public synchronized void setCreateDetectLogFlag(Context context, boolean flag) {
        createDetectLog = flag;
    }

    public synchronized void setNoCreateVisitLogFlag(Context context, boolean flag) {
        noCreateVisitLog = flag;
    }

    public synchronized void setHighScanInterval(Context context, int seconds) {
        highScanInterval = seconds;
    }

    public synchronized void setLowScanInterval(Context context, int seconds) {
        lowScanInterval = seconds;
    }
}
