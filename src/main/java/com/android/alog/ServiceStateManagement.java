package com.android.alog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * サービス実行状態管理クラス
 *
 */
public class ServiceStateManagement extends Service implements AlogLib.DeleteResultListener, InternalListener.AlogSendEndListener {

    private static final String TAG = "ServiceStateManagement";

    /** サービス動作処理状態：None */
    private static final int SERVICE_STATE_NONE = 0;
    /** サービス動作処理状態：ログ収集 */
    private static final int SERVICE_STATE_COLLECTION = 1;
    /** サービス動作処理状態：ログ削除 */
    private static final int SERVICE_STATE_DELETE = 2;
    /** サービス動作処理状態：ログ送信 */
    private static final int SERVICE_STATE_SEND_LOG = 3;

    /** ログ収集動作状態保存用 */
    private int mServiceState = SERVICE_STATE_NONE;

    /** ログ送信インターバル（23時間） */
    private static final long LOG_SEND_SPAN = 23 * 60 * 60 * 1000L;

    /** スレッド間連携スレッド */
    private ThreadCommunication mCommunicationThread = null;

    /** ログ送信管理 */
    private AlogSendManager mAlogSendManager = null;

    /** ログ出力種別 */
    int mLogType;

    //GPSログ
    HandlerThread mHandlerThread = null;
    Handler mHandler = null;
    /**
     * This fix is handed to the next ThreadCommunication when LOG_COLLECT creates it.
     */
    DataLocation mLocation = null;

    /**
     * ログ収集終了リスナーコールバック(スレッド間連携スレッドからのコールバック)
     */
    InternalListener.AlogCollectionEndListener mAlogCollectionEndListener = new InternalListener.AlogCollectionEndListener() {

        // Collection has ended. If sendLogStart succeeds it has already switched the state to
        // SEND_LOG, so the collection thread is dropped. Otherwise the state goes back to NONE and
        // the service stops.
        @Override
        public void onAlogRsult(boolean result) {
            DebugLog.debugLog(TAG, "start - onAlogResult(boolean)");

            // ログ送信開始
            if (sendLogStart(getApplicationContext()) == false) {
                // ログ送信開始APIコール成功しなければ、サービス停止
                mServiceState = SERVICE_STATE_NONE;
                stopSelf();
            } else {
                // ログ送信待機中状態のため、ログ収集スレッドを破棄
                clearCommunicationThread();
            }

            DebugLog.debugLog(TAG, "end - onAlogResult(boolean)");
        }//onAlogResult
    };

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service; binding is not supported.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // Old preferences are removed before the rest are updated, and both steps run before any
        // onStartCommand reads them.
        super.onCreate();

        DebugLog.debugLog(TAG, "start - onCreate()");

        // SharedPreferencesクリーンアップ処理実行
        UtilSharedPreferences.deleteOldPreferences(getApplicationContext());

        // SharedPreferencesの最新仕様へ更新
        UtilSharedPreferences.updatePreferences(getApplicationContext());

