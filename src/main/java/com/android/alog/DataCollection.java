/*
 * Gathers one logging session's terminal, location, pressure, download and communication data into
 * holder objects and decides, through flags, which incoming values are kept. mLogging gates
 * communication records, connection start and end times, and download size. mLocationLogging
 * separately gates pressure data. setTerminalData, addEndCommunicationData, setDownloadEnd and
 * setResult run whatever the flags hold. setLogging(true) must be called before samples arrive, or
 * they are silently dropped. When a download finishes, its result is pushed into the communication
 * list, and isCollectData reports whether both the download and communication holders have data.
 */
package com.android.alog;

import android.content.Context;

/**
 * DataCollectionフレームワーククラス<br>
 * <br>
 * 以下の情報を保持します。
 * <ul>
 * <li>端末情報</li>
 * <li>通信前情報</li>
 * <li>通信時情報</li>
 * <li>通信後情報</li>
 * </ul>
 */
class DataCollection {
    private static final String TAG = "DataCollection";
    /** ログ情報参照クラス */
    public DataTerminal mTerminalData;
    /** ログ情報参照クラス */
    public DataLocation mLocationData;
    /** ログ情報参照クラス */
    public DataLocation mGPSLocationData;
    /** ログ情報参照クラス */
    public DataPressure mPressureData;
    /** ログ情報参照クラス */
    public DataDownload mDownloadData;
    /** ログ情報参照クラス */
    public DataCommunicationList mCommunicationList;

    /** ログ収集フラグ */
    private boolean mLogging = false;
    /** 測定・取得データの記録有無フラグ */
    private boolean mLocationLogging = false;
    /** ハンドダウンフラグ */
    private boolean mHanddown = false;

    /** LogType */
    private int mLogType = 0;

    /**
     * コンストラクタ<br>
     * <br>
     */
    public DataCollection() {
        this.mTerminalData = new DataTerminal();
        this.mLocationData = new DataLocation();
        // Unlike the other holders, this one is left null, so any code that reads mGPSLocationData
        // must check for null first.
        this.mGPSLocationData = null;
        this.mPressureData = new DataPressure();
        this.mDownloadData = new DataDownload();
        this.mCommunicationList = new DataCommunicationList();
        this.mLocationLogging = false;
        this.mLogging = false;
    }

    /**
     * 端末情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     * 
     * @param logVersion
     * @param osVersion
     * @param modelName
     * @param applicationName
     * @param applicationVersion
     * @param sdkVersion
     * @param enableGps
     */
    public void setTerminalData(int logVersion, String osVersion, String modelName,
            String applicationName, String applicationVersion, String sdkVersion, int enableGps) {
        // Forwards every argument unchanged to the terminal holder and is not gated by either
        // flag, so terminal data is stored even while logging is off.
        this.mTerminalData.setTerminalData(logVersion, osVersion, modelName, applicationName, applicationVersion,
                sdkVersion, enableGps);
        DebugLog.debugLog(TAG, "TerminalData: logVersion=" + logVersion + " osVersion=" + osVersion
                + " modelName=" + modelName + " applicationName=" + applicationName + " applicationVersion="
                + applicationVersion + " sdkVersion=" + sdkVersion + " enableGps=" + enableGps);
    }

    /**
     * 通信情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void addCommunicationData(DataCommunication commData) {
        // Records that arrive while mLogging is false are discarded rather than queued, so only
        // samples added after setLogging(true) reach the list.
        if (this.mLogging) {
            this.mCommunicationList.addCommunicationData(commData);
            // mHanddown latches: once any accepted record has mHandDown set, it stays true,
            // because no method here sets it back to false.
            if (commData.mHandDown && !this.mHanddown) {
                this.mHanddown = true;
            }
            DebugLog.debugLog(TAG, "CommunicationData: Datetime=" + commData.mDatetime + " Apn=" + commData.mApn
                    + " NetworkOperator=" + commData.mNetworkOperator + " Rsrp=" + commData.mRsrp + " Rsrq="
                    + commData.mRsrq + " Sinr=" + commData.mSinr + " CellId=" + commData.mCellId + " SectorId="
                    + commData.mSectorId + " Pci=" + commData.mPci + " Tac=" + commData.mTac + " AntennaPict="
                    + commData.mAntennaPict + " DataActivity=" + commData.mDataActivity + " NetworkType="
                    + commData.mNetworkType + " CellularType=" + commData.mCellularType + " PhoneActivity="
                    + commData.mPhoneActivity);
        }
    }

    /**
     * 通信情報 終了時の情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void addEndCommunicationData(DataCommunication commData) {
        // Not gated by mLogging, unlike addCommunicationData, so end-of-communication data is
        // stored even after logging has been switched off.
        this.mCommunicationList.addEndCommunicationData(commData);
        DebugLog.debugLog(TAG, "CommunicationData: Datetime=" + commData.mDatetime + " Apn=" + commData.mApn
                + " NetworkOperator=" + commData.mNetworkOperator + " Rsrp=" + commData.mRsrp + " Rsrq="
                + commData.mRsrq + " Sinr=" + commData.mSinr + " CellId=" + commData.mCellId + " SectorId="
                + commData.mSectorId + " Pci=" + commData.mPci + " Tac=" + commData.mTac + " AntennaPict="
                + commData.mAntennaPict + " DataActivity=" + commData.mDataActivity + " NetworkType="
                + commData.mNetworkType + " CellularType=" + commData.mCellularType + " PhoneActivity="
                + commData.mPhoneActivity);
    }

    /**
     * Pressure情報設定<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void setPressure(PressureData pressureData) {
        // Gated by mLocationLogging, not mLogging. The two flags are independent, so pressure can
        // be recorded while communication logging is off, and the reverse.
        if (this.mLocationLogging) {
            mPressureData.setPressureLogData(pressureData);
        }
    }

    /**
     * ダウンロード開始時にログ取得開始時間を記録<br>
     * <br>
     * <ul>
     * <li>各種パラメータの設定を行う</li>
     * </ul>
     */
    public void setConnectionStart(long startConnectionTime) {
        if (this.mLogging) {
            this.mDownloadData.setConnectionStart(startConnectionTime);
            DebugLog.debugLog(TAG, "DownloadData: startConnectionTime=" + startConnectionTime);
        }
    }

