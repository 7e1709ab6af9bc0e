/*
 * Holds the limits for log collection, storage and sending in one shared object that is created on
 * first use. The instance fields start from fixed defaults and nothing in the class changes them,
 * so each getter returns its default. The package-level static constants expose further time,
 * accuracy, count and hour thresholds directly without an instance. Because the getters only
 * return constants, callers get the same values whichever instance they receive.
 */
package com.android.alog;

/**
 *
 * ALOGログ収集条件クラス
 *
 *
 */
class AlogParameter {
	
	/** データログ最大保存件数 */
    private final int SETTING_SAVE_LOG_MAX_COUNT_DEFAULT = 200;
    /** 最大送信件数 */
    private final int SETTING_SEND_LOG_MAX_COUNT_DEFAULT = 1000;
    /** 最大データログ収集件数 */
    private final int SETTING_COLLECTION_MAX_LOG_COUNT_DEFAULT = 10;
    /** 指定周期でのデータログ収集件数 */
    private final int SETTING_COLLECTION_RATE_RESTRICT_DEFAULT = 0;
    /** データログの保存周期内データ数 */
    private final int SETTING_COLLECTION_RADIO_MAX_LOG_COUNT_DEFAULT = 4;
    /** データログ保存周期 */
    private final long SETTING_COLLECTION_RADIO_SPAN_DEFAULT = 3 * 60 * 60 * 1000;// 3 hours
    /** データログ保存周期内データ指定 */
    private final int SETTING_COLLECTION_RADIO_RATE_RESTRICT_DEFAULT = 0;
    /** GPS測位を有効にするまでの時間 */
    private final long SETTING_GPS_TIME_THRESHOLD = 15 * 1000;//15sec
    
    /** GPSログ収集有効時間 */
    final static long GPS_LOG_TIME_THRESHOLD = 10 * 60 * 1000;// 10min
    /** 非GPSログ収集有効時間 */
    final static long NON_GPS_LOG_TIME_THRESHOLD = 20 * 60 * 1000;// 20min
    /** 非GPSログの精度制限 */
    final static float  NON_GPS_ACCURACY_THRESHOLD = 9999.99f;
    /** 非GPSログ最大保持数 */
    final static int NON_GPS_LOG_MAX_COUNT = 9;
    /** ログ件数クリア時刻 */
    final static int LOG_COUNT_CLEAR_HOUR = 9;

    /**
     * Each m-prefixed field copies its default when the object is built and has no setter here, so
     * these values stay fixed for the life of the instance.
     */
    private int mCollectionMaxLogCount = SETTING_COLLECTION_MAX_LOG_COUNT_DEFAULT;
    private int mCollectionRateRestrict = SETTING_COLLECTION_RATE_RESTRICT_DEFAULT;

    private int mCollectionRadioMaxLogCount = SETTING_COLLECTION_RADIO_MAX_LOG_COUNT_DEFAULT;
    /**
     * The default span is 3 * 60 * 60 * 1000 = 10,800,000 ms, and getCollectionRadioSpan returns
     * it in milliseconds.
     */
    private long mCollectionRadioSpan = SETTING_COLLECTION_RADIO_SPAN_DEFAULT;
    private int mCollectionRadioRateRestrict = SETTING_COLLECTION_RADIO_RATE_RESTRICT_DEFAULT;

    private int mSaveLogMaxCount = SETTING_SAVE_LOG_MAX_COUNT_DEFAULT;
    /**
     * The send limit of 1000 is five times the storage limit of 200 held in mSaveLogMaxCount.
     */
    private int mSendLogMaxCount = SETTING_SEND_LOG_MAX_COUNT_DEFAULT;

    /**
     * Created on the first getInstance call and then reused; this class never resets it.
     */
    private static AlogParameter alogParam = null;

    private AlogParameter() {

    }

    /**
     * AlogParameter取得
     * @return AlogParameter
     */
    public static AlogParameter getInstance() {
       if (alogParam == null) {
           alogParam = new AlogParameter();
       }
       return alogParam;
    }

    /**
     * 単一周期内最大ログ件数取得
     * @return 最大ログ件数
     */
    public int getCollectionMaxLogCount() {
        return mCollectionMaxLogCount;
    }

    /**
     * 周期内最大ログ件数取得
     * @return 周期内最大ログ件数
     */
    public int getCollectionRadioMaxLogCount() {
        return mCollectionRadioMaxLogCount;
    }

    /**
     * 周期周期指定取得
     * @return 周期周期指定
     */
    public int getCollectionRadioRateRestrict() {
        return mCollectionRadioRateRestrict;
    }

    /**
     * 周期時間取得
     * @return 周期時間
     */
    public long getCollectionRadioSpan() {
        return mCollectionRadioSpan;
    }

    /**
     * 単一周期周期指定取得
     * @return 周期周期指定
     */
    public int getCollectionRateRestrict() {
        return mCollectionRateRestrict;
    }

    /**
     * GPS測位有効時間取得
     * @return 時間
     */
    public long getGpsTimeThreshold(){
    	// There is no field behind this value, so it is always the fixed 15 * 1000 = 15,000 ms.
    	return SETTING_GPS_TIME_THRESHOLD;
    }
    
    /**
     * ログ保存最大件数取得
     * @return 保存最大件数
     */
    public int getSaveLogMaxCount() {
        return mSaveLogMaxCount;
    }

    /**
     * ログ送信件数最大件数取得
     * @return 送信件数最大件数
     */
    public int getSendLogMaxCount() {
        return mSendLogMaxCount;
    }

}