        DebugLog.debugLog(TAG, "end - onCreate()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Each helper detaches the thread's result listener before the reference is dropped.
        DebugLog.debugLog(TAG, "start - onDestroy()");

        // 各処理スレッドの破棄実行
        // ログ収集スレッド
        clearCommunicationThread();
        // ログ送信スレッド
        clearAlogSendManager();
        // ログ収集遅延ハンドラ
        clearHandler();

        DebugLog.debugLog(TAG, "end - onDestroy()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every path returns START_NOT_STICKY. A null intent or an empty action skips all handling
        // and only reaches the idle stop check.
        DebugLog.debugLog(TAG, "start - onStartCommand(Intent, int, int)");

        boolean bRet = false;
        Context context = getApplicationContext();

        if (intent != null) {
            String action = intent.getAction();   // アクション
            if (!TextUtils.isEmpty(action)) {

                DebugLog.infoLog(TAG, "action = " + action);

                // サービス起動可否チェック
                if (isServiceStart(context, action)) {

                    // アクション種別判定
                    switch (action) {
                        /**
                         * 位置情報SDKからの通知受信処理
                         */
                        case "jp.evvetro.location.android.PP_LOCATION_ACTION":
                            // Daily counters are reset before the judgements below read them. An
                            // intent without extras is not processed further.
                            DebugLog.infoLog(TAG, "action : jp.evvetro.location.android.PP_LOCATION_ACTION Receive");
                            // 日次ログカウントクリア
                            clearLogCount(getApplicationContext());

                            if (intent.getExtras() != null) {
                                String strLocation = intent.getStringExtra("pp_location_data");

                                DataLocation location = new DataLocation();
                                // When bRet is false the location stays unparsed, and the cases
                                // below read its fields only when bRet is true.
                                bRet = location.setData(strLocation);

                                if (bRet){
                                    DebugLog.debugLog(TAG, "lat = " + location.getLatitude());
                                    DebugLog.debugLog(TAG, "lon = " + location.getLongitude());
                                    DebugLog.debugLog(TAG, "spd = " + location.getSpeed());
                                    DebugLog.debugLog(TAG, "high = " + location.getAltitude());
                                    DebugLog.debugLog(TAG, "direct = " + location.getBearing());
                                    DebugLog.debugLog(TAG, "accH = " + location.getAccuracy());
                                    DebugLog.debugLog(TAG, "prv = " + location.getLocationMode());
                                    DebugLog.debugLog(TAG, "gSet = " + location.getLogcationSetting());
                                    DebugLog.debugLog(TAG, "gCnt = " + location.getGpsSatellitesCount());
                                    DebugLog.debugLog(TAG, "gSnrs = " + location.getSatellitesList());
                                    DebugLog.debugLog(TAG, "gTime = " + location.getGpsTime());
                                    DebugLog.debugLog(TAG, "timestamp = " + location.getTimestamp()+"("+ UtilSystem.getDateTime2(location.getTimestamp())+")");
                                    DebugLog.debugLog(TAG, "locationType = " + location.getType());
                                }

                                // サービス動作状態判定(ログ送信中/削除中はサービス起動しない)
                                switch (mServiceState) {
                                    /**
                                     * ログ送信中はサービス起動処理しない
                                     */
                                    case SERVICE_STATE_SEND_LOG:
                                        // With a send manager running, the fix is ignored. With no
                                        // manager yet, the send is requested again. If that fails,
                                        // the break keeps the state at SEND_LOG, so the service is
                                        // not stopped below.
                                        if (mAlogSendManager != null) {
                                            DebugLog.debugLog(TAG, "end - Searvice State [" + mServiceState + "] - onStartCommand(Intent,int,int)");
                                            return Service.START_NOT_STICKY;
                                        }

                                        // ログ送信スレッド未起動の場合、ログ送信処理開始判定
                                        if (sendLogStart(context)) {
                                            DebugLog.debugLog(TAG, "end - send log start - onStartCommand(Intent,int,int)");
                                            return START_NOT_STICKY;
                                        }
                                        break;

                                    /**
                                     * ログ削除中はサービス起動処理しない
                                     */
                                    case SERVICE_STATE_DELETE:
                                        DebugLog.debugLog(TAG, "end - Searvice State [" + mServiceState + "] - onStartCommand(Intent,int,int)");
                                        return Service.START_NOT_STICKY;

                                    /**
                                     * ログ収集中存在時
                                     */
                                    case SERVICE_STATE_COLLECTION:
                                        // Only a parsed GPS fix of type 1 inside the GPS time
                                        // window is kept. It goes to the running collection
                                        // thread, or to mLocation for the thread that LOG_COLLECT
                                        // creates. Every other fix is dropped.
                                        if (bRet
                                                && location.getLocationMode().equals("GPS")
                                                && location.getType() == 1) {

                                            AlogParameter param = AlogParameter.getInstance();
                                            // GPS時刻有効範囲チェック
                                            // ログ実行する時間から指定パラメータプラスマイナス有効となる
                                            long now = System.currentTimeMillis();
                                            long gpsTime = UtilSystem.getStringTime(location.getGpsTime());
                                            // Both bounds are inclusive. Example: a threshold of
                                            // 60,000 ms at now = 1,000,000 accepts gpsTime from
                                            // 940,000 to 1,060,000.
                                            if (now - param.getGpsTimeThreshold() <= gpsTime && gpsTime <= now + param.getGpsTimeThreshold()) {
                                                if (mCommunicationThread != null) {
                                                    // ログ収集スレッドへの位置情報の設定
                                                    mCommunicationThread.setGpsLocationData(location);
                                                } else {
                                                    mLocation = location;
                                                    DebugLog.debugLog(TAG, "set mLocation");
                                                }
                                            }
                                        }

                                        // 処理はスルー
                                        DebugLog.debugLog(TAG, "end - Searvice State [" + mServiceState + "] - onStartCommand(Intent,int,int)");
                                        return Service.START_NOT_STICKY;

                                    default:

                                        // The state here is NONE. An unparsed location never
                                        // starts collection and goes straight to the send attempt.
                                        if (bRet) {
                                            // スレッド通信開始
                                            bRet = startCommunicationThread(getApplicationContext(), location);
                                        }

                                        // If neither collection nor sending starts, the state
                                        // stays NONE and the check after the switch stops the
                                        // service.
                                        if (bRet == false) {
                                            // スレッド通信開始しなかった場合、ログ送信処理開始判定
                                            boolean ret = sendLogStart(context);
                                            if (ret) {
                                                // ログ送信開始
                                                DebugLog.debugLog(TAG, "end - send log start - onStartCommand(Intent,int,int)");
                                                return START_NOT_STICKY;
                                            }
                                        } else {
                                            DebugLog.debugLog(TAG, "end - collection log start - onStartCommand(Intent,int,int)");
                                            return START_NOT_STICKY;
                                        }

                                        break;
                                }//switch(mServiceState)

                            }//intent.getExtras()
                            break;

                        /**
                         * ログ収集開始（通常ログ・Radioログ）
                         */
                        case "com.android.alog.LOG_COLLECT":
                            // LOG_COLLECT acts only while the state is COLLECTION and no
                            // collection thread exists, so a duplicate or late intent, such as one
                            // from the delay handler after the state has changed, does nothing.
                            // The result listener is set before start(), so the thread never runs
                            // without it.
                            if (mServiceState == SERVICE_STATE_COLLECTION && mCommunicationThread == null) {
                                // 実行中のログ収集スレッドが存在しないため、起動
                                AlogParameter param = AlogParameter.getInstance();
                                mCommunicationThread = new ThreadCommunication(context, mLogType, param.getSaveLogMaxCount(), param.getSendLogMaxCount(), mLocation);
                                mCommunicationThread.startListner();
                                // スレッド連携結果コールバック設定
                                mCommunicationThread.setResultListener(mAlogCollectionEndListener);
                                // スレッド実行
                                mCommunicationThread.start();

                            }//if (mServiceState == SERVICE_STATE_COLLECTION)
                            break;

                        /**
                         * ログ送信時起動
                         */
                        case "com.android.alog.LOG_SEND":

                            // The send time is stored when sending starts, so the 23-hour span
                            // counts from the start, whatever the outcome of the send.
                            if (mServiceState == SERVICE_STATE_SEND_LOG && UtilConstants.LOG_SEND_FUNCTION && mAlogSendManager == null) {
                                // ログ送信開始
                                // 送信時刻設定
                                UtilSharedPreferences.setLogSendTime(context, System.currentTimeMillis());
                                // ログ送信スレッドの起動
                                mAlogSendManager = new AlogSendManager(context);
                                mAlogSendManager.setResultListener(this);
                                mAlogSendManager.start();
                            }
                            break;

                        /**
                         * SDK動作制御（処理なし）
                         */
                        case "com.android.alog.DISABLE":
                        // ENABLE needs no work beyond the checks in isServiceStart.
                        case "com.android.alog.ENABLE" :
                            break;

                    }//switch (action)
                }//if (isServiceStart(context))
            }//if (TextUtils.isEmpty(action) == false)

        }//if(intent != null)

        // サービス動作状態判定(動作処理状態無なら、サービス停止実行)
        if (mServiceState == SERVICE_STATE_NONE) {
            // サービス停止
            DebugLog.debugLog(TAG, "AlogSDK StopService!");
            // Only NONE stops the service. COLLECTION, DELETE and SEND_LOG keep it running until a
            // callback or a failed request sets NONE.
            stopSelf();
        }

        DebugLog.debugLog(TAG, "end - onStartCommand(Intent,int,int)");
        return Service.START_NOT_STICKY;
    }

    // ********************************************* privateメソッド *********************************************

    /**
     * サービス起動状態チェック
     * @param context
     *                コンテキスト
     * @param action
     *                アクション
     * @return 判定結果
     */
    private boolean isServiceStart(Context context, String action){

        // Because the version check comes before the DISABLE and permission checks, a changed log
        // version deletes logs even when the SDK is disabled or permission is missing. This method
        // changes state: any requestLogDelete call here moves the state to DELETE and tears down
        // both threads, so the DELETE check below returns false for the same intent unless the
        // delete request failed.
        DebugLog.infoLog(TAG, "start - isServiceStart(Context,String)");

        boolean ret = false;

        // APIレベル判定
        if (!UtilCommon.checkApiLevel()) {
            DebugLog.errorLog(TAG, "end - API level not support - isServiceStart(Context,String)");
            return ret;
        }

        // デバイス機種判定
        if(UtilSystem.checkStartService(context) == false){
            DebugLog.errorLog(TAG, "end - not support device - isServiceStart(Context,String)");
            return ret;
        }

        // バージョン更新確認
        int logVersion = UtilSharedPreferences.getLogVersion(context);
        // -1 means no version has been stored yet, so the first run records the version without
        // deleting anything.
        if(logVersion == -1){
            //ログバージョンを保存する
            UtilSharedPreferences.setLogVersion(context, UtilConstants.LOG_VERSION);
        }else if (logVersion != UtilConstants.LOG_VERSION) {
            //更新情報からログを削除する
            requestLogDelete(context);
            //ログバージョンを保存する
            UtilSharedPreferences.setLogVersion(context, UtilConstants.LOG_VERSION);
        }

        if ("com.android.alog.DISABLE".equals(action)) {
            // アクションチェック(SDK動作制御判定：DISABLE) ログ削除する
            requestLogDelete(context);
            DebugLog.infoLog(TAG, "end - disable - isServiceStart(Context,String)");
            return ret;
        }

        // パーミッション確認(取得されていない場合サービス終了)
        if (!UtilCommon.checkPermission(context)) {
            DebugLog.errorLog(TAG, "end - Permission not granted - isServiceStart(Context,String)");
            return ret;
        }

        DebugLog.infoLog(TAG, getServiceState());
        // Also reached right after a version-change delete earlier in this same call.
        if (mServiceState == SERVICE_STATE_DELETE) {
            // 現在ログ削除中はサービス起動しない
            DebugLog.debugLog(TAG, "end - SERVICE_STATE_DELETE - isServiceStart(Context,String)");
            return ret;
        }

        // ENABLE is only logged here and continues to the agreement check.
        if ("com.android.alog.ENABLE".equals(action)) {
            // アクションチェック(SDK動作制御判定：ENABLE) ログ未削除であれば以後の処理を行う
            DebugLog.infoLog(TAG, " - enable - isServiceStart(Context,String)");
        }

        // SDK同意判定
        boolean isAgreement = UtilSharedPreferences.getServiceEnableOnPref(context);
        // Without agreement, stored logs are deleted on every start. A repeat call while a delete
        // is pending does nothing.
        if (!isAgreement){
            // SDK同意していない場合ログデータを削除
            requestLogDelete(context);
            DebugLog.infoLog(TAG, "end - SDK agreement OFF - isServiceStart(Context,String)");
            return ret;
        }

        DebugLog.infoLog(TAG, "end - isServiceStart(Context,String)");
        ret = true;
        return ret;
    }

    /**
     * NonWi-Fi接続時ログ取得条件判定
     * @param context
     *                コンテキスト
     * @param param
     *                共通変数
     * @return 制限判定
     */
    private boolean judgeConnectionLog(Context context, AlogParameter param) {

        // Returns true only if the stored count is below the limit and the rate draw passes. With
        // a UUID the draw is 1 to 100, and the restrict value R blocks when R >= draw. So R = 30
        // passes draws 31 to 100 (70 of 100 values), R = 0 never blocks, and R >= 100 always
        // blocks. With no UUID the draw is -1, so any R of -1 or more blocks.
        DebugLog.debugLog(TAG, "start - judgeConnectionLog(Context,AlogParameter)");

        // 共通変数
        boolean ret = false;

        // ログの上限チェック
        int loggingCount = UtilSharedPreferences.getCollectionLogCount(context);
        int judgeCount = param.getCollectionMaxLogCount();
        if (loggingCount >= judgeCount) {
            DebugLog.debugLog(TAG, "end - LogCount Over - judgeConnectionLog(Context,AlogParameter)");
            return ret;
        }

        // レートリミットチェック
        long ratio = getRateRestrictRandom();
        if (param.getCollectionRateRestrict() >= ratio) {
            DebugLog.debugLog(TAG, "end - RateRestrict - judgeConnectionLog(Context,AlogParameter)");
            return ret;
        }

        ret = true;
        DebugLog.debugLog(TAG, "end - judgeConnectionLog(Context,AlogParameter)");
        return ret;
    }

    /**
     * Wi-Fi接続時ログ取得条件判定
     * @param context
     *                コンテキスト
     * @param param
     *                共通変数
     * @param now
     *                現在時刻
     * @param location
     *                GPSログデータ
     * @return 制限判定
     */
    private boolean judgeConnectionRadioLog(Context context, AlogParameter param, long now, DataLocation location) {

        // This is the Wi-Fi variant: the same count and rate checks with the radio limits, plus a
        // minimum span since the last radio log. The span check is skipped for a GPS fix of type
        // 1.
        DebugLog.debugLog(TAG, "start - judgeConnectionRadioLog(Context,AlogParameter,long, DataLocation)");

        // 共通変数
        boolean ret = false;

        // ログの上限チェック
        int loggingRadioCount = UtilSharedPreferences.getCollectionRadioLogCount(context);
        int judgeRadioCount = param.getCollectionRadioMaxLogCount();
        if (loggingRadioCount >= judgeRadioCount) {
            DebugLog.debugLog(TAG, "end - LogCount Over - judgeConnectionRadioLog(Context,AlogParameter,long, DataLocation)");
            return ret;
        }

        // レートリミットチェック
        long ratio = getRateRestrictRandom();
        if (param.getCollectionRadioRateRestrict() >= ratio) {
            DebugLog.debugLog(TAG, "end - RateRestrict - judgeConnectionRadioLog(Context,AlogParameter,long, DataLocation)");
            return ret;
        }

        // ログのインターバルチェック
        // 現在時刻と過去取得時刻との差が制限時間を超えているかチェック
        if (!(location.getLocationMode().equals("GPS") && location.getType() == 1)) {
            long before = UtilSharedPreferences.getCollectionRadioLogTime(context);
            long remain = param.getCollectionRadioSpan();
            // Blocks while before + span > now. Example: before = 1,000,000 and span = 600,000
            // allow collection from now = 1,600,000.
            if ((before + remain) > now) {
                DebugLog.debugLog(TAG, "end - LogSpan Not Over - judgeConnectionRadioLog(Context,AlogParameter,long, DataLocation)");
                return ret;
            }
        } else {
            // LocationMode = GPSかつLocationType = 1の場合はインターバルチェックしない
            DebugLog.debugLog(TAG, "GPS & LocationType 3 LogSpan Check Skip");
        }

        ret = true;
        DebugLog.debugLog(TAG, "end - judgeConnectionRadioLog(Context,AlogParameter,long, DataLocation)");
        return ret;
    }

    /**
     * ログ出力種別判定
     * @param context
     *                コンテキスト
     * @param param
     *                共通変数
     * @param location
     *                GPSログデータ
     * @return ログ種別
     */
    private int judgeConnectionType(Context context, AlogParameter param, DataLocation location) {

        // Returns 2100 for Wi-Fi collection, 2000 for any other connection, and -1 when no
        // collection should run. Any network type other than TYPE_WIFI takes the 2000 path.
        DebugLog.debugLog(TAG, "start - judgeConnectionType(Context,AlogParameter,long)");

        long now = System.currentTimeMillis();
        int judge;
        // ログ取得パラメータの判定
        if (judgeLocationMode(context, param, location, now) == true) {

            // サービス起動時のネットワーク接続判定
            int[] connection = UtilCommunication.getNetworkInfo(context);
            if (connection[0] == ConnectivityManager.TYPE_WIFI) {
                // WI-FI時
                // 出力条件の判定
                if (judgeConnectionRadioLog(context, param, now, location)) {
                    judge = 2100;
                } else {
                    judge = -1;
                }
            } else {
                // NonWI-FI時
                // 出力条件の判定
                if (judgeConnectionLog(context, param)) {
                    judge = 2000;
                } else {
                    judge = -1;
                }
            }
        } else {
            judge = -1;

        }
        DebugLog.debugLog(TAG, "end - judgeConnectionType(Context,AlogParameter,long) ret = "+judge);
        return judge;
    }

    /**
     * ログ取得条件判定
     * @param context
     *                コンテキスト
     * @param param
     *                共通変数
     * @param location
     *                GPSログデータ
     * @param now
     *                現在時刻
     * @return 判定結果
     */
    private boolean judgeLocationMode(Context context, AlogParameter param, DataLocation location, long now) {

        // A fix outside the GPS time window always fails. In GPS mode it passes only if more than
        // 600,000 ms have passed since the last GPS log; with a last time of 1,000,000 it passes
        // from now = 1,600,001. Other modes need an accuracy of at most 9999.99, more than
        // 1,200,000 ms since the later of the last radio and normal log times, and a non-GPS count
        // below 9. A worse accuracy always fails.
        DebugLog.debugLog(TAG, "start - judgeLocationMode(Context,AlogParameter,long)");

        boolean ret = false;
        long checkTime;

        /**
         * GPS時刻の有効範囲判定
         */
        long gpsTime = UtilSystem.getStringTime(location.getGpsTime());
        if (!(now - param.getGpsTimeThreshold() <= gpsTime && gpsTime <= now + param.getGpsTimeThreshold())) {
            DebugLog.debugLog(TAG, "GPS Time Gap Error");
            DebugLog.debugLog(TAG, "end - judgeLocationMode(Context,AlogParameter,long) ret = "+ret);
            return ret;
        }

        if (location.getLocationMode().equals("GPS")) {
            /**
             * LocationMode = GPSの場合
             */
            // 前回ログ取得から10分経過判定
            checkTime = UtilSharedPreferences.getCollectionGPSLogTime(context);
            if(checkTime + 600000L < now){
                DebugLog.debugLog(TAG, "GPS LogTime Over 10 minutes");
                ret = true;
            }else{
                DebugLog.debugLog(TAG, "GPS LogTime Under 10 minutes");
            }

        } else {
            /**
             * LocationMode = GPS以外かつ、精度10k未満
             */
            if(location.getAccuracy() <= 9999.99F) {
                // 前回と前々回のうち、時刻が大きい方を取得する
                long radioLogTime = UtilSharedPreferences.getCollectionRadioLogTime(context);
                long logTime = UtilSharedPreferences.getCollectionLogTime(context);
                if (radioLogTime > logTime) {
                    // comp1 ＞ comp2
                    checkTime = radioLogTime;
                } else {
                    // comp2 ＞ comp1
                    checkTime = logTime;
                }
                DebugLog.debugLog(TAG, "checkTime = " + checkTime);
                DebugLog.debugLog(TAG, "NON_GPS_LOG_TIME_THRESHOLD = 1200000");
                DebugLog.debugLog(TAG, "nowTime = " + now);
                // 前回ログ取得から20分経過判定
                if (checkTime + 1200000L < now) {
                    // ログ保存数制限判定
                    int count = UtilSharedPreferences.getCollectionNonGPSCount(context);
                    // Count values 0 to 8 pass. At 9 or more it fails until clearLogCount resets
                    // the count to 0.
                    if (count < 9) {
                        DebugLog.debugLog(TAG, "NonGPS LogCount Under 9");
                        ret = true;
                    } else {
                        DebugLog.debugLog(TAG, "NonGPS LogCount Over 9");
                    }
                } else {
                    DebugLog.debugLog(TAG, "NonGPS 20minutes NotOver");
                }
            }
        }

        DebugLog.debugLog(TAG, "end - judgeLocationMode(Context,AlogParameter,long) ret = "+ret);
        return ret;
    }

    /**
     * ログ送信開始処理
     * @param context コンテキスト
     */
    private boolean sendLogStart(Context context){

        // Does not start sending itself. On success it sets the state to SEND_LOG and sends a
        // LOG_SEND intent to this service, whose handler starts AlogSendManager. Returns true only
        // in that case.
        DebugLog.debugLog(TAG, "start - sendLogStart(Context)");

        boolean ret = false;

        // State SEND_LOG without a manager is not treated as running, so that state alone does not
        // block a new request.
        if (mServiceState == SERVICE_STATE_SEND_LOG && mAlogSendManager != null) {
            // 既にログ送信中のため、処理スルー
            DebugLog.debugLog(TAG, "end - Already Log Send Runnning - sendLogStart(Context)");
            return ret;
        }

        // ログ送信時刻を確認
        long sendTime = UtilSharedPreferences.getLogSendTime(context);
        DebugLog.debugLog(TAG, "before sendlog Time = " + UtilSystem.getDateTime2(sendTime));
        long now = System.currentTimeMillis();
        // A stored time of 0 skips the span check. LOG_SEND_SPAN is 82,800,000 ms, so after a send
        // recorded at T the next one may start at T + 82,800,000 or later.
        if ((sendTime != 0) && (now < sendTime + LOG_SEND_SPAN)) {
            DebugLog.debugLog(TAG, "end - log send Span Not Over - sendLogStart(Context)");
            // ログ送信から23時間未経過のため処理フローに入らない
            return ret;
        }

        // ログ送信実行可否チェック
        boolean send = isSendlogStart();
        if (!send) {
            DebugLog.debugLog(TAG, "end - log send Conditions Error - sendLogStart(Context)");
            return ret;
        }

        // The state must already be SEND_LOG when the intent is delivered, because the LOG_SEND
        // handler acts only in that state.
        mServiceState = SERVICE_STATE_SEND_LOG;

        // ログ送信開始
        Intent sendIntent = new Intent(context, ServiceStateManagement.class);
        sendIntent.setAction("com.android.alog.LOG_SEND");
        context.startService(sendIntent);

        DebugLog.debugLog(TAG, "end - log send Start - sendLogStart(Context)");
        ret = true;
        return ret;
    }

    /**
     * ログ送信時のデバイス状態チェック
     * @return 送信実行判定
     */
    private boolean isSendlogStart(){

        // Any one of app standby, Doze, data saver or airplane mode blocks sending.
        DebugLog.debugLog(TAG, "start - isSendlogStart()");

        boolean ret = false;

        Context context = getApplicationContext();

        if (UtilSystem.isAppStandby(context)) {
            // アプリが待機中かチェックする
            DebugLog.debugLog(TAG, "end - AppStandby - isSendlogStart()");
            return ret;
        }

        if (UtilSystem.isDozeMode(context)) {
            // ログ送信制限(Doze mode時)
            DebugLog.debugLog(TAG, "end - Doze mode - isSendlogStart()");
            return ret;
        }

        if (UtilSystem.isRestrictBackgroundStatus(context)) {
            // ログ送信制限(データセーバー有効時)
            DebugLog.debugLog(TAG, "end - DataSaver On - isSendlogStart()");
            return ret;
        }

        if (UtilSystem.checkAirPlaneModeOn(context)) {
            // 機内モードが有効であれば、以後の処理を行わない
            DebugLog.debugLog(TAG, "end - AirPlane Mode ON - isSendlogStart()");
            return ret;
        }

        ret = true;
        DebugLog.debugLog(TAG, "end - isSendlogStart()");
        // 送信不可条件のいずれにも該当しなければ送信可能
        return ret;
    }

    /**
     * ログ取得時のデバイス状態チェック
     * @param location
     *                 GPS判定用クラス
     * @param judge
     *                 ログ種別
     * @return ログ機能実行可否
     */
    private boolean isAlogStart(DataLocation location, int judge){

        // ThreadCommunication.isRunningLog() is checked first. Doze and data saver block only
        // non-Wi-Fi (2000) collection; Wi-Fi (2100) collection ignores them. The screen-off check
        // is skipped for a GPS fix of type 1.
        DebugLog.debugLog(TAG, "start - isAlogStart()");

        boolean ret = false;

        Context context = getApplicationContext();

        if (ThreadCommunication.isRunningLog()) {
            // 既にALog_Libの動作処理実行中のため、処理スルー
            DebugLog.debugLog(TAG, "end - Already Running - isAlogStart()");
            return ret;
        }

        // ログが実行されていない場合で以下のステータスは除く
        if (UtilSystem.isAppStandby(context)) {
            // アプリが待機中かチェックする
            DebugLog.debugLog(TAG, "end - AppStandby - isAlogStart()");
            return ret;
        }

        if (judge == 2000) {
            // ログ取得制限(非Wi-Fi接続取得時)
            if (UtilSystem.isDozeMode(context)) {
                // ログ取得制限(Doze mode時)
                DebugLog.debugLog(TAG, "end - Doze mode - isAlogStart()");
                return ret;
            }
            if (UtilSystem.isRestrictBackgroundStatus(context)) {
                // ログ取得制限(データセーバー有効時)
                DebugLog.debugLog(TAG, "end - DataSaver On - isAlogStart()");
                return ret;
            }
        }

        if (UtilSystem.getMockLocationSetting(context)) {
            // 位置情報のモックが許可されている場合、以後の処理を行わない
            DebugLog.debugLog(TAG, "end - MockLocation ON - isAlogStart()");
            return ret;
        }

        if(!(location.getLocationMode().equals("GPS") && location.getType() == 1)) {
            if (!UtilSystem.isInteractive(context)) {
                // スクリーンOFF状態の場合、以後の処理を行わない
                DebugLog.debugLog(TAG, "end - screen off - isAlogStart()");
                return ret;
            }
        }else{
            // LocationMode = GPSかつLocationType = 1の場合は画面状態チェックしない
            DebugLog.debugLog(TAG, "GPS & LocationType 3 Screen Check Skip");
        }

        if (UtilSystem.checkAirPlaneModeOn(context)) {
            // 機内モードが有効であれば、以後の処理を行わない
            DebugLog.debugLog(TAG, "end - AirPlane Mode ON - isAlogStart()");
            return ret;
        }

        // 国内ネットワーク以外の場合はメッシュIDで国内判定
        int meshid = UtilSystem.isDomesticNetwork(context);
        // A non-zero result from isDomesticNetwork makes the decision rest on checkMeshID with the
        // fix's coordinates; 0 skips that check.
        if(meshid != 0){
            if(UtilCommon.checkMeshID(location.getLatitude(), location.getLongitude())==false){
                DebugLog.debugLog(TAG, "end - MeshID No inJapan - isAlogStart()");
                return ret;
            }
        }

        ret = true;
        DebugLog.debugLog(TAG, "end - isAlogStart()");
        return ret;
    }

    /**
     * スレッド間連携機能スレッド起動
     * @param context
     *                   コンテキスト
     * @param data
     *                   GPSデータ
     * @return スレッド起動可否
     */
    private boolean startCommunicationThread(Context context, final DataLocation data) {

        // Returns true only when a LOG_COLLECT intent was sent or scheduled. The state is set to
        // COLLECTION before the intent so that the LOG_COLLECT handler accepts it. If a collection
        // thread already exists, it returns false and changes nothing.
        DebugLog.debugLog(TAG, "start - startCommunicationThread(Context,DataLocation)");

        boolean ret = true;

        // [Location取得判定]ログ収集開始可否及びログ種別判定
        final AlogParameter param = AlogParameter.getInstance();
        final int judge = judgeConnectionType(context, param, data);
        if (judge == -1) {
            //ログ出力パラメータ外判定処理（スルー処理）
            ret = false;
            DebugLog.debugLog(TAG, "end - startCommunicationThread(Context,DataLocation) ret = false");
            return ret;
        }

        // デバイス状態チェック
        boolean app_stand = isAlogStart(data, judge);
        if (app_stand == false) {
            ret = false;
            DebugLog.debugLog(TAG, "end - startCommunicationThread(Context,DataLocation) ret = " + ret);
            return ret;
        }

        // ログ収集動作状態に切替
        if (mCommunicationThread == null) {
            mServiceState = SERVICE_STATE_COLLECTION;
            final Intent intent = new Intent(context, ServiceStateManagement.class);
            intent.setAction("com.android.alog.LOG_COLLECT");
            mLogType = judge;
            mLocation = data;

            //GPSの場合
            if (judge == 2000 && data.getLocationMode().equals("GPS") && data.getSpeed() == 0) {

                // ログ収集を遅らせる
                final long delayTime = getDelayTimeRandom();
                clearHandler();
                mHandlerThread = new HandlerThread("delay thread");
                mHandlerThread.start();
                mHandler = new Handler(mHandlerThread.getLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        if (context != null) {
                            DebugLog.debugLog(TAG, "send LOG_COLLECT Intent");
                            context.startService(intent);
                        }
                    }
                };
                mHandler.sendEmptyMessageDelayed(0, delayTime);

            } else {
                DebugLog.debugLog(TAG, "send LOG_COLLECT Intent");
                context.startService(intent);
            }

        } else {
            ret = false;
        }

        DebugLog.debugLog(TAG, "end - startCommunicationThread(Context,DataLocation) ret = "+ret);
        return ret;
    }

