/*
 * Keeps a repeating Wi-Fi scan going on the main looper and compares each batch of scan results
 * with the spots found in the previous batch. start registers the results receiver and posts the
 * first scan, and each scan then reposts itself. stop removes the callback, unregisters the
 * receiver and forgets the present spots, so after the next start every spot nearby is reported as
 * arriving again. The present map, flags and intervals live in the single process-wide instance;
 * the setters and result handling use its lock, and the scan runnable reads present and the
 * intervals on the main thread.
 */
package jp.evvetro.android.obfuscated.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPWifiListener;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.db.WifiDb;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.model.WifiSpot;
import jp.evvetro.android.obfuscated.model.WifiTag;

/**
 * Wi-Fi detection (the detect-log flag is kept for the Wi-Fi detect report, which nothing
 * records yet): each scan result is matched by BSSID against the spots of the Wi-Fi list.
 * A spot newly seen arrives, one seen again is sighted (a visit log unless turned off), one no
 * longer seen departs; each event goes to the app's PPWifiListener receivers, for the spot and
 * for each of its tags, and to the event log. Scans repeat every high-scan interval while a spot
 * is near and every low-scan interval otherwise.
 */
public final class WifiScanController {
    private static final WifiScanController INSTANCE = new WifiScanController();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Spots found in the last handled scan, by spot id. Whether it is empty decides the next scan
     * delay.
     */
    private final Map<String, WifiSpot> present = new HashMap<>();
    private boolean createDetectLog;
    private boolean noCreateVisitLog;
    /**
     * Both intervals are in seconds. The runnable multiplies by 1000, so with nothing present the
     * next scan comes 600 × 1000 = 600000 ms later.
     */
    private int highScanInterval = 60;
    private int lowScanInterval = 600;
    private Context context;
    private BroadcastReceiver receiver;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.startScan();
            handler.postDelayed(this, (present.isEmpty() ? lowScanInterval : highScanInterval) * 1000L);
        }
    };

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

    public synchronized void start(Context context) {
        // A second start with the same application context returns here, so repeated calls do not
        // register again.
        if (receiver != null && this.context == context.getApplicationContext()) {
            return;
        }
        this.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onScanResults();
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.post(scan);
    }

    public synchronized void stop(Context context) {
        if (receiver == null) {
            return;
        }
        handler.removeCallbacks(scan);
        // Unregisters through the stored application context, the one the receiver was registered
        // on.
        this.context.unregisterReceiver(receiver);
        receiver = null;
        present.clear();
    }

    private synchronized void onScanResults() {
        List<ScanResult> results;
        try {
            results = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
        } catch (SecurityException e) {
            return;
        }
        String appKey = CredentialStore.getInstance(context).appKey;
        Map<String, WifiSpot> seen = new HashMap<>();
        for (ScanResult result : results) {
            WifiSpot spot = WifiDb.findByBssid(context, result.BSSID);
            // BSSIDs not in the Wi-Fi list are skipped. A spot matched by several access points in
            // one scan is handled once, with the first matching result.
            if (spot == null || seen.containsKey(spot.id)) {
                continue;
            }
            seen.put(spot.id, spot);
            if (present.containsKey(spot.id)) {
                if (!noCreateVisitLog) {
                    // The visit log is sent only for a spot that was already present. The listener
                    // broadcast goes out either way.
                    LocationEventSender.sendVisitWifi(context, appKey, spot.name, spot.id, result.BSSID, result.SSID, tagIds(spot));
                }
                dispatch("sighting", spot);
            } else {
                LocationEventSender.sendArriveWifi(context, appKey, spot.name, spot.id, result.BSSID, result.SSID, tagIds(spot));
                dispatch("arrive", spot);
            }
        }
        for (WifiSpot spot : present.values()) {
            if (!seen.containsKey(spot.id)) {
                // A departed spot has no current scan result, so its stored BSSID and an empty
                // SSID are reported.
                LocationEventSender.sendDepartWifi(context, appKey, spot.name, spot.id, spot.bssid, "", tagIds(spot));
                dispatch("depart", spot);
            }
        }
        // Replacing present with this batch's spots sets up the next comparison. A spot missed in
        // one scan departs, then arrives again when it is next seen.
        present.clear();
        present.putAll(seen);
    }

    private static String tagIds(WifiSpot spot) {
        StringBuilder ids = new StringBuilder();
        for (WifiTag tag : spot.tags) {
            // Tag ids are joined by "|": tags 5 and 9 give "5|9", and a spot without tags gives an
            // empty string.
            ids.append(ids.length() == 0 ? "" : "|").append(tag.tagId);
        }
        return ids.toString();
    }

    private void dispatch(String kind, WifiSpot spot) {
        // One broadcast goes out for the spot, then one per tag, all with the same kind.
        send(kind, new PPWifiVisit(spot.id));
        for (WifiTag tag : spot.tags) {
            send(kind, new PPWifiTagVisit(new PPWifiTag(tag.tagId, tag.tagName)));
        }
    }

    private void send(String kind, Serializable visit) {
        Intent intent = new Intent(PPWifiListener.ACTION);
        // Limited to the app's package, so only this app's receivers get the visits.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PPWifiListener.EXTRA_KIND, kind);
        intent.putExtra(PPWifiListener.EXTRA_VISIT, visit);
        context.sendBroadcast(intent);
    }
}