    /**
     * ダウンロード終了時にログ取得終了時間を記録<br>
     * <br>
     */
    public synchronized boolean setConnectionEnd(long endConnectionTime) {
        // Returns true only when the end time was actually stored, so a caller can tell a call
        // dropped because logging was off. This method shares the instance lock with
        // setDownloadEnd and setResult.
        boolean ret = false;
        if (this.mLogging) {
            this.mDownloadData.setConnectionEnd(endConnectionTime);
            DebugLog.debugLog(TAG, "DownloadData: endConnectionTime=" + endConnectionTime);
            ret = true;
        }
        return ret;
    }

    /**
     * ダウンロードサイズを設定<br>
     * <br>
     */
    public void setDownloadDSize(long downloadSize) {
        if (this.mLogging) {
            this.mDownloadData.setDownloadDSize(downloadSize);
            DebugLog.debugLog(TAG, "DownloadData: downloadSize=" + downloadSize);
        }
    }

    /**
     * ダウンロード終了情報を設定し、成功判定結果を反映<br>
     * <br>
     */
    public synchronized void setDownloadEnd(Context context, int errorCode, long endConnectionTime,
            long endDownloadTime, long downloadSize) {
        // The download holder is updated first so that getResult on the next line reflects this
        // error code, these times and this size. This method ignores mLogging.
        this.mDownloadData.setDownloadEnd(errorCode, endConnectionTime, endDownloadTime, downloadSize);
        this.mCommunicationList.setResult(context, this.mDownloadData.getResult());
        DebugLog.debugLog(TAG, "DownloadData: errorCode=" + errorCode + " endConnectionTime=" + endConnectionTime
                + " endDownloadTime=" + endDownloadTime + " downloadSize=" + downloadSize);
    }

    /**
     * 測定・取得データの記録有無を設定<br>
     * <br>
     * 
     */
    public void setLocationLogging(boolean locationLogging) {
        this.mLocationLogging = locationLogging;
    }

    /**
     * ログ収集フラグを設定<br>
     * <br>
     * 
     */
    public void setLogging(boolean logging) {
        this.mLogging = logging;
    }

    /**
     * 気圧取得状態を記録<br>
     * <br>
     * 
     */
    public void setHasPressure(boolean hasPressure) {
        this.mPressureData.setHasPressure(hasPressure);
    }

    /**
     * 気圧取得状態を取得<br>
     * <br>
     */
    public boolean getHasPressure() {
        return this.mPressureData.isHasPressure();
    }

    /**
     * ログ収集フラグを取得<br>
     * <br>
     */
    public boolean getLogging() {
        return this.mLogging;
    }

    /**
     * LogTypeを取得<br>
     * <br>
     */
    public int getLotType() {
        // Returns the value last passed to setLogType, or 0 if it was never called.
        return this.mLogType;
    }

    /**
     * LogTypeを設定<br>
     * <br>
     */
    public void setLogType(int logType) {
        this.mLogType = logType;
    }

    /**
     * データ収集済み判定<br>
     * <br>
     */
    public boolean isCollectData() {
        // Both holders must report collected data. Because && short-circuits, the communication
        // list is not consulted when the download holder reports false.
        return this.mDownloadData.isCollectLocationData() && this.mCommunicationList.isCollectLocationData();
    }

    /**
     * 成功判定結果を反映<br>
     * <br>
     */
    public synchronized void setResult(Context context) {
        // Pushes the download holder's current result into the communication list again, the same
        // step setDownloadEnd ends with, without changing any download data.
        this.mCommunicationList.setResult(context, this.mDownloadData.getResult());
    }

}
