/*
 * Runs a repeating scan cycle on a main-thread Handler. Each cycle starts an LE scan, schedules
 * the scan's stop and a departure check after the execution time, and reposts itself after the
 * interval. Scan results reach onAdvertisement, which parses the payload, looks the beacon up in
 * BeaconStore and records it in present and lastSeen, while checkDepartures removes the stale
 * ones. stop drops pending callbacks and both maps, so after a restart every beacon in range
 * arrives again.
 */
package jp.evvetro.android.obfuscated.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.core.CredentialStore;
import jp.evvetro.android.obfuscated.database.BeaconStore;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.prefs.MemberStore;

/**
 * iBeacon detection over Bluetooth LE: scans for the detect execution time every detect interval
 * (member settings, default 5 s every 60 s). An advertisement of a beacon of the beacon list
 * arrives it, or sights it again; a beacon not seen for the depart decision time (default 90 s)
 * departs. Each event goes to the app's PPBeaconListener receivers, for the beacon and for each
 * of its tags, and to the event log.
 */
public final class BeaconScanController {
    /**
     * A single shared instance keeps the scan state and presence maps the same across all callers.
     */
    private static final BeaconScanController INSTANCE = new BeaconScanController();

    /**
     * Because every cycle step runs on the main looper, scan start, stop and departure checks
     * never overlap one another.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by beacon ID: a beacon in this map is present, and its absence when an advertisement
     * arrives is what makes that advertisement an arrival.
     */
    private final Map<String, PPiBeacon> present = new HashMap<>();
    /**
     * Wall-clock milliseconds of each beacon's latest advertisement, kept in step with present:
     * both are filled together and cleared together.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    private Context context;
    private BluetoothLeScanner scanner;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only manufacturer data under company identifier 0x004C is passed on, and it is null
            // when absent, which onAdvertisement rejects.
            if (result.getScanRecord() != null) {
                onAdvertisement(result.getScanRecord().getManufacturerSpecificData(0x004C));
            }
        }
    };

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            startScan();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    checkDepartures();
                }
            }, MemberStore.getBeaconDetectExecutionTime(context) * 1000L);
            // The cycle reposts itself, so it keeps running until stop removes all callbacks.
            handler.postDelayed(this, MemberStore.getBeaconDetectIntervalTime(context) * 1000L);
        }
    };

    public static BeaconScanController getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        // Calling stop first keeps a second start from running two cycles at once and resets
        // presence.
        stop(context);
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing adapter, or a null scanner as when Bluetooth is off, leaves the cycle
        // unposted, so nothing scans.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            handler.post(cycle);
        }
    }

    public synchronized void stop(Context context) {
        // The null token removes every pending runnable, including an already scheduled scan stop,
        // which is why stopScan is called directly afterwards.
        handler.removeCallbacksAndMessages(null);
        stopScan();
        scanner = null;
        present.clear();
        lastSeen.clear();
    }

    private void startScan() {
        try {
            // scanner is non-null here because the cycle is posted only with a scanner, and stop
            // removes the cycle before clearing it.
            scanner.startScan(callback);
        } catch (RuntimeException e) {
            // no permission or Bluetooth off: nothing is seen this time
        }
    }

    private void stopScan() {
        try {
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        } catch (RuntimeException e) {
            // as above
        }
    }

    /** Apple's iBeacon data: 0x02 0x15, UUID (16 bytes), major, minor, power. */
    synchronized void onAdvertisement(byte[] data) {
        // 22 bytes cover the 2-byte prefix, 16-byte UUID, major and minor, so the trailing power
        // byte is not required.
        if (context == null || data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        // The 16 UUID bytes are read big-endian as two longs: bytes 2 to 9 are the high half and
        // bytes 10 to 17 the low half.
        ByteBuffer bytes = ByteBuffer.wrap(data, 2, 16);
        String uuid = new UUID(bytes.getLong(), bytes.getLong()).toString();
        // Major and minor are big-endian and masked because Java bytes are signed, so 0x01 0x02
        // gives 258 and 0xFF 0xFF gives 65535 instead of a negative value.
        int major = (data[18] & 0xff) << 8 | (data[19] & 0xff);
        int minor = (data[20] & 0xff) << 8 | (data[21] & 0xff);
        PPiBeacon beacon = BeaconStore.getBeacon(context, uuid, String.valueOf(major), String.valueOf(minor));
        // a beacon of the list comes with its tags
        if (beacon == null || beacon.getTags() == null) {
            return;
        }
        String id = beacon.getBeaconID();
        // The timestamp is refreshed before choosing arrive or sighting, so both paths reset the
        // departure timer.
        lastSeen.put(id, System.currentTimeMillis());
        String appKey = CredentialStore.getInstance(context).appKey;
        String deviceUuid = CredentialStore.getInstance(context).getUuid();
        // put returns the previous entry, so null means a first arrival. Otherwise the event is a
        // sighting, and the stored beacon is replaced by the fresh lookup.
        if (present.put(id, beacon) == null) {
            LocationEventSender.sendArrive(context, appKey, beacon.getName(), tagIds(beacon), deviceUuid, id, "");
            dispatch("arrive", beacon);
        } else {
            LocationEventSender.sendVisit(context, appKey, beacon.getName(), tagIds(beacon), deviceUuid, id, "");
            dispatch("sighting", beacon);
        }
    }

    private synchronized void checkDepartures() {
        // With a 90 s decision, a beacon last seen more than 90 s before the check departs. Checks
        // run only at scan end, so a departure can lag by up to one interval.
        long limit = System.currentTimeMillis() - MemberStore.getBeaconDepartDecision(context) * 1000L;
        for (Iterator<Map.Entry<String, PPiBeacon>> it = present.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PPiBeacon> entry = it.next();
            // The lookup is never null because every present ID got its lastSeen entry in the same
            // call.
            if (lastSeen.get(entry.getKey()) < limit) {
                // Removing through the iterator lets entries be dropped during the loop without a
                // ConcurrentModificationException.
                it.remove();
                // Depart events carry no tag IDs, unlike arrive and visit events.
                LocationEventSender.sendDepart(context, CredentialStore.getInstance(context).appKey, entry.getValue().getName(),
                        CredentialStore.getInstance(context).getUuid(), entry.getKey(), "");
                dispatch("depart", entry.getValue());
            }
        }
    }

    private static String tagIds(PPiBeacon beacon) {
        StringBuilder ids = new StringBuilder();
        for (PPiBeaconTag tag : beacon.getTags()) {
            // Tag IDs are joined with "|", so tags A and B give "A|B" and a single tag gives just
            // "A".
            ids.append(ids.length() == 0 ? "" : "|").append(tag.getTagId());
        }
        return ids.toString();
    }

    private void dispatch(String kind, PPiBeacon beacon) {
        // One broadcast goes out for the beacon, then one for each of its tags, all with the same
        // kind.
        send(kind, new PPiBeaconVisit(beacon));
        for (PPiBeaconTag tag : beacon.getTags()) {
            send(kind, new PPiBeaconTagVisit(tag));
        }
    }

    private void send(String kind, Serializable visit) {
        Intent intent = new Intent(PPBeaconListener.ACTION);
        // Setting the package keeps these broadcasts inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PPBeaconListener.EXTRA_KIND, kind);
        intent.putExtra(PPBeaconListener.EXTRA_VISIT, visit);
        context.sendBroadcast(intent);
    }
}
