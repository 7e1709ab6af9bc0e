/*
 * Fills a location record from a JSON string and normalises it before it is reported. setData
 * reads the required keys lat, lon, gTime and locationType and fails at once if any is missing. It
 * then reads the optional keys, leaving a field at its current value when its key is absent. Next
 * it calls checkData, which asks LogIOFormatter to format each value and rejects the record when a
 * required value formats to empty. checkData also resets any optional value that formats to empty
 * back to its marker, and rewrites locationType into the numbering that getType reports. The
 * getters return the fields, where MAX_VALUE or null means no usable value.
 */
package com.android.alog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置情報のデータクラス
 */
class DataLocation {

    /**
     * ログのタグ
     */
    private static final String TAG = "DataLocation";

    /** 緯度 */
    private double mLocationLatitude;

    /** 経度 */
    private double mLocationLongitude;

    /** 移動速度 */
    private double mLocationSpeed;

    /** 高度 */
    private double mLocationAltitude;

    /** コンパスの方向 */
    private double mLocationDirection;

    /** 緯度・経度の精度 */
    private float mLocationHorizontalAccuracy;

    /** 測位手法(String) */
    private String mLocationMeasureMode;

    /** GPS受信状態(int) */
    private int mLocationSetting;

    /** 受信衛星数(int) */
    private int mLocationGPSRecieveCount;

    /** 衛星毎の受信強度 */
    private List<Integer> mLocationGPSRecieveStrength;

    /** GPS時間(String) */
    private String mLocationGPSTime;

    /** 位置取得タイムスタンプ */
    private long mTimestamp;

    /** 位置情報取得種別 */
    private int mLocationType;


    /**
     * MAX_VALUE and null act as "not available" markers. checkData writes the same markers back
     * when a value fails formatting, so callers test against these markers.
     */
    public DataLocation() {
        mLocationLatitude            = Double.MAX_VALUE;
        mLocationLongitude           = Double.MAX_VALUE;
        mLocationSpeed               = Double.MAX_VALUE;
        mLocationAltitude            = Double.MAX_VALUE;
        mLocationDirection           = Double.MAX_VALUE;
        mLocationHorizontalAccuracy  = Float.MAX_VALUE;
        mLocationMeasureMode         = null;
        mLocationSetting             = Integer.MAX_VALUE;
        mLocationGPSRecieveCount     = Integer.MAX_VALUE;
        mLocationGPSRecieveStrength  = null;
        mLocationGPSTime             = null;
        mTimestamp                   = Long.MAX_VALUE;
        mLocationType                = Integer.MAX_VALUE;
    }

    /**
     * 位置情報が取得できた場合に送信するJson文字列のフォーマット確認
     *
     * @return 結果 \n true  ・・・正常 \n false ・・・異常
     */
    private boolean checkData() {
        // ret stays false on every early exit and becomes true only after all optional fields have
        // been checked.
        boolean ret = false;
        DebugLog.infoLog(TAG, "start - checkData()");
        // 緯度
        if(TextUtils.isEmpty(LogIOFormatter.formatPositionLatitude(mLocationLatitude))) {
            DebugLog.infoLog(TAG, "err - lat - checkData() : " + mLocationLatitude);
        }
        // 経度
        else if(TextUtils.isEmpty(LogIOFormatter.formatPositionLongitude(mLocationLongitude))) {
            DebugLog.infoLog(TAG, "err - lon - checkData() : " + mLocationLongitude);
        }
        // GPS時間
        else if(TextUtils.isEmpty(LogIOFormatter.formatPositionGPSTime(mLocationGPSTime))) {
            DebugLog.infoLog(TAG, "err - gTime - checkData() : " + mLocationGPSTime);
        }
        // 位置情報取得種別
        else {
            // Maps incoming type 1 to 0, 2 to 4 and 3 to 1; any other value, including the
            // MAX_VALUE default, fails the check. Because the field is rewritten in place, this
            // must run only once per parse: a second pass would map the stored 1 to 0.
            switch(mLocationType) {
                case 1:
                    mLocationType = 0;
                    break;
                case 2:
                    mLocationType = 4;
                    break;
                case 3:
                    mLocationType = 1;
                    break;
                default:
                    DebugLog.infoLog(TAG, "err - locationType - checkData() : " + mLocationType);
                    return ret;
            }

            // 移動速度
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionSpeed(mLocationSpeed))) {
                DebugLog.infoLog(TAG, "err - spd - checkData() : " + mLocationSpeed);
                mLocationSpeed = Double.MAX_VALUE;
            }

