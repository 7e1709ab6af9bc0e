/*
 * Holds the shared constants of the logging library: run-time switches for sending and debugging,
 * platform API levels, intent action and provider command strings, numeric codes for network,
 * cellular, location, phone and result states, and the names of the comma-separated log record
 * columns. Values are only declared here, and no code in this class reads or changes them. Fields
 * declared without final, such as the operation switches, debug flags, version values and
 * agreement commands, can be reassigned at run time, and every reader then sees the new value. The
 * only value computed rather than written as a literal is the external debug directory path, built
 * once when the class is loaded.
 */
package com.android.alog;

import android.os.Environment;

/**
 * Constant class
 */
class UtilConstants {
    /**
     * Operation switching parameter (Log Send Function)
     * True: Send to server
     * False: Perform local operation only
     */
    public static boolean LOG_SEND_FUNCTION = true;

    /**
     * Operation switching parameter (Location Get Function)
     * True: Short cycle
     * False: Normal cycle
     */
    public static boolean LOCATION_GET_SHORT = true;

    /**
     * SDK Version Code (API11 or higher)
     */
    public static final int VERSION_CODE_H = 11;
    /**
     * Plain integers equal to the platform's API level numbers, so they compare directly with
     * Build.VERSION.SDK_INT; for example SDK_INT >= VERSION_CODE_M holds from API 23 upward.
     */
    public static final int VERSION_CODE_JB_MR1 = 17;
    public static final int VERSION_CODE_JB_MR2 = 18;
    public static final int VERSION_CODE_L = 21;
    public static final int VERSION_CODE_L_MR1 = 22;
    public static final int VERSION_CODE_M = 23;
    public static final int VERSION_CODE_N = 24;

    /**
     * API
     */
    public static final String ACTION_ENABLE = "com.android.alog.ENABLE";
    /**
     * Action strings share the package name as a prefix; changing one changes the exact text any
     * sender or intent filter must use, and a mismatch fails without an error.
     */
    public static final String ACTION_DISABLE = "com.android.alog.DISABLE";
    public static final String ACTION_LOG_COLLECT = "com.android.alog.LOG_COLLECT";
    public static final String ACTION_LOG_SEND = "com.android.alog.LOG_SEND";
    public static final String PROVIDER_GET_PREFERENCES = "preference";
    public static final String PROVIDER_DATA_READ = "read_data";

    /**
     * Debug Parameter(Debug/Release parameter)
     */
    // Send log data to the server.
    public static boolean mDebugSendLog = false;
    // Debug mode to read a file via SD card
    public static boolean mDebugDownloadFileFromSD = false;
    // Unencoding flag
    public static boolean DEBUG_FLAG_UNENCODE = false;
    // Log output true/false
    public static boolean DEBUG_FLAG_FILEOUTPUT = false;
    // Send log data to "Debug" folder
    public static boolean mDebugOutputSendLog = false;
    // Output location/pressure data
    public static boolean mDebugLocationPressureSave = false;
    // Provider acquisition control
    public static boolean mDebugGetProvider = false;

    /**
     * Version
     */
    // SDK Version
    public static String SDK_VERSION = "03.01.03";
    // Log Version
    public static int LOG_VERSION = 2;

    /**
     * SD card Folder
     */
    // For debug log sending
    public static final String DEBUG_EXTERNAL_DIRECTORY = Environment.getExternalStorageDirectory() + "/alog_directory";
    // Server send file storage place
    public static String LOG_SEND_FOLDER = "storeV2";

    /**
     * Network存在確認用分類子
     */
    public static final int NETWORK_TYPE_CELLULAR = 0;
    /**
     * Present networks use 0 to 2, and NONE is -1 so it lies outside that range and can never
     * equal a real network type.
     */
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_OTHER = 2;
    public static final int NETWORK_TYPE_NONE = -1;

