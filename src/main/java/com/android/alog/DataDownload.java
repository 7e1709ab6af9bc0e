/*
 * Holds the timing, size and error outcome of one download and turns them into durations and a
 * status code. The caller sets the connection start, then the connection end (which also marks the
 * download as connected), then the closing values through setDownloadEnd. The getters treat a time
 * of 0 as not recorded and divide time differences by 1000.
 */
package com.android.alog;

/**
 * ダウンロード情報のデータクラス
 */
class DataDownload {

    /**
     * ログのタグ
     */
    private static final String TAG = "DataDownload";

    /**
     * エラーコード初期値
     */
    private static final int DEFAULT_ERROR_CODE = Integer.MAX_VALUE;

    /** 接続開始時間 */
    private long mStartConnectionTime;
    /** 接続完了時間 */
    private long mEndConnectionTime;
    /** 受信完了時間 */
    private long mEndDownloadTime;
    /** 実際の受信サイズ */
    private long mDownloadSize = -1;
    /** 接続フラグ */
    private boolean mConnect = false;
    /** 接続エラー理由 */
    private int mErrorCode;

    protected DataDownload() {
    }

    /**
     * ダウンロード接続にかかった時間を返す
     *
     * @return ダウンロード接続にかかった時間
     */
    public float getConnectionTime() {
        // A missing or reversed pair gives 0; otherwise the result is the gap divided by 1000.
        // E.g. a start of 1000 and an end of 3500 give 2.5.
        return (mStartConnectionTime != 0L && mEndConnectionTime != 0L && mStartConnectionTime <= mEndConnectionTime) ? (float) (mEndConnectionTime - mStartConnectionTime) / 1000 : 0;
    }

    /**
     * ダウンロードしたデータ容量を返す
     *
     * @return ダウンロードしたデータ容量
     */
    public long getDownloadSize() {
        return mDownloadSize;
    }

    /**
     * ダウンロードにかかった時間を返す
     *
     * @return ダウンロード時間
     */
    public float getDownloadTime() {
        // Measured from connection end to download end. Unlike getConnectionTime, a missing or
        // reversed pair gives -1.
        return (mEndConnectionTime != 0L && mEndDownloadTime != 0L && mEndConnectionTime <= mEndDownloadTime) ? (float) (mEndDownloadTime - mEndConnectionTime) / 1000 : -1;
    }

    /**
     * 受信エラーコードを返す
     *
     * @return 受信エラーコード
     */
    public int getErrorCode() {
        // An error code of 0, including one that was never set, is reported as Integer.MAX_VALUE.
        return mErrorCode == 0 ? DEFAULT_ERROR_CODE : mErrorCode;
    }

    /**
     * ダウンロード結果のステータスを返す
     *
     * @return 0 ・・・成功 \n 1 ・・・失敗 \n 2 ・・・未接続
     */
    public int getResult() {
        // Only setConnectionEnd sets mConnect, so a connection end passed only through
        // setDownloadEnd still yields 2.
        return !mConnect ? 2 : (mErrorCode == 0) ? 0 : 1;
    }

    /**
     * データが収集できているかを返す
     *
     * @return 結果 \n true  ・・・収集できている \n false ・・・収集できていない
     */
    public boolean isCollectLocationData() {
        boolean ret = true;
        // Fails only when both times of a pair are positive and the start is the later one; unset
        // times never cause a failure.
        if((mStartConnectionTime > 0 && mEndConnectionTime > 0 && mStartConnectionTime > mEndConnectionTime)
            || (mStartConnectionTime > 0 && mEndDownloadTime > 0 && mStartConnectionTime > mEndDownloadTime)) {
            ret = false;
            DebugLog.debugLog(TAG, "DataDownload Collect Faile");
            DebugLog.debugLog(TAG, "mStartConnectionTime = " + mStartConnectionTime);
            DebugLog.debugLog(TAG, "mEndConnectionTime   = " + mEndConnectionTime);
            DebugLog.debugLog(TAG, "mEndDownloadTime     = " + mEndDownloadTime);
        }
        return ret;
    }

    /**
     * 接続完了時間を設定する
     *
     * @param value 接続完了時間
     */
    protected void setConnectionEnd(long value) {
        mEndConnectionTime = value;
        mConnect  = true;
    }

    /**
     * 接続開始時間を設定する
     *
     * @param value 接続開始時間
     */
    protected void setConnectionStart(long value) {
        mStartConnectionTime = value;
    }

    /**
     * ダウンロードサイズを設定する
     *
     * @param value ダウンロードサイズ
     */
    protected void setDownloadDSize(long value) {
        mDownloadSize = value;
    }

    /**
     * ダウンロード完了時に引数をメンバ変数に設定する
     *
     * @param errorCode ダウンロード時のエラーコード
     * @param connectionEnd 接続完了時間
     * @param downloadEnd 受信完了時間
     * @param downloadSize 実際のダウンロード容量
     */
    protected void setDownloadEnd(int errorCode, long connectionEnd, long downloadEnd, long downloadSize) {
        // The error code is always replaced, but non-positive times and sizes leave the earlier
        // values. So mDownloadSize stays -1 if no positive size ever arrives.
        mErrorCode = errorCode;
        if(connectionEnd > 0){
            mEndConnectionTime = connectionEnd;
        }
        if(downloadEnd > 0) {
            mEndDownloadTime = downloadEnd;
        }
        if(downloadSize > 0) {
            mDownloadSize = downloadSize;
        }
    }
}
