/*
 * Carries one sample of cell and network state for the communication list. Three
 * setCommunicationData overloads each fill a different subset of the fields, so a complete sample
 * takes more than one call, and any field left untouched keeps Java's default of 0, false or null.
 * DataCollection reads these protected fields directly for its debug line and for its hand-down
 * check.
 */
package com.android.alog;

/**
 * DataCommunicationフレームワーククラス<br>
 * <br>
 * ログ部の構造体に何のデータが含まれているかはこのファイルを開けば確認が可能<br>
 */
class DataCommunication {
    protected long mDatetime;
    protected int mRsrp;
    protected int mRsrq;
    protected int mCellId;
    protected int mSectorId;
    protected int mSinr;
    protected int mPci;
    protected int mTac;
    protected int mFreq;
    protected int mAntennaPict;
    protected int mDataActivity;
    protected int mIndex;
    protected String mApn;
    protected boolean mHandDown;
    protected int mNetworkType;
    protected int mCellularType;
    protected int mPhoneActivity;
    protected String mNetworkOperator;

    /**
     * コンストラクタ<br>
     * <br>
     */
    public DataCommunication() {
    }

    /**
     * 基地局情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void setCommunicationData(int rsrp, int rsrq, int sinr, int cellId, int sectorId,
            int pci, int freq) {
        // Writes only the radio measurements, frequency and cell identifiers; datetime, APN and
        // the activity fields are left as they were.
        this.mRsrp = rsrp;
        this.mRsrq = rsrq;
        this.mSinr = sinr;
        this.mCellId = cellId;
        this.mSectorId = sectorId;
        this.mPci = pci;
        this.mFreq = freq;
    }

    /**
     * 基地局情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void setCommunicationData(long datetime, int antennaPict, int networkType,
            int cellularType, int phoneActivity, boolean handdown) {
        // This overload and the next both write datetime, antenna pict, network type, cellular
        // type and phone activity, so whichever runs later wins. Only this overload sets
        // mHandDown.
        this.mDatetime = datetime;
        this.mAntennaPict = antennaPict;
        this.mNetworkType = networkType;
        this.mCellularType = cellularType;
        this.mPhoneActivity = phoneActivity;
        this.mHandDown = handdown;
    }
    
    /**
     * 基地局情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void setCommunicationData(long datetime, String apn, String networkOperator,
            int tac, int antennaPict, int dataActivity, int networkType, int cellularType,
            int phoneActivity) {
        // Leaves mHandDown untouched, so a sample filled only through this overload keeps its
        // previous hand-down value, false by default.
        this.mDatetime = datetime;
        this.mApn = apn;
        this.mNetworkOperator = networkOperator;
        this.mTac = tac;
        this.mAntennaPict = antennaPict;
        this.mDataActivity = dataActivity;
        this.mNetworkType = networkType;
        this.mCellularType = cellularType;
        this.mPhoneActivity = phoneActivity;
    }
}