    /**
     * Cellular HANDDOWN Mapping
     */
    public static final int CELLULAR_HANDDOWN_MAPPING_4G = 0;
    /**
     * Generation codes run from 0 for 4G to 3 for unknown; CELLULAR_TYPE_NONE is -1 and differs
     * from UNKNOWN, so "no cellular" and "cellular of unknown generation" remain separate values.
     */
    public static final int CELLULAR_HANDDOWN_MAPPING_3G = 1;
    public static final int CELLULAR_HANDDOWN_MAPPING_2G = 2;
    public static final int CELLULAR_HANDDOWN_MAPPING_UNKNOWN = 3;
    public static final int CELLULAR_TYPE_NONE = -1;

    /**
     * Cellular IF Mapping
     */
    public static final int CELLULAR_IF_MAPPING_LTE = 0;
    /**
     * Interface codes run from 0 to 4 with UNKNOWN last; unlike the sets above, this set has no -1
     * entry.
     */
    public static final int CELLULAR_IF_MAPPING_CDMA = 1;
    public static final int CELLULAR_IF_MAPPING_WCDMA = 2;
    public static final int CELLULAR_IF_MAPPING_GSM = 3;
    public static final int CELLULAR_IF_MAPPING_UNKNOWN = 4;

    /**
     * Geometry Collection type
     */
    public static final int TYPE_AUTO_CERTAIN_INTERVAL = 0;
    /**
     * TYPE_* and LOCATION_TYPE_* are separate numbering schemes whose values overlap: 1 is
     * TYPE_AUTO_LOCATION_CHANGE here but LOCATION_TYPE_AUTO_CERTAIN_INTERVAL below, so a value
     * must be read against the set it came from.
     */
    public static final int TYPE_AUTO_LOCATION_CHANGE = 1;
    public static final int TYPE_AUTO_GEO_AREA = 4;
    public static final int TYPE_GPS_SCREEN_ON = 15;
    public static final int TYPE_GPS_SCREEN_OFF = 10;
    public static final int LOCATION_TYPE_AUTO_CERTAIN_INTERVAL = 1;
    public static final int LOCATION_TYPE_AUTO_GEO_AREA = 2;
    public static final int LOCATION_TYPE_AUTO_LOCATION_CHANGE = 3;

    /**
     * Log Collection Cycle
     */
    public static final int LOG_COLLECTION_SPAN = 1000;

    /**
     * Result code
     */
    public static final int ERROR_CODE_ABORT = -1;
    // Success result code
    public static final int ERROR_CODE_CONTENTS_DL_OK = 0;
    // Connection code
    public static final int ERROR_CODE_CONNECTION_NG = 1;
    // Other abnormal codes
    public static final int ERROR_CODE_CONTENTS_DL_NG = 2;
    // I / O abnormal code
    public static final int ERROR_CODE_IO_EXCEPTION = 3;

    /**
     * RESULT_CODE_* reuses the numbers of ERROR_CODE_* with different meanings: 1 means a download
     * failure here but a connection failure above, and 2 is the reverse, so values from the two
     * sets must never be mixed or compared.
     */
    public static final int RESULT_CODE_CONNECTION_NG = 2;
    public static final int RESULT_CODE_DL_NG = 1;
    public static final int RESULT_CODE_DL_OK = 0;

    /**
     * Connection type
     */
    public static final int CONNECTION_TYPE_NONE = -1;
    // Normal HTTP connection
    public static final int CONNECTION_TYPE_NORMAL = 2000;
    // Radio HTTP connection
    public static final int CONNECTION_TYPE_RADIO = 2100;

    /**
     * Telephone state type
     */
    public static final int PHONE_ACTIVITY_CALLING = 0;
    /**
     * Phone activity values are 0, 1 and 3; 2 has no name in this set.
     */
    public static final int PHONE_ACTIVITY_RINGING = 1;
    public static final int PHONE_ACTIVITY_IDLE = 3;