    /**
     * スレッド間連携スレッド破棄
     */
    private void clearCommunicationThread() {
        // join(1) waits at most 1 ms, so the thread may still be running when clearInstance is
        // called. The reference is dropped either way.
        if (mCommunicationThread != null) {
            mCommunicationThread.clearResultListener();

            try {
                mCommunicationThread.join(1);
            } catch (InterruptedException e) {
                DebugLog.errorLog(TAG, "InterruptedException", e);
            }

            mCommunicationThread.clearInstance();
            mCommunicationThread = null;
            DebugLog.debugLog(TAG, "clearInstance - mCommunicationThread");
        }
    }

    /**
     * ログ収集遅延ハンドラ破棄
     */
    private void clearHandler() {
        // Quitting the handler thread's looper discards a delayed LOG_COLLECT message that has not
        // fired yet, so no collection is requested after this point.
        if (mHandler != null) {
            DebugLog.debugLog(TAG, "clear - mHandler");
            mHandler = null;
        }

        if (mHandlerThread != null) {
            DebugLog.debugLog(TAG, "clear - mHandlerThread");
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * ログ送信スレッド破棄
     */
    private void clearAlogSendManager() {
        if (mAlogSendManager != null) {
            mAlogSendManager.clearResultListener();

            try {
                mAlogSendManager.join(1);
            } catch (InterruptedException e) {
                DebugLog.errorLog(TAG, "InterruptedException", e);
            }

            mAlogSendManager.clearInstance();
            mAlogSendManager = null;
            DebugLog.debugLog(TAG, "clearInstance - mAlogSendManager");
        }
    }

    /**
     * ログカウント削除
     * @param context コンテキスト
     */
    private void clearLogCount(Context context) {

        // The counters are reset at most once per local calendar day, and never before 9:00. The
        // first call, with no stored time (0), only records the time. Example: last reset on day 1
        // at 10:00. A call on day 2 at 08:30 does nothing. One at 09:05 zeroes all three counts
        // and stores 09:05, and later calls on day 2 return early.
        DebugLog.debugLog(TAG, "start - clearLogCount(Context)");

        // 最終ログカウント削除時間を取得
        long clearTime = UtilSharedPreferences.getDailyLogClearTime(context);

        DebugLog.debugLog(TAG, "getDailyLogClearTime() = "+ UtilSystem.getDateTime2(clearTime));

        Calendar now = Calendar.getInstance();
        long date = System.currentTimeMillis();
        now.setTimeInMillis(date);

        if (clearTime != 0) {
            //ログカウントクリアがされた日時にカレンダーを合わせる
            Calendar countClearTime = Calendar.getInstance();
            countClearTime.setTimeInMillis(clearTime);

            if (now.get(Calendar.YEAR) == countClearTime.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == countClearTime.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) == countClearTime.get(Calendar.DAY_OF_MONTH)) {

                //現在の日時と前回クリアした日時が同一の場合は帰る
                DebugLog.debugLog(TAG, "end - already clear - clearLogCount(Context)");
                return;
            }

            //現在の日時が9時未満なら帰る
            if (now.get(Calendar.HOUR_OF_DAY) < 9) {
                DebugLog.debugLog(TAG, "end - Before 9 AM - clearLogCount(Context)");
                return;
            }

            DebugLog.debugLog(TAG, "log count Clear!!! - clearLogCount(Context)");

            // ログカウント削除
            UtilSharedPreferences.setCollectionLogCount(context, 0);
            // Wi-Fi接続時ログカウント削除
            UtilSharedPreferences.setCollectionRadioLogCount(context, 0);
            // 非GPSログカウント削除
            UtilSharedPreferences.setCollectionNonGPSCount(context, 0);

            // Storing the reset time makes later calls on the same day return early.
            UtilSharedPreferences.setDailyLogClearTime(context, date);


        } else{
            UtilSharedPreferences.setDailyLogClearTime(context, date);
        }
        DebugLog.debugLog(TAG, "end - clearLogCount(Context)");
    }

    /**
     * サービス実行状態表示
     * @return 状態文字列
     */
    private String getServiceState() {

        // Used only for logging; an unknown state gives an empty string.
        String str = "";

        switch (mServiceState) {
            case SERVICE_STATE_NONE:
                str = "service state none";
                break;
            case SERVICE_STATE_COLLECTION:
                str = "service state collection";
                break;
            case SERVICE_STATE_DELETE:
                str = "service state delete";
                break;
            case SERVICE_STATE_SEND_LOG:
                str = "service state send log";
                break;
            default:
                break;

        }//switch
        return str;
    }

    /**
     * ログ削除リクエスト
     * @param context
     *                コンテキスト
     */
    private void requestLogDelete(Context context) {

        // Does nothing while a delete is already in progress. The send and collection threads are
        // torn down before the state changes. If delete returns 0, the state stays DELETE until
        // onDelete; any other result goes back to NONE at once.
        DebugLog.debugLog(TAG, "start - requestLogDelete(Context)");

        if (mServiceState != SERVICE_STATE_DELETE) {
            // ログ削除動作処理以外であれば、削除実行する
            // ログ送信スレッドの破棄
            clearAlogSendManager();

            // ログ収集スレッドの破棄
            clearCommunicationThread();

            // ログ削除状態へ動作状態を切替え
            mServiceState = SERVICE_STATE_DELETE;

            // SharedPreferencesクリア(保存ログデータはクリアしない)
            UtilSharedPreferences.deletePreferences(context);

            // ログ削除リクエスト
            int result = LogIOManager.getLogIOManager().delete(getApplicationContext(), this, null, 3);
            if (result !=0 ) {
                // 削除リクエスト失敗時は待ち受け状態へ戻す
                mServiceState = SERVICE_STATE_NONE;
            }
        }

        DebugLog.debugLog(TAG, "end - requestLogDelete(Context)");
    }

    /**
     * ランダム時間(4-8secの間)を生成する
     * @return ログ収集遅延処理時間
     */
    private long getDelayTimeRandom(){

        // nextInt(5) gives 0 to 4, plus 4, so the result is 4 to 8 whole seconds, returned as 4000
        // to 8000 ms. It is -1 when no UUID is available. Because of the hashCode seed, the same
        // UUID always yields the same delay.
        DebugLog.debugLog(TAG,"start - getDelayTimeRandom()");

        long delayTime = -1;
        UUID random = UtilSystem.getUuid();
        if (random == null) {
            DebugLog.debugLog(TAG, "end1 - getRateRestrictRandom() ");
            return delayTime;
        }
        long seed = random.hashCode();
        Random rand = new Random(seed);
        int ret = rand.nextInt(5);
        ret+=4;
        DebugLog.debugLog(TAG,"ret="+ret);

        DebugLog.debugLog(TAG,"end - getDelayTimeRandom()");
        delayTime = 1000 * ret;

        return delayTime;
    }

    /**
     * ランダム値(1-100の間)を生成する
     * @return ランダム数値
     */
    private long getRateRestrictRandom(){

        // The range is 1 to 100 (nextInt(100) gives 0 to 99, plus 1), or -1 when no UUID is
        // available. Random is seeded from the UUID's hashCode, so the same UUID always yields the
        // same value.
        DebugLog.debugLog(TAG,"start - getRateRestrictRandom()");

        long ret = -1;
        UUID random = UtilSystem.getUuid();
        if (random == null) {
            DebugLog.debugLog(TAG, "end1 - getRateRestrictRandom() ");
            return ret;
        }
        long seed = random.hashCode();
        Random rand = new Random(seed);
        ret = rand.nextInt(100);
        ret++;
        DebugLog.debugLog(TAG,"ret="+ret);

        DebugLog.debugLog(TAG,"end - getRateRestrictRandom()");

        return ret;
    }

    // *************************** 内部リスナー(ログ削除完了） ***************************

    @Override
    public void onDelete(int result, List<String> list) {

        // The result and list are not read. The service stops only when agreement is off. The
        // state returns to NONE in every case, so later intents are handled again.
        DebugLog.debugLog(TAG, "start - onDelete(int, List<String>)");

        if (UtilSharedPreferences.getServiceEnableOnPref(getApplicationContext()) == false) {
            stopSelf();
        }

        // ログ送信待ち受け状態へ切替え
        mServiceState = SERVICE_STATE_NONE;

        DebugLog.debugLog(TAG, "end - onDelete(int, List<String>)");

    }

    // *************************** 内部リスナー(ログ送信完了） ***************************
    @Override
    public void onSendResult(boolean result) {

        // The result is not read, so success and failure both end in NONE and a stop. The next
        // send waits for the span from the stored send time.
        DebugLog.debugLog(TAG, "start - onSendResult(boolean)");

        // ログ送信待ち受け状態へ切替え
        mServiceState = SERVICE_STATE_NONE;
        stopSelf();

        DebugLog.debugLog(TAG, "end - onSendResult(boolean)");
    }
}
