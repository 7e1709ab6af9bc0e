/*
 * Turns presence, location, push and error events into stored log rows and, when a per-type
 * interval allows, asks RequestDispatcher to upload them. Event senders typically build a report
 * object, write its URL and log type as a row through the synchronized postRequest, and then call
 * isIntervalElapsed with a per-type interval from MemberStore to decide whether
 * RequestDispatcher.request is called at once. Visit senders add a second throttle: a per-appKey
 * gap read from the pp_logs_data preferences decides whether any row is written at all. Error
 * reports take a separate path: they run later on a handler thread and are saved through
 * RecordStore, not RecordStore2.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.database.RecordStore2;
import jp.evvetro.android.obfuscated.error.ErrorInfo;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.prefs.LogPrefs;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.prefs.SdkStatus;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.NumberUtils;
import jp.evvetro.android.tasks.HandlerThreadManager;
import jp.evvetro.android.tasks.LogAlarmScheduler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields; what links one call to the next are the
 * timestamps held in the preference helpers and the rows in the two record stores.
 */
public final class LocationEventSender {
    /**
     * エラーログ記録
     * @param context context
     * @param errorInfo エラー情報
     */
    public static void reportError(Context context, ErrorInfo errorInfo) {
        // Passes a null detail, so the text checked and stored is the error message alone.
        reportErrorWithDetail(context, errorInfo, null);
    }