    /**
     * Location measurement method type
     */
    public static final String NETWORK_MODE = "Network";
    /**
     * Measurement method labels are readable strings, including the hyphen in Wi-Fi, so any
     * comparison against them must match case and punctuation exactly.
     */
    public static final String GPS_MODE = "GPS";
    public static final String WIFI_MODE = "Wi-Fi";

    /**
     * Timeout setting
     */
    // Connection timeout setting value
    public static final int DOWNLOAD_CONNECTION_TIME = 5000;
    // Read timeout setting value
    public static final int DOWNLOAD_READ_TIME = 20000;

    /**
     * Roaming judgement class
     */
    // Roaming judgement : Domestic
    public static final int ROAMING_CHECK_DOMESTIC = 0;
    // Roaming judgement : Roaming enabled
    public static final int ROAMING_CHECK_ROAMING = 1;
    // Roaming judgement : Unknown
    public static final int ROAMING_CHECK_UNKNOWN = 2;

    /**
     * Characteristic column names
     */
    public static final String COLUMN_COM_CONNECT_TIME = "cCTime";
    /**
     * These communication and phone-state names also appear inside COLUMN_HEADER, which spells
     * them out as literals rather than referring to these constants.
     */
    public static final String COLUMN_COM_TIME = "cTTime";
    public static final String COLUMN_COM_DLSIZE = "dSize";
    public static final String COLUMN_COM_ERRCODE = "errTyp";
    public static final String COLUMN_COM_RESULT = "cSts";
    public static final String COLUMN_ETC_PHONE_STATE = "tState";
    /**
     * The header lists 46 names joined by the same comma as SEPARATOR and ends with a newline, so
     * it forms a complete first CSV line by itself. Its order differs from the declaration order
     * below: cSts through errTyp follow gTime. Because it is a literal, renaming or adding a
     * column constant leaves the header unchanged, and both must be edited together to keep record
     * fields aligned with their names.
     */
    public static final String COLUMN_HEADER =
            "logV,os,osV,model,apn,service,serviceV,sdkV,opr,rsrp,rsrq,sinr,enbid,sid,pci,tCode,Anpic,cAtv,"
            + "wSsid,wBssid,nwTypS,nwTypE,cIfS,cIfE,lat,lon,spd,high,direct,press,accH,accV,prv,gSet,gCnt,"
            + "gSnrs,gTime,cSts,cCTime,cTTime,dSize,errTyp,dateMinutes,tState,pressTrend,logType\n";