            // 高度
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionAltitude(mLocationAltitude))) {
                DebugLog.infoLog(TAG, "err - high - checkData() : " + mLocationAltitude);
                mLocationAltitude = Double.MAX_VALUE;
            }

            // コンパスの方向
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionDirection(mLocationDirection))) {
                DebugLog.infoLog(TAG, "err - direct - checkData() : " + mLocationDirection);
                mLocationDirection = Double.MAX_VALUE;
            }
            // 緯度・経度の精度
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionHorizontalAccuracy(mLocationHorizontalAccuracy))) {
                DebugLog.infoLog(TAG, "err - accH - checkData() : " + mLocationHorizontalAccuracy);
                mLocationHorizontalAccuracy = Float.MAX_VALUE;
            }
            // 測位手法
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionMeasureMode(mLocationMeasureMode))) {
                DebugLog.infoLog(TAG, "err - prv - checkData() : " + mLocationMeasureMode);
                mLocationMeasureMode = null;
                mLocationType = 0;
            }

            // A type of 1 at this point came from input 3. It is kept only when the mode is "GPS";
            // otherwise it becomes 0.
            if(mLocationMeasureMode != null && mLocationType == 1 && !mLocationMeasureMode.equals("GPS")) {
                DebugLog.debugLog(TAG, "LocationType:3 and NoneGps Change LocationType:1");
                mLocationType = 0;
            }

            // GPS受信状態
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionGPSSetting(mLocationSetting))) {
                DebugLog.infoLog(TAG, "err - gSet - checkData() : " + mLocationSetting);
                mLocationSetting = Integer.MAX_VALUE;
            }

            // 受信衛星数
            if(TextUtils.isEmpty(LogIOFormatter.formatPositionGPSRecieveCount(mLocationGPSRecieveCount))) {
                DebugLog.infoLog(TAG, "err - gCnt - checkData() : " + mLocationGPSRecieveCount);
                mLocationGPSRecieveCount = Integer.MAX_VALUE;
                mLocationGPSRecieveStrength = null;
            }
            else {
                // 衛星毎の受信強度
                if(mLocationGPSRecieveStrength != null && TextUtils.isEmpty(LogIOFormatter.formatPositionGPSRecieveStrength(mLocationGPSRecieveStrength))) {
                    DebugLog.infoLog(TAG, "err - gSnrs - checkData() : " + mLocationGPSRecieveStrength);
                    mLocationGPSRecieveStrength = null;
                }
            }
            ret = true;
            DebugLog.infoLog(TAG, "end - checkData()");
        }
        return ret;
    }

    /**
     * 位置情報から取得した緯度・経度の精度を返す
     *
     * @return 緯度・経度の精度
     */
    public float getAccuracy() {
        return mLocationHorizontalAccuracy;
    }

    /**
     * 位置情報から取得した高度を返す
     *
     * @return 高度
     */
    public Double getAltitude() {
        return mLocationAltitude;
    }

    /**
     * 位置情報から取得したコンパスの方向を返す
     *
     * @return コンパスの方向
     */
    public Double getBearing() {
        return mLocationDirection;
    }

    /**
     * 位置情報から取得した受信衛星数(int)を返す
     *
     * @return 受信衛星数
     */
    public int getGpsSatellitesCount() {
        return mLocationGPSRecieveCount;
    }

    /**
     * 位置情報から取得したGPS時間(String)を返す
     *
     * @return GPS時間
     */
    public String getGpsTime() {
        return mLocationGPSTime;
    }

    /**
     * 位置情報から取得した緯度を返す
     *
     * @return 緯度
     */
    public Double getLatitude() {
        return mLocationLatitude;
    }

    /**
     * 位置情報から取得した測位手法(String)を返す
     *
     * @return 測位手法
     */
    public String getLocationMode() {
        return mLocationMeasureMode;
    }

    /**
     * 位置情報から取得したGPS受信状態(int)を返す
     *
     * @return GPS受信状態
     */
    public int getLogcationSetting() {
        return mLocationSetting;
    }

    /**
     * 位置情報から取得した経度を返す
     *
     * @return 経度
     */
    public Double getLongitude() {
        return mLocationLongitude;
    }

    /**
     * 位置情報から取得した衛星毎の受信強度を返す
     *
     * @return 衛星毎の受信強度
     */
    public List<Integer> getSatellitesList() {
        // Returns the field's own list, not a copy, or null when the strengths were absent or
        // rejected.
        return mLocationGPSRecieveStrength;
    }

    /**
     * 位置情報から取得した移動速度を返す
     *
     * @return 移動速度
     */
    public Double getSpeed() {
        return mLocationSpeed;
    }

    /**
     * 位置情報から取得したタイムスタンプを返す
     *
     * @return タイムスタンプ
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * 位置情報から取得した種類を返す
     *
     * @return 種類
     */
    public int getType() {
        // After a successful setData this is the remapped value (0, 1 or 4). After a failed one it
        // may still hold the raw input or an earlier value.
        return mLocationType;
    }

    /**
     * 位置情報が取得できた場合に送信するJson文字列からのデータセット設定
     *
     * @param locationData 位置情報のJson文字列
     * @return 結果 \n true  ・・・正常 \n false ・・・異常
     */
    public boolean setData(String locationData) {
        // Fields are not reset first, so on a reused instance any optional key missing from the
        // new JSON keeps the value from the previous call.
        DebugLog.infoLog(TAG, "start - setData(String)");
        // ログ送信用JSON文字列からJsonObject作成
        JSONObject jsonObject;
        boolean ret = false;
        try {
            // Unparseable input returns false before any field changes.
            jsonObject = new JSONObject(locationData);
            DebugLog.infoLog(TAG, "JsonObject = " + jsonObject.toString(4));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "end - JSONException - setData(String)");
            return ret;
        }

        // 緯度
        try {
            // Each required key that is missing returns false immediately, and the keys after it
            // are not read.
            mLocationLatitude = Double.valueOf(jsonObject.getString("lat"));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "end - lat - JSONException - setData(String)");
            return ret;
        }

        // 経度
        try {
            mLocationLongitude = Double.valueOf(jsonObject.getString("lon"));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "end - lon - JSONException - setData(String)");
            return ret;
        }

        // GPS時間
        try {
            mLocationGPSTime = jsonObject.getString("gTime");
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "end - gTime - JSONException - setData(String)");
            return ret;
        }

        // 種別
        try {
            mLocationType = jsonObject.getInt("locationType");
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "end - locationType - JSONException - setData(String)");
            return ret;
        }

        // 移動速度
        try {
            // From here on, a missing optional key is only logged, and the field keeps its current
            // value.
            mLocationSpeed = Double.valueOf(jsonObject.getString("spd"));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "spd - JSONException - setData(String)");
        }

        // 高度
        try {
            mLocationAltitude = Double.valueOf(jsonObject.getString("high"));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "high - JSONException - setData(String)");
        }

        // コンパスの方向
        try {
            mLocationDirection = Double.valueOf(jsonObject.getString("direct"));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "direct - JSONException - setData(String)");
        }

        // 緯度・経度の取得精度
        try {
            mLocationHorizontalAccuracy = Float.valueOf(jsonObject.getString("accH"));
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "accH - JSONException - setData(String)");
        }

        // 測位手法
        try {
            mLocationMeasureMode = jsonObject.getString("prv");
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "prv - JSONException - setData(String)");
        }

        // GPS受信設定
        try {
            mLocationSetting = jsonObject.getInt("gSet");
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "gSet - JSONException - setData(String)");
        }

        // 受信衛星数
        try {
            mLocationGPSRecieveCount = jsonObject.getInt("gCnt");
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "gCnt - JSONException - setData(String)");
        }

        // 衛星毎の受信強度("/"区切り)
        if (mLocationGPSRecieveCount > 0) {
            try {
                String gps = jsonObject.getString("gSnrs");
                if(!TextUtils.isEmpty(gps)) {
                    // Values are split on "/", empty pieces are skipped and decimals are cut
                    // toward zero, e.g. "35.7//-3.9/28" gives [35, -3, 28].
                    String[] array = gps.split("/");
                    // A new list replaces the old one only when gSnrs is non-empty; an empty
                    // string keeps the previous list.
                    mLocationGPSRecieveStrength = new ArrayList<Integer>();
                    for(String element : array) {
                        if(!TextUtils.isEmpty(element)) {
                            if(element.contains(".")) {
                                int value = (int) Double.valueOf(element).doubleValue();
                                mLocationGPSRecieveStrength.add(value);
                            }
                            else {
                                mLocationGPSRecieveStrength.add(Integer.valueOf(element));
                            }
                        }
                    }
                }
            } catch(JSONException je) {
                DebugLog.infoLog(TAG, "gSnrs - JSONException - setData(String)");
            }
        }

        // timestamp
        try {
            mTimestamp = jsonObject.getLong("timestamp");
        }
        catch(JSONException je) {
            DebugLog.infoLog(TAG, "timestamp - JSONException - setData(String)");
        }

        // データ内容 LogCat出力
        DebugLog.infoLog(TAG, "lat = " + mLocationLatitude);
        DebugLog.infoLog(TAG, "lon = " + mLocationLongitude);
        DebugLog.infoLog(TAG, "spd = " + mLocationSpeed);
        DebugLog.infoLog(TAG, "high = " + mLocationAltitude);
        DebugLog.infoLog(TAG, "direct = " + mLocationDirection);
        DebugLog.infoLog(TAG, "accH = " + mLocationHorizontalAccuracy);
        DebugLog.infoLog(TAG, "prv = " + mLocationMeasureMode);
        DebugLog.infoLog(TAG, "gSet = " + mLocationSetting);
        DebugLog.infoLog(TAG, "gCnt = " + mLocationGPSRecieveCount);
        DebugLog.infoLog(TAG, "gSnrs = " + mLocationGPSRecieveStrength);
        DebugLog.infoLog(TAG, "gTime = " + mLocationGPSTime);
        DebugLog.infoLog(TAG, "timestamp = " + mTimestamp + "(" + UtilSystem.getDateTime2(mTimestamp) + ")");
        DebugLog.infoLog(TAG, "locationType = " + mLocationType);

        // setData returns the result of the check, which also normalises the fields just read.
        ret = checkData();
        DebugLog.infoLog(TAG, "end - setData(String)");
        return ret;
    }
}