    /**
     * 詳細付きエラーログ記録
     * @param context context
     * @param errorInfo エラー情報
     * @param detail null可
     */
    public static void reportErrorWithDetail(final Context context, final ErrorInfo errorInfo, final String detail) {
        // A null context, a null error info or a disabled SDK each drop the report silently:
        // nothing is queued and no row is written.
        if (context == null) {
            return;
        }
        if (errorInfo == null) {
            return;
        }
        if (SdkStatus.isDisabled(context)) {
            return;
        }
        // The database work runs inside this Runnable on the HandlerThreadManager log thread, so
        // the caller returns before the error is stored, and any exception raised inside is only
        // logged.
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    // 10000件以上の場合はすべて削除する
                    int count = RecordStore.getEntryTotal(context);
                    // Joins the message with a newline and the detail when a detail is given;
                    // countRecordsMatching is asked about this combined text, not the bare
                    // message.
                    StringBuilder sb = new StringBuilder();
                    sb.append(errorInfo.getMessage());
                    if (null != detail) {
                        sb.append("\n");
                        sb.append(detail);
                    }
                    int code = RecordStore.countRecordsMatching(context,
                            sb.toString());
                    // When the store already has entries and the lookup returns a positive value,
                    // that value goes to deleteByCode and this error is not saved. Otherwise a new
                    // entry is built and saved. For example, count 5 with code 3 takes the delete
                    // branch, while count 5 with code 0, or count 0 with any code, saves a new
                    // entry.
                    if (0 < count && 0 < code) {
                        RecordStore.deleteByCode(context, code);
                    } else {
                        ErrorReport errorReport = null;
                        // Chooses the two- or three-argument ErrorReport constructor by whether a
                        // detail was supplied.
                        if (null == detail) {
                            errorReport = new ErrorReport(context, errorInfo);
                        } else {
                            errorReport = new ErrorReport(context, errorInfo,
                                    detail);
                        }
                        // The count was read at the start of this run, so with 10000 or more
                        // stored entries clearEntries runs first and only then is this error
                        // saved.
                        if (10000 <= count) {
                            RecordStore.clearEntries(context);
                        }
                        saveLocationRecord(context, errorReport);
                    }
                } catch (Exception e) {
                    Logger.error();
                }
            }
        };
        // If posting to the handler thread throws, the failure is only logged as a warning and the
        // error is never stored.
        try {
            HandlerThreadManager.getInstance(context).postLogCreate(runnable);
        } catch (Exception e) {
            e.getMessage();
            Logger.warn();
        }
    }

    /**
     * 1分後にUSERログを作成する
     * @param context context
     */
    public static void scheduleUserSend(Context context) {
        try {
            final String type = "USER";

            // Only a USER row is written; unlike the service-start senders, no RequestDispatcher
            // request follows it. The application context is taken when the runnable runs, not
            // when it is posted.
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // ★バッファログ作成
                        BaseReport report = new IbeaconActLog(context.getApplicationContext());
                        // DBインターフェース
                        postRequest(type, report.getUrl(), context);
                    } catch (Exception e) {
                        Logger.error();
                    }
                }
            };

            HandlerThreadManager.getInstance(context).postLogCreateDelayed(runnable, 1 * 60 * 1000); // 1分後
        } catch (Exception e) {
            Logger.error();
        }
    }

    // サービス開始ログ送信
    public static void sendServiceStart(Context context) {
        try {
            String type = "servicestart";

            BaseReport report;

            // サービス起動時通知リクエスト条件
            report = new IbeaconProximityLog(context.getApplicationContext());
            // DBインターフェース
            postRequest(type, report.getUrl(), context);
            // The row above is stored whatever the interval says; the upload is requested only
            // when the servicestart interval has elapsed. request blocks this thread until the
            // upload attempt finishes.
            if (isIntervalElapsed(context, type, MemberStore.serviceStartIntervalSeconds(context))) {
                RequestDispatcher.getInstance(context).request(type);
            }

        } catch (Exception e) {
            Logger.error();
        }
    }

    // サービス開始ログ送信(Wifi)
    public static void sendServiceStartWifi(Context context) {
        try {
            String type = "servicestart_wifi";

            BaseReport report;

            // サービス起動時通知リクエスト条件
            report = new WifiProximityLog(context.getApplicationContext());
            // DBインターフェース
            postRequest(type, report.getUrl(), context);
            // Same store-then-maybe-request flow as sendServiceStart, under the servicestart_wifi
            // type and its own interval.
            if (isIntervalElapsed(context, type, MemberStore.serviceStartWifiIntervalSeconds(context))) {
                RequestDispatcher.getInstance(context).request(type);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // サービス開始ログ送信(ジオ)
    public static void sendServiceStartGeo(Context context) {
        try {
            String type = "servicestart_geo";

            BaseReport report;

            // サービス起動時通知リクエスト条件
            report = new GeoProximityReport(context.getApplicationContext());
            // DBインターフェース
            postRequest(type, report.getUrl(), context);
            // Same flow again, keyed by servicestart_geo and the geo interval.
            if (isIntervalElapsed(context, type, MemberStore.serviceStartGeoIntervalSeconds(context))) {
                RequestDispatcher.getInstance(context).request(type);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // ユーザ存在中
    public static void sendAt(Context context,
            String appKey, String key, String name, String value, String protoTag) {
        String type = "at";
        // The interval check runs before the row is written and is keyed only by the type at, so
        // one interval is shared across all appKeys.
        sendEventOptional(context, type, appKey, key, name, value, protoTag, isIntervalElapsed(context, type, MemberStore.atIntervalSeconds(context)));
    }

    // ユーザ退出
    public static void sendLeft(Context context,
            String appKey, String key, String name, String value, String protoTag) {
        String type = "left";
        // Throttled by the type left alone, as sendAt is by at.
        sendEventOptional(context, type, appKey, key, name, value, protoTag, isIntervalElapsed(context, type, MemberStore.leftIntervalSeconds(context)));
    }

    // ユーザ入居
    public static void sendArrive(Context context,
            String appKey, String name, String value, String deviceUUID, String ibeaconId, String eventCode) {
        String type = "arrive";
        // This method, sendArriveWithTag, sendArriveSimple and sendArriveIfNotEmpty all use the
        // type arrive, so they share one interval timestamp.
        sendEventFlagged(context, appKey,
                name, value, deviceUUID, ibeaconId, eventCode, type, isIntervalElapsed(context, type, MemberStore.arriveIntervalSeconds(context)));
    }

    // ユーザ入居タグ付き（Ibeacon Wifi）
    public static void sendArriveWithTag(Context context,
            String appKey, String name, String value, String deviceUUID, String ibeaconId, String eventCode, String protoTag) {
        String type = "arrive";
        sendEvent(context, appKey,
                name, value, deviceUUID, ibeaconId, eventCode, type, protoTag, isIntervalElapsed(context, type, MemberStore.arriveIntervalSeconds(context)));
    }

    // ユーザ入居タグ付き（Wifi）
    public static void sendArriveWifi(Context context,
            String appKey, String name, String value, String macAddress, String ssid, String protoTag) {
        // The literal arrive_wifi serves both as the log title and as the interval key.
        sendEventTagged(context, appKey,
                name, value, macAddress, ssid, protoTag, "arrive_wifi", isIntervalElapsed(context, "arrive_wifi", MemberStore.arriveWifiIntervalSeconds(context)));
    }

    // ユーザ退居
    public static void sendDepart(Context context,
            String appKey, String name, String deviceUUID, String ibeaconId, String eventCode) {
        String type = "depart";
        // Departures pass an empty string in the value position.
        sendEventFlagged(context, appKey,
                name, "", deviceUUID, ibeaconId, eventCode, type, isIntervalElapsed(context, type, MemberStore.departIntervalSeconds(context)));
    }

    // ユーザ退居タグ付き（Ibeacon Wifi）
    public static void sendDepartWithTag(Context context,
            String appKey, String name, String deviceUUID, String ibeaconId, String eventCode, String protoTag) {
        String type = "depart";
        // Shares the depart interval with sendDepart and the simple depart senders.
        sendEvent(context, appKey,
                name, "", deviceUUID, ibeaconId, eventCode, type, protoTag, isIntervalElapsed(context, type, MemberStore.departIntervalSeconds(context)));
    }

    // ユーザ退居タグ付き（Wifi）
    public static void sendDepartWifi(Context context,
            String appKey, String name, String value, String macAddress, String ssid, String protoTag) {
        sendEventTagged(context, appKey,
                name, value, macAddress, ssid, protoTag, "depart_wifi", isIntervalElapsed(context, "depart_wifi", MemberStore.departWifiIntervalSeconds(context)));
    }

    // ユーザ再度入居(wifi)
    public static void sendVisitWifi(Context context,
            String appKey, String name, String value, String macAddress, String ssid, String protoTag) {
        String logTag = "visit_wifi";

        long miTtime = DateUtils.toMillis(new Date());
        long miLastTime = AppConfigPrefs.getTimestamp(context, "pp_logs_data", appKey);
        long miGapTime = miTtime - miLastTime;
        // The gap is measured from the per-appKey timestamp in pp_logs_data. With
        // visitWifiGapSeconds 600, a last time 300 s ago gives 300000 < 600000 and nothing is sent
        // or stored; a last time in the future gives a negative gap and always sends.
        if (miGapTime >= (MemberStore.visitWifiGapSeconds(context) * 1000) || miGapTime < 0) {
            // appKeyごとの前回記録時刻との差分で出力を判定
            sendEventTagged(context, appKey,
                    name, value, macAddress, ssid, protoTag, logTag, isIntervalElapsed(context, logTag, MemberStore.visitWifiIntervalSeconds(context)));
            // The time is saved only after a send, so skipped calls leave the earlier time in
            // place and do not push the window forward.
            LogPrefs.saveLastWifiLogTime(context, appKey, miTtime);
        }
    }

    // カスタムイベントログ
    public static void sendCustomEvent(Context context, HashMap<String, String> params, String name, String value) {
        // A null context or a null or empty params map skips the event. The row type comes from
        // the report's own getLogType, and no upload is requested.
        if (context != null && params != null && params.size() != 0) {
            try {
                BaseReport report = new CustomEventReport(context, params, name, value);
                postRequest(report.getLogType(), report.getUrl(), context);
            } catch (Exception e) {
                Logger.error();
            }
        }
    }

    // ロケーションログ
    private static void sendLocation(Context context,
            String key, String value) {
        try {
            // Each call stores one location row carrying a batch of up to 24 date keys built by
            // flushLocationHistory.
            String type = "location";
            BaseReport report = new LocationHistoryReport(context, key, value);
            postRequest(type, report.getUrl(), context);
        } catch (Exception e) {
            Logger.error();
        }
    }

    // ロケーション履歴の送信
    public static void flushLocationHistory(Context context) {
        try {
            // The date list is read once for the emptiness test and again for use. It is set to
            // null before any row is written, so a later call does not pick up the same keys.
            if (!TextUtils.isEmpty(LogPrefs.getLocationHistoryKeys(context))) {

                // 位置変化のキーを取得
                String locationHistoryKeys = LogPrefs
                        .getLocationHistoryKeys(context);
                AppConfigPrefs.putString(context, "pp_logs_data",
                        "location_history_key", null);

                // 日時：一覧のセパレータは"_"
                String[] dateArray = NumberUtils.split(locationHistoryKeys, "_");

                // 座標：一覧のセパレータは"|"
                String detailLocationHistoryKeys = LogPrefs
                        .getDetailLocationHistoryKeys(context);
                // The coordinate list is cleared the same way and split on the pipe, passed in its
                // escaped form.
                AppConfigPrefs.putString(context, "pp_logs_data",
                        "detail_location_history_key", null);
                String[] detailArray = NumberUtils.split(
                        detailLocationHistoryKeys, "\\|");

                // メッセージ出力
                if (dateArray != null) {
                    StringBuilder keys = new StringBuilder();
                    StringBuilder values = new StringBuilder();

                    // 最大24
                    int count = 0;

                    // Dates drive the loop. A coordinate is appended only while i is inside
                    // detailArray, so when there are fewer coordinates than dates, the later keys
                    // in a batch have no matching value.
                    for (int i = 0; i < dateArray.length; i++) {
                        count++;

                        if (keys.length() > 0) {
                            keys.append("_");
                        }
                        keys.append(dateArray[i]);

                        if (detailArray != null) {
                            if (i <= detailArray.length - 1) {
                                if (values.length() > 0) {
                                    values.append("|");
                                }
                                values.append(detailArray[i]);
                            }
                        }

                        // Every 24 dates the batch is sent and both builders are reset; for 50
                        // dates this sends batches of 24 and 24, and then 2 after the loop.
                        if (count >= 24) {
                            sendLocation(context, keys.toString(),
                                    values.toString());
                            keys.setLength(0);
                            values.setLength(0);
                            count = 0;
                        }
                    }
                    // Sends the remainder. When the date count is an exact multiple of 24 the
                    // builders were just reset, so nothing more is sent.
                    if (keys.length() > 0) {
                        sendLocation(context, keys.toString(), values.toString());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // To beロケーション履歴の送信
    public static void flushToBeLocationHistory(Context context) {
        try {
            // Same clear-before-send order as flushLocationHistory, but the coordinates are a JSON
            // array read directly from pp_logs_data.
            if (!TextUtils.isEmpty(LogPrefs.getToBeLocationHistoryKeys(context))) {

                // 位置変化のキーを取得
                String locationHistoryKeys = LogPrefs
                        .getToBeLocationHistoryKeys(context);
                AppConfigPrefs.putString(context, "pp_logs_data",
                        "to_be_location_history_key", null);

                // 日時：一覧のセパレータは"_"
                String[] dateArray = NumberUtils.split(locationHistoryKeys, "_");

                // 座標：JSON配列
                String detailLocationHistoryKeys = AppConfigPrefs.getString(
                        context, "pp_logs_data",
                        "detail_to_be_location_history_key");
                AppConfigPrefs.putString(context, "pp_logs_data",
                        "detail_to_be_location_history_key", null);
                // If the stored value cannot be parsed as a JSON array, this constructor throws;
                // the exception is caught below and only logged, and both preferences are already
                // cleared by then.
                JSONArray detailJsons = new JSONArray(
                        detailLocationHistoryKeys);

                // メッセージ出力
                if (dateArray != null && dateArray.length == detailJsons.length()) {
                    StringBuilder keys = new StringBuilder();
                    JSONArray arrayValues = new JSONArray();

                    // 最大24
                    int count = 0;

                    // The JSON length equals the date count here, so dateArray[i] stays in range.
                    for (int i = 0; i < detailJsons.length(); i++) {
                        count++;

                        if (keys.length() > 0) {
                            keys.append("_");
                        }
                        keys.append(dateArray[i]);

                        JSONObject jsonValue = detailJsons.getJSONObject(i);
                        if (jsonValue != null) {
                            arrayValues.put(jsonValue);
                            // Batches of 24 pairs as in flushLocationHistory, except the value is
                            // the JSON array text of the batch's objects.
                            if (count >= 24) {
                                sendToBeLocation(context, keys.toString(),
                                        arrayValues.toString());
                                keys.setLength(0);
                                arrayValues = new JSONArray();
                                count = 0;
                            }
                        }
                    }

                    // The final check tests the JSON array, which is reset together with the keys
                    // builder after each full batch.
                    if (arrayValues.length() > 0) {
                        sendToBeLocation(context, keys.toString(), arrayValues.toString());
                    }
                } else {
                    Logger.info();
                }
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // To be location送信
    private static void sendToBeLocation(Context context,
            String key, String value) {
        try {
            String type = "to_be_location";
            // One to_be_location row is stored per batch.
            BaseReport report = new ToBeLocationLog(context, key, value);
            postRequest(type, report.getUrl(), context);
        } catch (Exception e) {
            Logger.error();
        }
    }

    // ユーザ滞在中
    public static void sendVisit(Context context,
            String appKey, String name, String value, String deviceUUID, String ibeaconId, String eventCode) {
        String type = "visit";
        long miTtime = DateUtils.toMillis(new Date());
        long miLastTime = AppConfigPrefs.getTimestamp(context, "pp_logs_data", appKey);
        long miGapTime = miTtime - miLastTime;
        // Two throttles apply. This per-appKey gap decides whether any row is written, and the
        // type-wide visit interval then decides whether an upload is requested. For example, with
        // a gap of 300 s and the previous visit 180 s ago, 180000 < 300000, so the call does
        // nothing.
        if (miGapTime >= (MemberStore.visitGapSeconds(context) * 1000) || miGapTime < 0) {
            // appKeyごとの前回記録時刻との差分で出力を判定
            sendEventFlagged(context, appKey,
                    name, value, deviceUUID, ibeaconId, eventCode, type, isIntervalElapsed(context, type, MemberStore.visitIntervalSeconds(context)));
            // The time is stored only after a send, so visits inside the gap do not extend it.
            LogPrefs.saveLastLogTime(context, appKey, miTtime);
        }

    }

    // ユーザ滞在中タグ（Ibeacon Wifi）
    public static void sendVisitWithTag(Context context,
            String appKey, String name, String value, String deviceUUID, String ibeaconId, String eventCode, String protoTag) {
        String type = "visit";

        long miTtime = DateUtils.toMillis(new Date());
        long miLastTime = AppConfigPrefs.getTimestamp(context, "pp_logs_data", appKey);
        long miGapTime = miTtime - miLastTime;
        // Same gap logic as sendVisit, with protoTag forwarded to DetailedEventLog through
        // sendEvent.
        if (miGapTime >= (MemberStore.visitGapSeconds(context) * 1000) || miGapTime < 0) {
            // appKeyごとの前回記録時刻との差分で出力を判定
            sendEvent(context, appKey,
                    name, value, deviceUUID, ibeaconId, eventCode, type, protoTag, isIntervalElapsed(context, type, MemberStore.visitIntervalSeconds(context)));
            LogPrefs.saveLastLogTime(context, appKey, miTtime);
        }

    }

    // visitタグ簡易版
    public static void sendVisitSimple(Context context, String appKey,
            String name, String value, String deviceUUID, String protoTag) {
        // An empty or null appKey returns before any timestamp lookup.
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        String type = "visit";
        long miTtime = DateUtils.toMillis(new Date());
        long miLastTime = AppConfigPrefs.getTimestamp(context, "pp_logs_data", appKey);
        long miGapTime = miTtime - miLastTime;
        // Same per-appKey gap as sendVisit, then a BasicEventLog row through sendEventBasic.
        if (miGapTime >= (MemberStore.visitGapSeconds(context) * 1000) || miGapTime < 0) {
            // appKeyごとの前回記録時刻との差分で出力を判定
            sendEventBasic(context, appKey,
                    name, value, deviceUUID, protoTag, type, isIntervalElapsed(context, type, MemberStore.visitIntervalSeconds(context)));
            LogPrefs.saveLastLogTime(context, appKey, miTtime);
        }
    }

    // ユーザ入居を簡易送信
    public static void sendArriveSimple(Context context,
            String appKey, String name, String value, String deviceUUID, String protoTag) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        // Uses the arrive interval shared with the other arrive senders.
        sendEventBasic(context, appKey, name, value, deviceUUID, protoTag, "arrive",
                isIntervalElapsed(context, "arrive", MemberStore.arriveIntervalSeconds(context)));
    }

    // ユーザ退居簡易版
    public static void sendDepartSimple(Context context,
            String appKey, String name, String value, String deviceUUID, String protoTag) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        // Uses the depart interval shared with the other depart senders.
        sendEventBasic(context, appKey, name, value, deviceUUID, protoTag, "depart",
                isIntervalElapsed(context, "depart", MemberStore.departIntervalSeconds(context)));
    }

    // ユーザ退居を簡易送信(Wifi)
    public static void sendDepartWifiIfNotEmpty(Context context, String appKey,
            String name, String value, String deviceUUID, String ssid) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }

        // Stores a WifiEventLog row through sendWifiEvent and uses the depart_wifi interval shared
        // with sendDepartWifi.
        sendWifiEvent(context, appKey, name, value, deviceUUID, ssid, "depart_wifi",
                isIntervalElapsed(context, "depart_wifi", MemberStore.departWifiIntervalSeconds(context)));
    }

    public static void sendVisitWifiIfDue(Context context,
            String key, String name, String value, String deviceUUID, String ssid) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        long miTtime = DateUtils.toMillis(new Date());
        long miLastTime = AppConfigPrefs.getTimestamp(context, "pp_logs_data", key);
        long miGap = miTtime - miLastTime;
        // Gap check as in sendVisitWifi against the per-key timestamp; saveLastWifiLogTime records
        // the time only after a send.
        if (miGap >= (MemberStore.visitWifiGapSeconds(context) * 1000) || miGap < 0) {
            sendWifiEvent(context, key, name, value, deviceUUID, ssid, "visit_wifi",
                    isIntervalElapsed(context, "visit_wifi", MemberStore.visitWifiIntervalSeconds(context)));
            LogPrefs.saveLastWifiLogTime(context, key, miTtime);
        }
    }

    public static void sendArriveWifiIfNotEmpty(Context context, String appKey,
            String name, String value, String deviceUUID, String ssid) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        // Shares the arrive_wifi interval with sendArriveWifi.
        sendWifiEvent(context, appKey, name, value, deviceUUID, ssid, "arrive_wifi",
                isIntervalElapsed(context, "arrive_wifi", MemberStore.arriveWifiIntervalSeconds(context)));
    }

    // ユーザ入居簡易版
    public static void sendArriveIfNotEmpty(Context context,
            String appKey, String name, String value, String deviceUUID, String ssid) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        // Stores a SimpleEventLog row, with ssid passed through.
        sendEventSimple(context, appKey, name, value, deviceUUID, ssid, "arrive",
                isIntervalElapsed(context, "arrive", MemberStore.arriveIntervalSeconds(context)));
    }

    // ユーザ滞在中簡易版
    public static void sendVisitIfDue(Context context, String appKey,
            String name, String value, String deviceUUID, String ssid) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        long miTtime = DateUtils.toMillis(new Date());
        long miLastTime = AppConfigPrefs.getTimestamp(context, "pp_logs_data", appKey);
        long miGapTime = miTtime - miLastTime;
        if (miGapTime >= (MemberStore.visitGapSeconds(context) * 1000) || miGapTime < 0) {
            // Same gap rule as the other visit senders, followed by a SimpleEventLog row.
            sendEventSimple(context, appKey, name, value, deviceUUID, ssid, "visit",
                    isIntervalElapsed(context, "visit", MemberStore.visitIntervalSeconds(context)));
            LogPrefs.saveLastLogTime(context, appKey, miTtime);
        }
    }

    // ユーザ退居簡易版
    public static void sendDepartNotEmpty(Context context,
            String appKey, String name, String value, String deviceUUID, String eventCode) {
        if (TextUtils.isEmpty(appKey)) {
            return;
        }
        // Here the eventCode argument is passed in the ssid position of sendEventSimple.
        sendEventSimple(context, appKey, name, value, deviceUUID, eventCode, "depart",
                isIntervalElapsed(context, "depart", MemberStore.departIntervalSeconds(context)));
    }

    // index項目付きEventLog送信(タグ付き)
    private static void sendEvent(Context context,
            String appKey,
            String name, String value, String deviceUUID, String ibeaconId,
            String eventCode, String title, String protoTag, boolean requestFlag) {
        // Like the helpers after it, this stores the row first and then requests an upload only
        // when the flag is true. Because request blocks, the caller waits for the upload in that
        // case. An exception after the insert leaves the row stored and is only logged.
        try {
            BaseReport report;
            report = new DetailedEventLog(context.getApplicationContext(),
                    appKey, name, value, deviceUUID, ibeaconId, eventCode, title, protoTag);
            postRequest(title, report.getUrl(), context);
            if (requestFlag) {
                RequestDispatcher.getInstance(context).request(title);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // wifi用index項目付きEventLog送信
    private static void sendEventTagged(Context context,
            String appKey,
            String name, String value, String macAddress, String ssid,
            String eventCode, String title, boolean requestFlag) {
        try {
            BaseReport report;

            report = new TaggedEventLog(context.getApplicationContext(),
                    appKey, name, value, macAddress, ssid, eventCode, title);
            // DBインターフェース
            postRequest(title, report.getUrl(), context);

            if (requestFlag) {
                RequestDispatcher.getInstance(context).request(title);
            }

        } catch (Exception e) {
            Logger.error();
        }
    }

    /**
     * Wi-Fi variant that hands deviceUUID and ssid to WifiEventLog; it has no eventCode parameter.
     */
    private static void sendWifiEvent(Context context,
            String appKey,
            String name, String value, String deviceUUID, String ssid,
            String title, boolean requestFlag) {
        try {
            BaseReport report;

            report = new WifiEventLog(context.getApplicationContext(),
                    appKey, name, value, deviceUUID, ssid, title);
            // DBインターフェース
            postRequest(title, report.getUrl(), context);

            if (requestFlag) {
                RequestDispatcher.getInstance(context).request(title);
            }

        } catch (Exception e) {
            Logger.error();
        }
    }

    // index項目付きEventLog送信
    private static void sendEventFlagged(Context context, String appKey,
            String name, String value, String deviceUUID, String ibeaconId,
            String eventCode, String title, boolean sendTime) {
        try {
            BaseReport report;
            report = new FlaggedEventLog(context.getApplicationContext(),
                    appKey, name, value, deviceUUID, ibeaconId, eventCode, title);
            // DBインターフェース
            postRequest(title, report.getUrl(), context);

            // sendTime plays the part of requestFlag in the other helpers.
            if (sendTime) {
                RequestDispatcher.getInstance(context).request(title);
            }

        } catch (Exception e) {
            Logger.error();
        }
    }

    // index項目付きEventLog送信簡易版
    private static void sendEventBasic(Context context, String appKey,
            String name, String value, String deviceUUID, String protoTag,
            String title, boolean requestFlag) {
        try {
            BaseReport report;
            report = new BasicEventLog(context.getApplicationContext(),
                    appKey, name, value, deviceUUID, protoTag, title);
            // DBインターフェース
            postRequest(title, report.getUrl(), context);
            if (requestFlag) {
                RequestDispatcher.getInstance(context).request(title);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // index項目付きEventLog送信簡易版
    private static void sendEventSimple(Context context, String appKey,
            String name, String value, String deviceUUID, String ssid,
            String title, boolean requestFlag) {
        try {
            BaseReport report;
            report = new SimpleEventLog(context.getApplicationContext(),
                    appKey, name, value, deviceUUID, ssid, title);
            // DBインターフェース
            postRequest(title, report.getUrl(), context);
            if (requestFlag) {
                RequestDispatcher.getInstance(context).request(title);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // Tag付きEventLog送信
    private static void sendEventOptional(Context context,
            String type,
            String appKey,
            String name, String value, String deviceUUID,
            String eventCode, boolean requestFlag) {
        try {
            BaseReport report;
            // Unlike the other helpers, this passes the context as given rather than the
            // application context.
            report = new OptionalEventLog(context,
                    appKey, name, value, deviceUUID, eventCode, type);
            postRequest(type, report.getUrl(), context);

            if (requestFlag) {
            RequestDispatcher requestDispatcher = RequestDispatcher
                    .getInstance(context);
            requestDispatcher
                    .request(type);
            }

        } catch (Exception e) {
            Logger.error();
        }
    }

    // プッシュ関係
    // impressionログ送信
    public static void sendImpression(Context context, String appKey,
            String deviceUUID, String message, String push_id, String protoTag, String customCode, String customJson) {
        String logTag = "IMP";
        BaseReport report;

        report = new PushNotificationReport(context,
                appKey, deviceUUID, message, logTag, false, push_id, protoTag, customCode, customJson);
        // Goes through sendCounted with the impression interval; the only difference from
        // sendImpressionFlagged is the false flag passed to PushNotificationReport.
        sendCounted(context, logTag, MemberStore.impressionIntervalSeconds(context), report);
    }

    // impressionログ送信(フラグあり)
    public static void sendImpressionFlagged(Context context, String appKey,
            String deviceUUID, String message, String push_id,
            String protoTag, String customCode, String customJson) {
        String logTag = "IMP";
        BaseReport report;

        report = new PushNotificationReport(context,
                appKey, deviceUUID, message, logTag, true, push_id, protoTag, customCode, customJson);
        sendCounted(context, logTag, MemberStore.impressionIntervalSeconds(context), report);
    }

    // clickログ送信
    public static void sendClick(Context context, String message) {
        String logTag = "CLICK";
        BaseReport report;

        report = new AppClickReport(context, message);
        // DBインターフェース
        sendCounted(context, logTag, MemberStore.clickIntervalSeconds(context), report);
    }

    // clickログ送信(urlあり)
    public static void sendClickWithData(Context context, String protoTag, String message, String url) {
        String logTag = "CLICK";
        BaseReport report;

        // Builds the CLICK row from the push report class; the click interval decides whether a
        // request follows.
        report = new PushNotificationReport(context,
                protoTag, message, url, logTag, false, "local", null, null, null);
        sendCounted(context, logTag, MemberStore.clickIntervalSeconds(context), report);
    }

    // アプリ内イベント制限
    private static void sendCounted(Context context, String logType,
            int interval,
            BaseReport report) {
        try {
            String type = logType;
            // The inserted row id is kept for the alarm path below.
            long id = postRequest(type, report.getUrl(), context);
            // An interval of 0 hands the upload to a LogAlarmScheduler alarm for this type and row
            // id. Without this branch, isIntervalElapsed would return true for 0 and the request
            // would be made immediately.
            if (interval == 0) {
                // アラーム起動
                LogAlarmScheduler aManager = LogAlarmScheduler
                        .getInstance(context);
                aManager.scheduleLogAlarm(type, id);
            } else {
                if (isIntervalElapsed(context, type, interval)) {
                    RequestDispatcher.getInstance(
                            context).request(type);
                }
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    // 前回送信時刻からの経過時間で送信可否を判定
    private static boolean isIntervalElapsed(Context context, String type,
            long seconds) {
        // A zero interval always yields true. Otherwise the current time is compared with the last
        // time stored for the type. With 60 s, a last time 45 s ago gives 45000 < 60000 and false;
        // 60 s or more gives true; a negative gap, such as after the clock is set back, also gives
        // true.
        boolean rtn = true;

        if (0 != seconds) {
            long current = DateUtils.toMillis(new Date());

            long last = LogPrefs.getLastLogTime(context, type);

            // A type with no stored time gets the current time saved as its baseline, so its
            // interval is counted from this first check.
            if (0 == last) {
                last = new Date().getTime();
                LogPrefs.saveLastTime(context, type, last);
            }
            long res = current - last;

            if (res >= seconds * 1000 || res < 0) {
                rtn = true;
            } else {

                rtn = false;
            }
        }

        return rtn;
    }

    // postされた内容にしたがって端末に保存処理を実行
    private static synchronized long postRequest(String type, String mUrl,
            Context context) {
        // As a synchronized static method it shares the class lock with saveLocationRecord, so
        // rows are inserted one at a time. The returned id from insertRecord is what sendCounted
        // passes to the alarm.
        EntryRecord record = new EntryRecord();
        record.url = mUrl;
        record.type = type;
        return RecordStore2.insertRecord(context, record);
    }

    // エラー情報のデータベース保存
    private static synchronized void saveLocationRecord(Context context,
            ErrorReport errorReport) {
        // Copies the report's fields into a LocationEntry. The date and time are formatted when
        // this runs on the handler thread, not when the error was raised.
        LocationEntry record = new LocationEntry();
        record.version = errorReport.getVersion();
        // randomId is the decimal text of a Math.random() value in [0, 1).
        record.randomId = String.valueOf(Math.random());
        record.appKey = errorReport.getAppKey();
        record.sessionKey = errorReport.getSessionKey();
        record.appName = errorReport.getAppName();
        record.time = DateUtils.formatNow("HHmmss");
        record.date = DateUtils.formatNow("yyyyMMdd");
        // deviceCode and the two storage figures come from static ErrorReport methods, not from
        // this report instance.
        record.deviceCode = ErrorReport.getTccm();
        record.locationPermission = errorReport.getLocationPermission();
        record.sdkPushPermission = errorReport.getSdkPushPermission();
        record.bluetoothState = errorReport.getBluetoothState();
        record.wifiState = errorReport.getWifiState();
        record.networkState = errorReport.getNetworkState();
        record.sdkStarted = errorReport.getSdkStarted();
        record.beaconStarted = errorReport.getBeaconStarted();
        record.geoareaStarted = errorReport.getGeoareaStarted();
        record.wifiStarted = errorReport.getWifiStarted();
        record.totalStorage = ErrorReport.getTotalStorageCapacity();
        record.freeStorage = ErrorReport.getFreeStorageCapacity();

        record.stackTrace = errorReport.getStackTrace();

        record.errorCode = errorReport.getErrorCode();
        record.errorName = errorReport.getErrorName();
        record.errorMessage = errorReport.getErrorMessage();

        RecordStore.saveEntry(context, record);
    }

}