    /**
     * Column
     */
    public static final String COLUMN_LOG_VERSION = "logV";
    /**
     * Each column constant holds the same text as its field in COLUMN_HEADER; for example,
     * COLUMN_POS_LATITUDE is lat, the 25th header field.
     */
    public static final String COLUMN_TERM_OS_NAME = "os";
    public static final String COLUMN_TERM_OS_VERSION = "osV";
    public static final String COLUMN_TERM_MODEL_NAME = "model";
    public static final String COLUMN_TERM_APN = "apn";
    public static final String COLUMN_TERM_APP_NAME = "service";
    public static final String COLUMN_TERM_APP_VERSION = "serviceV";
    public static final String COLUMN_TERM_SDK_VERSION = "sdkV";
    public static final String COLUMN_TERM_MCCMNC = "opr";
    public static final String COLUMN_AREA_RSRP = "rsrp";
    public static final String COLUMN_AREA_RSRQ = "rsrq";
    public static final String COLUMN_AREA_SINR = "sinr";
    public static final String COLUMN_AREA_ENB_ID = "enbid";
    public static final String COLUMN_AREA_SECTOR_ID = "sid";
    public static final String COLUMN_AREA_PCI = "pci";
    public static final String COLUMN_AREA_TAC = "tCode";
    public static final String COLUMN_AREA_ANT_PICT = "Anpic";
    public static final String COLUMN_AREA_RADIO_LINK = "cAtv";
    public static final String COLUMN_AREA_SSID = "wSsid";
    public static final String COLUMN_AREA_BSSID = "wBssid";
    public static final String COLUMN_SYS_START_SYSTEM = "nwTypS";
    public static final String COLUMN_SYS_END_SYSTEM = "nwTypE";
    public static final String COLUMN_SYS_START_CELLULAR = "cIfS";
    public static final String COLUMN_SYS_END_CELLULAR = "cIfE";
    public static final String COLUMN_POS_LATITUDE = "lat";
    public static final String COLUMN_POS_LONGITUDE = "lon";
    public static final String COLUMN_POS_SPEED = "spd";
    public static final String COLUMN_POS_ALTITUDE = "high";
    public static final String COLUMN_POS_DIRECTION = "direct";
    public static final String COLUMN_POS_PRESSURE = "press";
    public static final String COLUMN_POS_H_ACCURACY = "accH";
    public static final String COLUMN_POS_V_ACCURACY = "accV";
    public static final String COLUMN_POS_MEASURE_MODE = "prv";
    public static final String COLUMN_POS_GPS_SETTING = "gSet";
    public static final String COLUMN_POS_GPS_COUNT = "gCnt";
    public static final String COLUMN_POS_GPS_STRENGTH = "gSnrs";
    public static final String COLUMN_POS_GPS_TIME = "gTime";
    /**
     * dateMinutes is the 43rd header field, placed after errTyp and before tState.
     */
    public static final String COLUMN_ETC_START_TIME = "dateMinutes";
    /**
     * The two V2 columns are the last two header fields, after tState, and they fill out the 46
     * header fields.
     */
    public static final String COLUMN_V2_PRESSURE_TREND = "pressTrend";
    public static final String COLUMN_V2_LOG_TYPE = "logType";

    /**
     * Divider Character
     */
    public static final String SEPARATOR = ",";

    // Location data keys
    public static final String KEY_GPS_SNRS = "gSnrs";
    /**
     * Location keys repeat the strings of the matching position columns; for example, KEY_LAT and
     * COLUMN_POS_LATITUDE are both lat. A value stored under a key therefore lines up with the
     * column of the same name, and changing one without the other breaks that match.
     */
    public static final String KEY_GPS_CNT = "gCnt";
    public static final String KEY_GPS_SETTING = "gSet";
    public static final String KEY_PRV = "prv";
    public static final String KEY_ACCH = "accH";
    public static final String KEY_GPS_TIME = "gTime";
    public static final String KEY_HIGH = "high";
    public static final String KEY_DIRECT = "direct";
    public static final String KEY_SPD = "spd";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";

    /**
     * Preference setting
     */
    public static final String PROVIDER_CATEGORY_DEBUG = "debug";

    /**
     * Agreement Setting
     */
    // Classification child
    public static String PROVIDER_CATEGORY_AGREEMENT_SETTING = "agreement_setting";
    // Get command
    public static String PROVIDER_AGREEMENT_GET = "get";
    // On Command
    public static String PROVIDER_AGREEMENT_ON = "on";
    // Off Command
    public static String PROVIDER_AGREEMENT_OFF = "off";
    // Agreement Setting OK
    public static int AGREEMENT_SETTING_OK = 0;
    // Agreement Setting NG
    public static int AGREEMENT_SETTING_NG = 1;

    /**
     * PP_LOCATION user data acquisition process
     */
    public static final String BROADCAST_PP_LOCATION_ACTION =
            "jp.evvetro.location.android.PP_LOCATION_ACTION";
    /**
     * Key strings for the location broadcast and its extras; the side that builds the broadcast
     * and the side that reads it must use exactly the same text.
     */
    public static final String KEY_LOCATION_TYPE = "locationType";
    public static final String KEY_TIME_STAMP = "timestamp";
    public static final String EXTRA_PP_LOCATION_DATA = "pp_location_data";
}
