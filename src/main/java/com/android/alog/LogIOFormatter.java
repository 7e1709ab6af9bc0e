/*
 * Turns one DataAlogInput into a single comma-separated log record, or null when the input is
 * null. formatLogData calls one formatter per field in a fixed order. Each formatter checks its
 * value against a range, a pattern, a length limit or a fixed set of names, and returns the text
 * or a fallback, usually an empty string, so a bad value blanks only its own column. The
 * formatters share overloaded formatParams helpers for int, long, float, double and String values,
 * a date checker, and byte, digit and replace utilities. Pressure, pressure-trend, communication
 * and phone-state columns also pass through isOutputCheck, which reads the static mOutputControl
 * table using bits of the log type.
 */
package com.android.alog;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class is used without an instance. The class itself is
 * package-private, while the position formatters are public.
 */
class LogIOFormatter {

    /**
     * Tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "LogIOFormatter";
    
    // ////////////////////
    // each const value
    // ////////////////////
    private static final int SDKVER_MAX_LENGTH = 6;
    /**
     * These limits, with SDKVER_MAX_LENGTH above, are compared with the UTF-8 byte length of a
     * string after its commas are removed. An SDK version over its limit is blanked; the other
     * strings are cut to the limit.
     */
    private static final int OS_VER_MAX_LENGTH = 8;
    private static final int MODEL_NAME_MAX_LENGTH = 20;
    private static final int APN_MAX_LENGTH = 50;
    private static final int APPNAME_MAX_LENGTH = 20;
    private static final int APPVER_MAX_LENGTH = 20;
    /**
     * formatTerminalOSName accepts only these exact, case-sensitive names, so "android" or "IOS"
     * gives an empty column.
     */
    private static final String OS_NAME_ANDROID = "Android";
    private static final String OS_NAME_IOS = "iOS";
    /**
     * An MCC/MNC string is kept only when it has 5 or 6 ASCII digits and its first three digits
     * equal one of the two codes below.
     */
    private static final int MCCMNC_LENGTH_1 = 5;
    private static final int MCCMNC_LENGTH_2 = 6;
    private static final String MCC_440 = "440";
    private static final String MCC_441 = "441";
    /**
     * Log format version must be 0–99 and log type 1000–9999. The log type range only decides what
     * is written in its own last column; isOutputCheck always works on the raw value.
     */
    private static final int LOGFORMAT_VERSION_MIN = 0;
    private static final int LOGFORMAT_VERSION_MAX = 99;
    private static final int LOG_TYPE_MIN = 1000;
    private static final int LOG_TYPE_MAX = 9999;

    /**
     * Inclusive bounds used by the int and long formatParams overloads. A value equal to MIN or
     * MAX is written; anything outside gives an empty column, except DL size, which
     * formatCommunicationDLSize writes as "0".
     */
    private static final int RSRP_MIN = -140;
    private static final int RSRP_MAX = -50;
    private static final int RSRQ_MIN = -32;
    private static final int RSRQ_MAX = 0;
    private static final int SINR_MIN = -99;
    private static final int SINR_MAX = 99;
    private static final int ENB_MIN = 0;
    private static final int ENB_MAX = 999999999;
    private static final int SECTORID_MIN = 0;
    private static final int SECTORID_MAX = 255;
    private static final int PCI_MIN = 0;
    private static final int PCI_MAX = 999;
    private static final int TAC_MIN = 0;
    private static final int TAC_MAX = 999999;
    /**
     * TANTPICT_MIN pairs with ANTPICT_MAX, giving formatAreaAntennaPict a range of 0–4.
     */
    private static final int TANTPICT_MIN = 0;
    private static final int ANTPICT_MAX = 4;
    private static final int RADIOLINK_MIN = 0;
    private static final int RADIOLINK_MAX = 4;
    private static final int CELLULAR_FREQ_MIN = 0;
    private static final int CELLULAR_FREQ_MAX = 9999999;
    private static final int START_CELLULAR_MIN = 0;
    private static final int START_CELLULAR_MAX = 99;
    private static final int END_CELLULAR_MIN = 0;
    private static final int END_CELLULAR_MAX = 99;
    private static final int SYSSTART_MIN = 0;
    private static final int SYSSTART_MAX = 2;
    private static final int SYSEND_MIN = 0;
    private static final int SYSEND_MAX = 2;
    /**
     * A date string must be exactly this many ASCII digits: four for the year, two each for month,
     * day, hour, minute and second, then three more that are checked against 0–999.
     */
    private static final int MAX_DATE_LENGTH = 17;
    /**
     * Bounds for the double and float overloads of formatParams. The check runs on the raw value
     * before any digits are cut, so a value inside a bound is truncated afterwards rather than
     * rejected.
     */
    private static final double POS_LATITUDE_MIN = -99.99999999;
    private static final double POS_LATITUDE_MAX = 99.999999999;
    private static final double POS_LONGITUDE_MIN = -999.9999999;
    private static final double POS_LONGITUDE_MAX = 999.99999999;
    private static final double POS_SPEED_MIN = 0;
    private static final double POS_SPEED_MAX = 999999.0000;
    private static final double POS_ALTITUDE_MIN = -9999999;
    private static final double POS_ALTITUDE_MAX = 99999999;
    private static final double POS_DIRECTION_MIN = 0.00;
    private static final double POS_DIRECTION_MAX = 999.99;
    /**
     * The pressure bounds and POS_HOL_ACC_MAX are public, unlike the other bounds in this class.
     */
    public static final double POS_PRESSURE_MIN = 0.0;
    public static final double POS_PRESSURE_MAX = 9999.9999;
    private static final double PRESSURE_TREND_MIN = 0.00;
    private static final double PRESSURE_TREND_MAX = 99.999999;
    private static final float POS_HOL_ACC_MIN = 0.00f;
    public static final float POS_HOL_ACC_MAX = 9999.99f;
    private static final float POS_VER_ACC_MIN = 0.00f;
    private static final float POS_VER_ACC_MAX = 9999.99f;
    private static final int GPS_SETTING_MIN = 0;
    private static final int GPS_SETTING_MAX = 1;
    private static final int GPS_REC_COUNT_MIN = 0;
    private static final int GPS_REC_COUNT_MAX = 99;
    private static final int GPS_STRENGTH_MIN = 1;
    private static final int GPS_STRENGTH_MAX = 99;
    /**
     * Caps how many strengths are joined into the GPS strength column. Values are sorted largest
     * first before the cap applies, so the strongest in-range values are the ones kept.
     */
    private static final int GPS_STRENGTH_COUNT_MAX = 20;
    private static final int COM_RESULT_MIN = 0;
    private static final int COM_RESULT_MAX = 2;
    private static final float COM_CONNECT_TIME_MIN = 0.00f;
    private static final float COM_CONNECT_TIME_MAX = 999.999f;
    private static final float COMMUNICATION_TIME_MIN = 0.00f;
    private static final float COMMUNICATION_TIME_MAX = 999.999f;
    private static final long COM_DLSIZE_MIN = 0;
    private static final long COM_DLSIZE_MAX = 9999999999L;
    private static final int ERROR_CODE_MIN = -9999;
    private static final int ERROR_CODE_MAX = 99999;
    private static final int PHONE_STATE_MIN = 0;
    private static final int PHONE_STATE_MAX = 3;
    
    /**
     * Each numeric field has a triple. INTEGER_MAX_LEN sizes the integer part of the DecimalFormat
     * pattern built for double values. DECIMAL_MAX_LEN caps fraction digits. MAX_LEN caps the
     * whole text, including sign, integer digits and point, and can cut fraction digits further.
     * Example: pressure 1013.123456789 first becomes "1013.12345678" (8 fraction digits), then
     * MAX_LEN 10 leaves room for 10-4-1 = 5 digits, giving "1013.12345".
     */
    private static final int POS_PRESSURE_INTEGER_MAX_LEN = 10;
    private static final int POS_PRESSURE_DECIMAL_MAX_LEN = 8;
    private static final int POS_PRESSURE_MAX_LEN = 10;

    /**
     * Latitude with two integer digits and a nine-digit fraction fills MAX_LEN 12 exactly (2 + 1 +
     * 9). A negative latitude has a longer integer part, "-35" has three characters, so it keeps
     * only 12-3-1 = 8 fraction digits.
     */
    private static final int POS_LATITUDE_INTEGER_MAX_LEN = 2;
    private static final int POS_LATITUDE_DECIMAL_MAX_LEN = 9;
    private static final int POS_LATITUDE_MAX_LEN = 12;

    private static final int POS_LONGITUDE_INTEGER_MAX_LEN = 3;
    private static final int POS_LONGITUDE_DECIMAL_MAX_LEN = 8;
    private static final int POS_LONGITUDE_MAX_LEN = 12;

    /**
     * For speed, MAX_LEN equals INTEGER_MAX_LEN, so a six-digit speed such as 999999.0 leaves
     * 6-6-1 = -1 fraction places and is written as "999999". A speed of 1234.5678 keeps 6-4-1 = 1
     * fraction digit, giving "1234.5".
     */
    private static final int POS_SPEED_INTEGER_MAX_LEN = 6;
    private static final int POS_SPEED_DECIMAL_MAX_LEN = 4;
    private static final int POS_SPEED_MAX_LEN = 6;
    
    /**
     * For altitude, the total of 8 includes any minus sign. So 1234.5678 keeps 8-4-1 = 3 fraction
     * digits, giving "1234.567", and an eight-digit altitude keeps no fraction.
     */
    private static final int POS_ALTITUDE_INTEGER_MAX_LEN = 8;
    private static final int POS_ALTITUDE_MAX_LEN = 8;
    private static final int POS_ALTITUDE_DECIMAL_MAX_LEN = 6;

    /**
     * The float accuracy fields keep at most two fraction digits. The room left by MAX_LEN 7 never
     * cuts below that, since the range limits the integer part to four digits.
     */
    private static final int POS_HOL_ACC_INTEGER_MAX_LEN = 4;
    private static final int POS_HOL_ACC_DECIMAL_MAX_LEN = 2;
    private static final int POS_HOL_ACC_MAX_LEN = 7;

    private static final int POS_VAR_ACC_INTEGER_MAX_LEN = 4;
    private static final int POS_VER_ACC_DECIMAL_MAX_LEN = 2;
    private static final int POS_VER_ACC_MAX_LEN = 7;
    
    private static final int PRESSURE_TREND_INTEGER_MAX_LEN = 2;
    private static final int PRESSURE_TREND_DECIMAL_MAX_LEN = 7;
    private static final int PRESSURE_TREND_MAX_LEN = 9;

    /**
     * Direction keeps up to 6-3-1 = 2 fraction digits for a three-digit heading such as 270.25.
     * Smaller headings have more room, up to the four-digit DECIMAL_MAX_LEN.
     */
    private static final int POS_DIRECTION_INTEGER_MAX_LEN = 3;
    private static final int POS_DIRECTION_DECIMAL_MAX_LEN = 4;
    private static final int POS_DIRECTION_MAX_LEN = 6;
    
    /**
     * Communication times are floats. A three-digit integer part with MAX_LEN 7 leaves exactly the
     * three fraction digits that DECIMAL_MAX_LEN allows.
     */
    private static final int COMMUNICATION_TIME_INTEGER_MAX_LEN = 3;
    private static final int COMMUNICATION_TIME_DECIMAL_MAX_LEN = 3;
    private static final int COMMUNICATION_TIME_MAX_LEN =7;
    
    private static final int COM_CONNECT_TIME_INTEGER_MAX_LEN = 3;
    private static final int COM_CONNECT_TIME_DECIMAL_MAX_LEN = 3;
    private static final int COM_CONNECT_TIME_MAX_LEN =7;
    
    /**
     * Charset name that getByte uses to measure string lengths.
     */
    private static final String FORMAT_UTF8 = "UTF-8";

    /**
     * Row indexes into mOutputControl, which holds one two-column row per index below. Every row
     * is {true, false}, so a gated field is written only when isOutputCheck picks column 0;
     * otherwise its column is empty but still present.
     */
    private static final int OUTPUT_POS_PRESSURE = 0; // /< 絶対気圧
    private static final int OUTPUT_COM_RESULT = 1; // /< 通信結果
    private static final int OUTPUT_COM_CONNECT_TIME = 2; // /< 通信所要時間
    private static final int OUTPUT_COM_TIME = 3; // /< 通信時間
    private static final int OUTPUT_COM_DLSIZE = 4; // /< ダウンロードサイズ
    private static final int OUTPUT_COM_ERRCODE = 5; // /< エラーコード
    private static final int OUTPUT_ETC_PHONE_STATE = 6; // /< 着信・切断時の送受話器状態
    private static final int OUTPUT_V2_PRESSURE_TREND = 7; // /< 気圧推移

    // output control info
    private static boolean[][] mOutputControl = {    {true, false},// /< 絶対気圧
            {true, false}, // /< 通信結果
            {true, false}, // /< 通信所要時間
            {true, false}, // /< 通信時間
            {true, false}, // /< ダウンロードサイズ
            {true, false}, // /< エラーコード
            {true, false}, // /< 着信・切断時の送受話器状態
            {true, false}  // /< 絶対気圧推移
            };

    /**
     * Chooses what formatParams(String) does with a value over its limit. NONE blanks it, FOREWARD
     * keeps the leading part and BACKWARD keeps the trailing part.
     */
    private enum StringPriority { NONE, FOREWARD, BACKWARD };
    /**
     * Chooses the character check in formatParams(String). HALF needs a character count equal to
     * the default-charset byte count, HALF_NUMERIC accepts ASCII digits only, and HALF_ALL skips
     * the check.
     */
    private enum StringPattern { HALF, HALF_NUMERIC, HALF_ALL };


    /**
     * Builds the record as 46 comma-separated columns in a fixed order, with log type last and no
     * trailing comma; column 19 is always empty. Readers of the log go by position, so adding,
     * removing or reordering an append shifts every later column. The log type is read once and
     * passed to each gated formatter, so they all decide on the same value.
     */
    public static String formatLogData(DataAlogInput input) {
        String ret = null;
        DebugLog.debugLog(TAG, "formatLogData start");

        // A null input skips everything and returns null rather than an empty record.
        if (input != null) {
            int logType = input.getLogType();

            StringBuilder inputStr = new StringBuilder();
            inputStr.append(formatLogFormatVersion(input.getLogFormatVersion()) + ",");
            inputStr.append(formatTerminalOSName(input.getTerminalOSName()) + ",");
            inputStr.append(formatTerminalOSVersion(input.getTerminalOSVersion()) + ",");
            inputStr.append(formatTerminalModelName(input.getTerminalModelName()) + ",");
            inputStr.append(formatTerminalAPN(input.getTerminalAPN()) + ",");
            inputStr.append(formatTerminalAppName(input.getTerminalAppName()) + ",");
            inputStr.append(formatTerminalAppVersion(input.getTerminalAppVersion()) + ",");
            inputStr.append(formatTerminalSDKVersion(input.getTerminalSDKVersion()) + ",");
            inputStr.append(formatTerminalMCCMNC(input.getTerminalMCCMNC()) + ",");
            inputStr.append(formatAreaRSRP(input.getAreaRSRP()) + ",");
            inputStr.append(formatAreaRSRQ(input.getAreaRSRQ()) + ",");
            inputStr.append(formatAreaSINR(input.getAreaSINR()) + ",");
            inputStr.append(formatAreaeNBID(input.getAreaeNBID()) + ",");
            inputStr.append(formatAreaSectorID(input.getAreaSectorID()) + ",");
            inputStr.append(formatAreaPCI(input.getAreaPCI()) + ",");
            inputStr.append(formatAreaTAC(input.getAreaTAC()) + ",");
            inputStr.append(formatAreaAntennaPict(input.getAreaAntennaPict()) + ",");
            inputStr.append(formatAreaRadioLink(input.getAreaRadioLink()) + ",");
            // empty field
            inputStr.append(",");

            // Cellular frequency is column 20, placed right after the fixed empty column.
            inputStr.append(formatCellularFreq(input.getFreq()) + ",");

            inputStr.append(formatSystemStart(input.getSystemStart()) + ",");
            inputStr.append(formatSystemEnd(input.getSystemEnd()) + ",");
            inputStr.append(formatSystemStartCellular(input.getSystemStartCellular()) + ",");
            inputStr.append(formatSystemEndCellular(input.getSystemEndCellular()) + ",");
            inputStr.append(formatPositionLatitude(input.getPositionLatitude()) + ",");
            inputStr.append(formatPositionLongitude(input.getPositionLongitude()) + ",");
            inputStr.append(formatPositionSpeed(input.getPositionSpeed()) + ",");
            inputStr.append(formatPositionAltitude(input.getPositionAltitude()) + ",");
            inputStr.append(formatPositionDirection(input.getPositionDirection()) + ",");
            // Pressure is a gated field, yet it sits among the ungated position columns, between
            // direction and horizontal accuracy.
            inputStr.append(formatPositionPressure(input.getPositionPressure(), logType) + ",");

            inputStr.append(formatPositionHorizontalAccuracy(input.getPositionHorizontalAccuracy())
                    + ",");
            inputStr.append(formatPositionVericalAccuracy(input.getPositionVerticalAccuracy())
                    + ",");
            inputStr.append(formatPositionMeasureMode(input.getPositionMeasureMode()) + ",");
            inputStr.append(formatPositionGPSSetting(input.getPositionGPSSetting()) + ",");
            inputStr.append(formatPositionGPSRecieveCount(input.getPositionGPSRecieveCount()) + ",");
            // The strength formatter sorts the list it is given in place, so the input object's
            // list order changes as a side effect of building the record.
            inputStr.append(formatPositionGPSRecieveStrength(input.getPositionGPSRecieveStrength())
                    + ",");
            inputStr.append(formatPositionGPSTime(input.getPositionGPSTime()) + ",");

            // Each communication column calls isOutputCheck on its own. When gated off, it still
            // writes an empty value plus its comma, so the column count does not change.
            inputStr.append(formatCommunicationResult(input.getCommunicationResult(), logType) + ",");
            inputStr.append(formatCommunicationConnectTime(input.getCommunicationConnectTime(),
                    logType) + ",");
            inputStr.append(formatCommunicationTime(input.getCommunicationTime(), logType) + ",");
            inputStr.append(formatCommunicationDLSize(input.getCommunicationDLSize(), logType)
                    + ",");
            inputStr.append(formatCommunicationErrorCode(input.getCommunicationErrorCode(), logType)
                    + ",");
            inputStr.append(formatEtcStartTime(input.getEtcStartTime()) + ",");
            inputStr.append(formatEtcPhoneState(input.getEtcPhoneState(), logType) + ",");

            // Pressure trend comes after the etc columns and just before the log type, even though
            // it is a position-type value.
            inputStr.append(formatPressureTrend(input.getPressureTrend(), logType) + ",");

            // Written without a trailing comma, so the record ends with this column. An
            // out-of-range log type writes an empty value here, while the gated columns above have
            // already used the raw value.
            inputStr.append(formatLogType(logType));

            ret = inputStr.toString();

            DebugLog.debugLog(TAG, "formatLogData ret [" + ret + "]");

        }
        return ret;
    }

    // ////////////////////
    // Terminal info
    // ////////////////////
    
    /**
     * Format logFormatVersion
     *  
     * @param logFormatVersion 0-99
     * @return log format version
     */
    private static String formatLogFormatVersion(int logFormatVersion) {
        // Example: 5 gives "5", while 100 or -1 gives "".
        DebugLog.debugLog(TAG, "formatLogFormatVersion start [" + logFormatVersion + "]");
        String ret = formatParams(logFormatVersion, LOGFORMAT_VERSION_MIN, LOGFORMAT_VERSION_MAX);
        DebugLog.debugLog(TAG, "formatLogFormatVersion ret [" + ret + "]");
        return ret;
    }
    
    /**
     * Format terminalOSName
     *  
     * @param terminalOSName Android or iOS
     * @return OS name   
     */
    private static String formatTerminalOSName(String terminalOSName) {
        // Null or any name other than the two exact constants gives an empty column. A match is
        // returned as the same string.
        DebugLog.debugLog(TAG, "formatTerminalOSName start: [" + terminalOSName
                + "]");
        
        String ret = terminalOSName;
        boolean judge = false;
        if (terminalOSName != null) {
            if (terminalOSName.equals(OS_NAME_ANDROID) || terminalOSName.equals(OS_NAME_IOS)) {
                judge = true;
            }
        }
        
        if (judge) {
            DebugLog.debugLog(TAG, "formatTerminalOSName ret [" + ret + "]");
        } else {
            ret = "";
            DebugLog.debugLog(TAG, "formatTerminalOSName check error ret ["
                    + ret + "]");
        }
        
        return ret;
    }

    /**
     * Format terminalOSVersion
     * @param terminalOSVersion OS version of terminal
     * @return OS version of terminal
     */
    private static String formatTerminalOSVersion(String terminalOSVersion) {
        DebugLog.debugLog(TAG, "formatTerminalOSVersion start [" + terminalOSVersion + "]");

        String ret = "";
        ret = formatParams(terminalOSVersion, OS_VER_MAX_LENGTH,
                StringPriority.FOREWARD, StringPattern.HALF);
        
        DebugLog.debugLog(TAG, "formatTerminalOSVersion ret [" + ret + "]");

        return ret;
    }
    
    /**
     * Format terminalModelName
     * @param terminalModelName
     * @return terminalModelName
     */
    private static String formatTerminalModelName(String terminalModelName) {
        // Commas become underscores here, before formatParams deletes commas itself, so "A,B" is
        // written as "A_B" rather than "AB". Null returns "" without calling formatParams. An
        // empty string also ends as "", because replaceString returns "" and formatParams rejects
        // it.
        DebugLog.debugLog(TAG, "formatTerminalModelName start [" + terminalModelName
                + "]");
        String ret = "";
        
        if (terminalModelName == null) {
            DebugLog.debugLog(TAG, "formatTerminalModelName terminalModelName null");
        } else {
            String convertedStr = replaceString(terminalModelName, ",", "_");
            ret = formatParams(convertedStr, MODEL_NAME_MAX_LENGTH,
                    StringPriority.FOREWARD, StringPattern.HALF);
            DebugLog.debugLog(TAG, "formatTerminalModelName ret:" + ret);
        }

        return ret;
    }

    /**
     * Format terminalAPN
     * @param terminalAPN APN
     * @return APN
     */
    private static String formatTerminalAPN(String terminalAPN) {
        // APN commas are deleted rather than replaced, and values over 50 bytes keep their first
        // 50. Null, empty or multibyte input gives "".
        DebugLog.debugLog(TAG, "formatTerminalAPN start: " + terminalAPN + "]");
        String ret = formatParams(terminalAPN, APN_MAX_LENGTH,
                StringPriority.FOREWARD, StringPattern.HALF);
        DebugLog.debugLog(TAG, "formatTerminalAPN ret [" + ret + "]");

        return ret;
    }

    /**
     * Format terminalAppName
     * @param terminalAppName app name
     * @return app name, "dummy" if it is empty or invalid
     */
    private static String formatTerminalAppName(String terminalAppName) {
        // The column is never empty. Null, empty, and any value that formatParams rejects, such as
        // multibyte text or a string of only commas, all become "dummy". Long names keep their
        // last 20 bytes, so "abcdefghij0123456789XYZ" becomes "defghij0123456789XYZ".
        DebugLog.debugLog(TAG, "formatTerminalAppName start [" + terminalAppName + "]");
        String ret = null;
        if (terminalAppName == null || terminalAppName.equals("")) {
            ret = "dummy";
        } else {
            ret = formatParams(terminalAppName, APPNAME_MAX_LENGTH,
                    StringPriority.BACKWARD, StringPattern.HALF);
            if (ret == null || ret.equals("")) {
                ret = "dummy";
            }
        }
        DebugLog.debugLog(TAG, "formatTerminalAppName ret [" + ret + "]");

        return ret;
    }

    /**
     * Format terminalAppVersion
     * @param terminalAppVersion AppVersion 
     * @return AppVersion "," as "_"
     */
    private static String formatTerminalAppVersion(String terminalAppVersion) {
        // Commas become underscores, then values over 20 bytes keep their last 20. Null gives an
        // empty column, but unlike the app name there is no "dummy" fallback.
        DebugLog.debugLog(TAG, "formatTerminalAppVersion start [" + terminalAppVersion + "]");
        String ret = "";
        if(terminalAppVersion == null) {
            DebugLog.debugLog(TAG, "formatTerminalAppVersion terminalAppVersion null");
        } else {
            String convertedStr = terminalAppVersion.replace(",", "_");
            ret = formatParams(convertedStr, APPVER_MAX_LENGTH,
                    StringPriority.BACKWARD, StringPattern.HALF);
            DebugLog.debugLog(TAG, "formatTerminalAppVersion ret [" + ret + "]");
        }
        return ret;
    }

    /**
     * Format terminalSDKVersion
     * @param terminalSDKVersion 
     * @return terminalSDKVersion "." as ""
     */
    private static String formatTerminalSDKVersion(String terminalSDKVersion) {
        // Dots are removed first (replaceString turns null into ""), then the rest must be ASCII
        // digits of at most 6 bytes, and any longer value is blanked. For example, "4.2.1" gives
        // "421", "1.2.3.4.5.6.7" gives "1234567", which is 7 bytes and so is blanked, and "4.2a"
        // fails the digit check.
        DebugLog.debugLog(TAG, "formatTerminalSDKVersion start [" + terminalSDKVersion + "]");
        
        String convertedStr = replaceString(terminalSDKVersion, ".", "");
        String ret = formatParams(convertedStr, SDKVER_MAX_LENGTH, StringPriority.NONE,
                StringPattern.HALF_NUMERIC);
        DebugLog.debugLog(TAG, "formatTerminalSDKVersion ret [" + ret + "]");
        
        return ret;
    }

    /**
     * Format terminalMCCMNC
     * @param terminalMCCMNC
     * @return terminalMCCMNC
     */
    private static String formatTerminalMCCMNC(String terminalMCCMNC) {
        // Checks run in order: non-empty, ASCII digits only, length 5 or 6, then a prefix of 440
        // or 441. The first failure leaves "". For example, "44010" is kept as is, while "4401"
        // (too short) and "45001" (other prefix) give "".
        DebugLog.debugLog(TAG, "formatTerminalMCCMNC start [" + terminalMCCMNC + "]");
        String ret = "";

        // 非空仕様、約半角数値仕様
        if (terminalMCCMNC == null || terminalMCCMNC.equals("")) {
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC param check end");
        } else if (!isHalfNumeric(terminalMCCMNC)) {
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC not numeric string end");
        } else {
            int length = terminalMCCMNC.length();
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC length:" + length);
            // 桁数仕様
            if ((length == MCCMNC_LENGTH_1) || (length == MCCMNC_LENGTH_2)) {
                // Safe to take three characters, since the length check above has guaranteed at
                // least five digits.
                String mcc = terminalMCCMNC.substring(0, 3);
                DebugLog.debugLog(TAG, "formatTerminalMCCMNC mcc:" + mcc);

                if (mcc.equals(MCC_440) || mcc.equals(MCC_441)) {
                    ret = terminalMCCMNC;
                    DebugLog.debugLog(TAG, "formatTerminalMCCMNC ret [" + ret + "]");
                } else {
                    DebugLog.debugLog(TAG, "formatTerminalMCCMNC mcc error");
                }
            } else {
                DebugLog.debugLog(TAG, "formatTerminalMCCMNC size error end");
            }
        }
        return ret;
    }

    // ////////////////////
    // Area info
    // ////////////////////

    /**
     * AreaRSRP
     * @param areaRSRP
     * @return areaRSRP
     */
    private static String formatAreaRSRP(int areaRSRP) {
        // RSRP is kept for -140 to -50 inclusive. So -141 or -49 gives "", and Integer.toString
        // writes negatives with a leading minus sign.
        DebugLog.debugLog(TAG, "formatAreaRSRP start [" + areaRSRP + "]");
        String ret = formatParams(areaRSRP, RSRP_MIN, RSRP_MAX);

        DebugLog.debugLog(TAG, "formatAreaRSRP ret [" + ret + "]");

        return ret;
    }

    /**
     * AreaRSRQ
     * @param areaRSRQ
     * @return areaRSRQ
     */
    private static String formatAreaRSRQ(int areaRSRQ) {
        // RSRQ is kept from -32 up to 0; any positive value gives "".
        DebugLog.debugLog(TAG, "formatAreaRSRQ start [" + areaRSRQ + "]");
        String ret = formatParams(areaRSRQ, RSRQ_MIN, RSRQ_MAX);
        DebugLog.debugLog(TAG, "formatAreaRSRQ ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaSINR
     * @param areaSINR
     * @return areaSINR
     */
    private static String formatAreaSINR(int areaSINR) {
        // SINR accepts -99 to 99, so at most two digits plus a sign are written.
        DebugLog.debugLog(TAG, "formatAreaSINR start [" + areaSINR + "]");
        String ret = formatParams(areaSINR, SINR_MIN, SINR_MAX);
        DebugLog.debugLog(TAG, "formatAreaSINR ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaeNBID
     * @param areaeNBID
     * @return areaeNBID
     */
    private static String formatAreaeNBID(int areaeNBID) {
        // eNB ID 0–999999999. Negative values give "".
        DebugLog.debugLog(TAG, "formatAreaeNBID start [" + areaeNBID + "]");
        String ret = formatParams(areaeNBID, ENB_MIN, ENB_MAX);
        DebugLog.debugLog(TAG, "formatAreaeNBID ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaSectorID
     * @param areaSectorID
     * @return areaSectorID
     */
    private static String formatAreaSectorID(int areaSectorID) {
        // Sector ID is kept for 0–255; 256 gives an empty column.
        DebugLog.debugLog(TAG, "formatAreaSectorID start [" + areaSectorID + "]");
        String ret = formatParams(areaSectorID, SECTORID_MIN, SECTORID_MAX);
        DebugLog.debugLog(TAG, "formatAreaSectorID ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaPCI
     * @param areaPCI
     * @return areaPCI
     */
    private static String formatAreaPCI(int areaPCI) {
        // PCI is kept for 0–999. The debug messages reuse the sector ID wording.
        DebugLog.debugLog(TAG, "formatAreaSectorID start [" + areaPCI + "]");
        String ret = formatParams(areaPCI, PCI_MIN, PCI_MAX);
        DebugLog.debugLog(TAG, "formatAreaSectorID ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaTAC
     * @param areaTAC
     * @return areaTAC
     */
    private static String formatAreaTAC(int areaTAC) {
        // TAC accepts 0–999999; anything larger gives an empty column.
        DebugLog.debugLog(TAG, "formatAreaTAC start [" + areaTAC + "]");
        String ret = formatParams(areaTAC, TAC_MIN, TAC_MAX);
        DebugLog.debugLog(TAG, "formatAreaTAC ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaAntennaPict
     * @param areaAntennaPict
     * @return areaAntennaPict
     */
    private static String formatAreaAntennaPict(int areaAntennaPict) {
        // Antenna value 0–4; values outside give "".
        DebugLog.debugLog(TAG, "formatAreaAntennaPict start [" + areaAntennaPict + "]");
        String ret = formatParams(areaAntennaPict, TANTPICT_MIN, ANTPICT_MAX);
        DebugLog.debugLog(TAG, "formatAreaAntennaPict ret [" + ret + "]");
        return ret;
    }

    /**
     * AreaRadioLink
     * @param areaRadioLink
     * @return areaRadioLink
     */
    private static String formatAreaRadioLink(int areaRadioLink) {
        // Radio link value 0–4; values outside give "".
        DebugLog.debugLog(TAG, "formatAreaRadioLink start [" + areaRadioLink + "]");
        String ret = formatParams(areaRadioLink, RADIOLINK_MIN, RADIOLINK_MAX);
        DebugLog.debugLog(TAG, "formatAreaRadioLink ret [" + ret + "]");
        return ret;
    }

    // ////////////////////
    // System info
    // ////////////////////

    /**
     * CellularFreq
     * @param cellularFreq
     * @return cellularFreq
     */
    private static String formatCellularFreq(int cellularFreq) {
        // Frequency is kept for 0–9999999, up to seven digits.
        DebugLog.debugLog(TAG, "formatCellularFreq start [" + cellularFreq + "]");
        String ret = formatParams(cellularFreq, CELLULAR_FREQ_MIN, CELLULAR_FREQ_MAX);
        DebugLog.debugLog(TAG, "formatCellularFreq ret [" + ret + "]");
        return ret;
    }
    
    /**
     * formatSystemStart
     * @param systemStart
     * @return systemStart
     */
    private static String formatSystemStart(int systemStart) {
        // System start accepts only 0, 1 or 2.
        DebugLog.debugLog(TAG, "formatSystemStart start [" + systemStart + "]");
        String ret = formatParams(systemStart, SYSSTART_MIN, SYSSTART_MAX);
        DebugLog.debugLog(TAG, "formatSystemStart ret [" + ret + "]");
        return ret;
    }

    /**
     * formatSystemEnd
     * @param systemEnd
     * @return systemEnd
     */
    private static String formatSystemEnd(int systemEnd) {
        // System end accepts only 0, 1 or 2, the same as system start.
        DebugLog.debugLog(TAG, "formatSystemEnd start [" + systemEnd + "]");
        String ret = formatParams(systemEnd, SYSEND_MIN, SYSEND_MAX);
        DebugLog.debugLog(TAG, "formatSystemEnd ret [" + ret + "]");
        return ret;
    }
    
    /**
     * formatSystemStartCellular
     * @param systemStartCellular
     * @return systemStartCellular
     */
    private static String formatSystemStartCellular(int systemStartCellular) {
        // Start cellular value 0–99.
        DebugLog.debugLog(TAG, "formatSystemStartCellular start "
                + "[" + systemStartCellular + "]");
        
        String ret = formatParams(systemStartCellular, START_CELLULAR_MIN, START_CELLULAR_MAX);
        DebugLog.debugLog(TAG, "formatSystemStartCellular ret [" + ret + "]");
        return ret;
    }
    
    /**
     * formatSystemEndCellular
     * @param systemEndCellular
     * @return systemEndCellular
     */
    private static String formatSystemEndCellular(int systemEndCellular) {
        // End cellular value 0–99.
        DebugLog.debugLog(TAG, "formatSystemEndCellular start "
                + "[" + systemEndCellular + "]");
        
        String ret = formatParams(systemEndCellular, END_CELLULAR_MIN, END_CELLULAR_MAX);
        DebugLog.debugLog(TAG, "formatSystemEndCellular ret [" + ret + "]");
        return ret;
    }

    /**
     * formatPositionLatitude
     * @param positionLatitude
     * @return positionLatitude
     */
    public static String formatPositionLatitude(double positionLatitude) {
        // Example: 35.6812345678 uses the pattern "#0.0########" and is truncated toward zero to
        // "35.681234567". With 12-2-1 = 9 fraction places, all nine digits stay. Values beyond
        // ±99.99999999 give "".
        DebugLog.debugLog(TAG, "formatPositionLatitude start "
                + "[" + positionLatitude + "]");
        
        String ret = formatParams(positionLatitude, POS_LATITUDE_MIN, POS_LATITUDE_MAX,
                POS_LATITUDE_MAX_LEN, POS_LATITUDE_INTEGER_MAX_LEN, POS_LATITUDE_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionLatitude ret [" + ret + "]");
        return ret;
    }

    /**
     * formatPositionLongitude
     * @param positionLongitude
     * @return positionLongitude
     */
    public static String formatPositionLongitude(double positionLongitude) {
        // Example: -139.5 is formatted as "-139.5". Its integer part "-139" has four characters,
        // so up to 12-4-1 = 7 fraction digits would be allowed.
        DebugLog.debugLog(TAG, "formatPositionLongitude start "
                + "[" + positionLongitude + "]");
        
        String ret = formatParams(positionLongitude, POS_LONGITUDE_MIN, POS_LONGITUDE_MAX,
                POS_LONGITUDE_MAX_LEN, POS_LONGITUDE_INTEGER_MAX_LEN, 
                POS_LONGITUDE_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionLongitude ret [" + ret + "]");
        return ret;
    }

    /**
     * formatPositionSpeed
     * @param positionSpeed
     * @return positionSpeed
     */
    public static String formatPositionSpeed(double positionSpeed){
        // Speed 0–999999. Negative speeds give "" rather than being clamped.
        DebugLog.debugLog(TAG, "formatPositionSpeed start "
                + "[" + positionSpeed + "]");
        
        String ret = formatParams(positionSpeed, POS_SPEED_MIN, POS_SPEED_MAX,
                POS_SPEED_MAX_LEN, POS_SPEED_INTEGER_MAX_LEN, POS_SPEED_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionSpeed ret [" + ret + "]");
        return ret;
    }

    /**
     * formatPositionAltitude
     * @param positionAltitude
     * @return positionAltitude
     */
    public static String formatPositionAltitude(double positionAltitude){
        // Altitude can be negative down to -9999999. The minus sign counts against the
        // eight-character limit, so fewer fraction digits remain.
        DebugLog.debugLog(TAG, "formatPositionAltitude start "
                + "[" + positionAltitude + "]");
        
        String ret = formatParams(positionAltitude, POS_ALTITUDE_MIN, POS_ALTITUDE_MAX,
                POS_ALTITUDE_MAX_LEN, POS_ALTITUDE_INTEGER_MAX_LEN, 
                POS_ALTITUDE_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionAltitude ret [" + ret + "]");
        return ret;
    }

    /**
     * formatPositionDirection
     * @param positionDirection
     * @return positionDirection
     */
    public static String formatPositionDirection(double positionDirection){
        // Example: 270.5 gives "270.5". Headings above 999.99 or below 0 give "".
        DebugLog.debugLog(TAG, "formatPositionDirection start "
                + "[" + positionDirection + "]");
        
        String ret = formatParams(positionDirection, POS_DIRECTION_MIN,POS_DIRECTION_MAX,
                POS_DIRECTION_MAX_LEN, POS_DIRECTION_INTEGER_MAX_LEN, 
                POS_DIRECTION_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionDirection ret [" + ret + "]");
        return ret;
    }

    /**
     * PositionMeasureMode
     * @param positionMeasureMode
     * @return positionMeasureMode
     */
    public static String formatPositionMeasureMode(String positionMeasureMode){
        // Only the exact strings "GPS", "Network" and "Wi-Fi" are written. Any other value,
        // including null or a different case, gives "".
        DebugLog.debugLog(TAG, "formatPositionMeasureMode start "
                + "[" + positionMeasureMode + "]");
        
        boolean judge = false;
        String ret = "";
        if(positionMeasureMode != null){
            if(positionMeasureMode.equals("GPS")
                    || positionMeasureMode.equals("Network")
                    || positionMeasureMode.equals("Wi-Fi")){
                judge = true;
            }
        }
        if(judge){
            ret = positionMeasureMode;
        }
        DebugLog.debugLog(TAG, "formatPositionMeasureMode ret [" + ret + "]");
        return ret;
    }

    /**
     * PositionHorizontalAccuracy
     * @param positionHorizontalAccuracy
     * @return positionHorizontalAccuracy
     */
    public static String formatPositionHorizontalAccuracy(float positionHorizontalAccuracy){
        // Example: 12.345f gives "12.345" from Float.toString, then room 7-2-1 = 4 is capped to 2,
        // so the result is "12.34" (truncated, not rounded).
        DebugLog.debugLog(TAG, "formatPositionHorizontalAccuracy start "
                + "[" + positionHorizontalAccuracy + "]");
        
        String ret = formatParams(positionHorizontalAccuracy, POS_HOL_ACC_MIN,
                POS_HOL_ACC_MAX, POS_HOL_ACC_MAX_LEN, POS_HOL_ACC_INTEGER_MAX_LEN,
                POS_HOL_ACC_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionHorizontalAccuracy ret [" + ret + "]");
        return ret;
    }

    /**
     * PositionVericalAccuracy
     * @param positionVerticalAccuracy
     * @return positionVerticalAccuracy
     */
    public static String formatPositionVericalAccuracy(float positionVerticalAccuracy){
        // Same rules as horizontal accuracy: 0–9999.99, at most two fraction digits, and whole
        // values written with ".0", such as 5.0f giving "5.0".
        DebugLog.debugLog(TAG, "formatPositionVericalAccuracy start"
                + " [" + positionVerticalAccuracy + "]");
        
        String ret = formatParams(positionVerticalAccuracy, POS_VER_ACC_MIN,
                POS_VER_ACC_MAX, POS_VER_ACC_MAX_LEN,
                POS_VAR_ACC_INTEGER_MAX_LEN, POS_VER_ACC_DECIMAL_MAX_LEN);
        DebugLog.debugLog(TAG, "formatPositionVericalAccuracy ret [" + ret + "]");
        return ret;
    }

    /**
     * PositionGPSSetting
     * @param positionGPSSettings
     * @return positionGPSSettings
     */
    public static String formatPositionGPSSetting(int positionGPSSettings){
        // GPS setting is written only as "0" or "1".
        DebugLog.debugLog(TAG, "formatPositionGPSSetting start"
                + " [" + positionGPSSettings + "]");
        
        String ret = formatParams(positionGPSSettings, GPS_SETTING_MIN, GPS_SETTING_MAX);
        DebugLog.debugLog(TAG, "formatPositionGPSSetting ret [" + ret + "]");
        return ret;
    }

    /**
     * PositionGPSRecieveCount 
     * @param positionGPSReceiveCount
     * @return positionGPSReceiveCount
     */
    public static String formatPositionGPSRecieveCount(int positionGPSReceiveCount){
        // Receive count 0–99.
        DebugLog.debugLog(TAG, "formatPositionGPSRecieveCount start"
                + " [" + positionGPSReceiveCount + "]");
        
        String ret = formatParams(positionGPSReceiveCount, GPS_REC_COUNT_MIN, GPS_REC_COUNT_MAX);
        DebugLog.debugLog(TAG, "formatPositionGPSRecieveCount ret [" + ret + "]");
        return ret;
    }
    
    /**
     * PositionGPSRecieveStrength
     * @param receiveStrengths
     * @return receiveStrengths
     */
    public static String formatPositionGPSRecieveStrength(List<Integer> receiveStrengths) {
        // Example: [30, 0, 45, 12] is sorted to [45, 30, 12, 0], and 0 is skipped as out of range,
        // giving "45/30/12". A null or empty list, or one with no value in 1–99, gives "".
        DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength start");
        String ret = "";
        
        if (receiveStrengths == null || receiveStrengths.size() <= 0) {
            DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength null");
        } else {
            // Sorting ascending and then reversing gives descending order, so the 20-value cap
            // keeps the largest strengths. This changes the caller's list.
            Collections.sort(receiveStrengths);
            Collections.reverse(receiveStrengths);
            StringBuilder strBuilder = new StringBuilder("");
            int logCnt = 0;
            for (int i = 0; i < receiveStrengths.size(); i++) {
                DebugLog.debugLog(TAG, "strength set i:" + i + " logCnt:" + logCnt);
                // The cap counts only appended values and is checked before reading the next
                // element, so out-of-range entries do not use up any of the 20 slots.
                if (logCnt >= GPS_STRENGTH_COUNT_MAX) {
                    // log up to 20th value
                    DebugLog.debugLog(TAG,
                            "formatPositionGPSRecieveStrength logCnt max count over");
                    break;
                }
                Integer value = receiveStrengths.get(i);
                DebugLog.debugLog(TAG, "i:" + i + " strength:" + value);
                // Unboxes the Integer, so a null element would throw here.
                if ((value < GPS_STRENGTH_MIN) || (value > GPS_STRENGTH_MAX)) {
                    // do nothing(exclude value)
                    DebugLog.debugLog(TAG,
                            "formatPositionGPSRecieveStrength value range over");
                } else {
                    strBuilder.append(value.toString());
                    strBuilder.append("/");
                    logCnt++;
                    DebugLog.debugLog(TAG,
                            "formatPositionGPSRecieveStrength append logCnt:" + logCnt);
                }
            }

            // Any appended value leaves at least "N/" in the builder, so only the trailing slash
            // is removed. An empty builder is left as is and produces an empty column.
            if (strBuilder.length() > 1) {
                DebugLog.debugLog(TAG,"formatPositionGPSRecieveStrength delete before: [" +strBuilder.toString()+"]");
                strBuilder = strBuilder.deleteCharAt(strBuilder.lastIndexOf("/"));
                DebugLog.debugLog(TAG,"formatPositionGPSRecieveStrength delete after: [" +strBuilder.toString() + "]");
            } 
            
            ret = strBuilder.toString();
            DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength ret [" + ret + "]");
        } 

        return ret;
    }

    /**
     * PostionGPSTime
     * @param positionGPSTime
     * @return positionGPSTime
     */
    public static String formatPositionGPSTime(String positionGPSTime) {
        // The GPS time string is written unchanged when it passes every check in formatDateString,
        // and as "" otherwise.
        DebugLog.debugLog(TAG, "formatPositionGPSTime start [" + positionGPSTime + "]");
        
        String ret = formatDateString(positionGPSTime);
        DebugLog.debugLog(TAG, "formatPositionGPSTime ret [" + ret + "]");
        return ret;
    }

    /**
     * PositionPressure
     * @param positionPressure
     * @param logType
     * @return positionPressure
     */
    public static String formatPositionPressure(double positionPressure, int logType) {
        // Example with output enabled: 1013.25 gives "1013.25", since room 10-4-1 = 5 keeps both
        // fraction digits.
        DebugLog.debugLog(TAG, "formatPositionPressure start [" + positionPressure + "]");
        
        String ret = "";
        // When the table says no output, ret stays "" and the value is not range-checked at all.
        if (!isOutputCheck(logType, OUTPUT_POS_PRESSURE)) {
            
        } else {
            ret = formatParams(positionPressure, POS_PRESSURE_MIN, POS_PRESSURE_MAX,
                    POS_PRESSURE_MAX_LEN, POS_PRESSURE_INTEGER_MAX_LEN, POS_PRESSURE_DECIMAL_MAX_LEN);
            DebugLog.debugLog(TAG, "formatPositionPressure ret [" + ret + "]");
        }
        return ret;
    }

    /**
     * PressureTrend
     * @param pressureTrend
     * @param logType
     * @return pressureTrend
     */
    private static String formatPressureTrend(double pressureTrend, int logType) {
        // Example with output enabled: 1.23456789 uses the pattern "#0.0######" and truncates to
        // "1.2345678"; room 9-1-1 = 7 keeps all seven digits. Values above 99.999999 give "".
        DebugLog.debugLog(TAG, "formatPressureTrend start [" + pressureTrend + "]");
        
        String ret = "";
        // When gated off, ret keeps its empty initial value.
        if (!isOutputCheck(logType, OUTPUT_V2_PRESSURE_TREND)) {
        } else {
            ret = formatParams(pressureTrend, PRESSURE_TREND_MIN,
                    PRESSURE_TREND_MAX,PRESSURE_TREND_MAX_LEN,
                    PRESSURE_TREND_INTEGER_MAX_LEN, PRESSURE_TREND_DECIMAL_MAX_LEN);
            DebugLog.debugLog(TAG, "formatPressureTrend ret [" + ret + "]");
        }

        return ret;
    }

    // ////////////////////
    // Communication info
    // ////////////////////
    
    /**
     * Result
     * @param communicationResult
     * @param logType
     * @return communicationResult
     */
    private static String formatCommunicationResult(int communicationResult, int logType) {
        // Result 0–2, written only when isOutputCheck allows it.
        DebugLog.debugLog(TAG, "formatCommunicationResult start [" + communicationResult + "]");
        
        String ret = "";

        if (!isOutputCheck(logType, OUTPUT_COM_RESULT)) {
        } else {
            ret = formatParams(communicationResult, COM_RESULT_MIN, COM_RESULT_MAX);
            DebugLog.debugLog(TAG, "formatCommunicationResult ret [" + ret + "]");
        }
        return ret;
    }

    /**
     * CommuncationConnectTime
     * @param communicationConnectTime
     * @param logType
     * @return communicationConnectTime
     */
    private static String formatCommunicationConnectTime(float communicationConnectTime,
            int logType) {
        // Example with output enabled: 0.0005f prints as "5.0E-4" and is expanded to "0.00050".
        // Room 7-1-1 = 5 is capped to 3, giving "0.000".
        DebugLog.debugLog(TAG, "formatCommunicationConnectTime start [" + communicationConnectTime + "]");
        
        String ret = "";
        if (!isOutputCheck(logType, OUTPUT_COM_CONNECT_TIME)) {
        } else {
            ret = formatParams(communicationConnectTime, COM_CONNECT_TIME_MIN,
                    COM_CONNECT_TIME_MAX,COM_CONNECT_TIME_MAX_LEN,
                    COM_CONNECT_TIME_INTEGER_MAX_LEN,COM_CONNECT_TIME_DECIMAL_MAX_LEN);
            DebugLog.debugLog(TAG, "formatCommunicationConnectTime ret [" + ret + "]");
        }
        
        return ret;
    }

    /**
     * CommunicationTime
     * @param communicationTime
     * @param logType
     * @return communicationTime
     */
    private static String formatCommunicationTime(float communicationTime,
            int logType) {
        // Same float path as connect time: 0–999.999 with at most three fraction digits, so 1.5f
        // gives "1.5" and 2.0f gives "2.0".
        DebugLog.debugLog(TAG, "formatCommunicationTime start [" + communicationTime + "]");
        
        String ret = "";
        
        if (!isOutputCheck(logType, OUTPUT_COM_TIME)) {
        } else {
            ret = formatParams(communicationTime, COMMUNICATION_TIME_MIN, COMMUNICATION_TIME_MAX,
                    COMMUNICATION_TIME_MAX_LEN, COMMUNICATION_TIME_INTEGER_MAX_LEN,
                    COMMUNICATION_TIME_DECIMAL_MAX_LEN);
            DebugLog.debugLog(TAG, "formatCommunicationTime ret [" + ret + "]");
        }
        return ret;
    }

    /**
     * ComDLSize
     * @param communicationDLSize
     * @param logType
     * @return communicationDLSize
     */
    private static String formatCommunicationDLSize(long communicationDLSize, int logType) {
        // Uses the long overload, because the upper bound 9999999999 is larger than an int can
        // hold.
        DebugLog.debugLog(TAG, "formatCommunicationDLSize start [" + communicationDLSize + "]");
        String ret = "";
        if (!isOutputCheck(logType, OUTPUT_COM_DLSIZE)) {
        } else {
            ret = formatParams(communicationDLSize, COM_DLSIZE_MIN, COM_DLSIZE_MAX);
            // When output is on, an out-of-range size such as -1 is written as "0" rather than
            // blank. When gated off, the column is still "".
            if (ret == null || ret.equals("")) {
                ret = "0";
            }
            DebugLog.debugLog(TAG, "formatCommunicationDLSize ret [" + ret + "]");
        }

        return ret;
    }

    /**
     * ComErrCode
     * @param communicationErrorCode
     * @param logType
     * @return communicationErrorCode
     */
    private static String formatCommunicationErrorCode(int communicationErrorCode, int logType) {
        // Error code -9999 to 99999, so a negative code keeps its sign in the output.
        DebugLog.debugLog(TAG, "formatCommunicationErrorCode start [" + communicationErrorCode + "]");
        
        String ret = "";
        if (!isOutputCheck(logType, OUTPUT_COM_ERRCODE)) {
        } else {
            ret = formatParams(communicationErrorCode, ERROR_CODE_MIN, ERROR_CODE_MAX);
            DebugLog.debugLog(TAG, "formatCommunicationErrorCode ret [" + ret + "]");
        }

        return ret;
    }

    // ////////////////////
    // Etc info
    // ////////////////////
    
    /**
     * EtcStartTime
     * @param etcStartTime
     * @return etcStartTime
     */
    private static String formatEtcStartTime(String etcStartTime) {
        // Not gated by log type. It follows the same 17-digit date rules as the GPS time.
        DebugLog.debugLog(TAG, "formatEtcStartTime start [" + etcStartTime + "]");
        String ret = "";
        ret = formatDateString(etcStartTime);
        DebugLog.debugLog(TAG, "formatEtcStartTime ret [" + ret + "]");
        return ret;
    }

    /**
     * EtcPhoneState
     * @param etcPhoneState
     * @param logType
     * @return etcPhoneState
     */
    private static String formatEtcPhoneState(int etcPhoneState, int logType) {
        // Phone state 0–3, written only when isOutputCheck allows it.
        DebugLog.debugLog(TAG, "formatEtcPhoneState start [" + etcPhoneState + "]");

        String ret = "";
        if (!isOutputCheck(logType, OUTPUT_ETC_PHONE_STATE)) {
        } else {
            ret = formatParams(etcPhoneState, PHONE_STATE_MIN, PHONE_STATE_MAX);
            DebugLog.debugLog(TAG, "formatEtcPhoneState ret [" + ret + "]");
        }
        return ret;
    }

    // ////////////////////
    // LogType
    // ////////////////////
    private static String formatLogType(int logType) {
        // Log type must be 1000–9999, which means exactly four digits without a sign.
        DebugLog.debugLog(TAG, "formatLogType start [" + logType + "]");
        String ret = formatParams(logType, LOG_TYPE_MIN, LOG_TYPE_MAX);
        DebugLog.debugLog(TAG, "formatLogType ret [" + ret + "]");
        
        return ret;
    }

    /**
     * string check of integer value
     * 
     * @param param integer value
     * @param min minimum value
     * @param max maximum value
     * 
     * @return ret if it is out of range,it returns empty string
     */
    private static String formatParams(int param, int min, int max) {
        // Both bounds are inclusive. Integer.toString writes plain digits with a leading minus for
        // negatives and no grouping, so no comma can enter the record.
        DebugLog.debugLog(TAG, "formatParams start:" + param);
        String ret = "";
        
        if (param < min || param > max) {
            DebugLog.debugLog(TAG, "formatParams range check err ret:" + ret);
        } else {
            ret = Integer.toString(param);
            DebugLog.debugLog(TAG, "formatParams ret:" + ret);
        }
        return ret;
    }

    /**
     * string check of Long value
     * 
     * @param param Long value
     * @param min minimum value
     * @param max maximum value
     * 
     * @return string sequence
     */
    private static String formatParams(long param, long min, long max) {
        // Same rule as the int overload. It exists for values that can pass the int range, here DL
        // size up to 9999999999.
        DebugLog.debugLog(TAG, "formatParams start:" + param);
        String ret = "";
        
        if (param < min || param > max) {
            DebugLog.debugLog(TAG, "formatParams range check err ret:" + ret);
        } else {
            ret = Long.toString(param);
            DebugLog.debugLog(TAG, "formatParams ret:" + ret);
        }
        return ret;
    }

    /**
     * string check of float value
     * 
     * @param param float value
     * @param min minimum value
     * @param max maximum value
     * @param maxLength maximum string length
     * @param integerMaxLength integer max length
     * @param decimalMaxLength decimal max length
     * 
     * @return formatted string, empty string if it is out of range
     */
    private static String formatParams(float param, float min, float max, int maxLength, 
            int integerMaxLength ,int decimalMaxLength) {
        // Works from Float.toString text instead of DecimalFormat. So a whole value keeps ".0", as
        // in 3.0f giving "3.0", and fraction digits are cut, never rounded.
        DebugLog.debugLog(TAG, "formatParams start [" + param + "]");
        String ret = "";
        
        // NaN-free values outside min–max return "" before any text is built.
        if (param > max || param < min) {
            DebugLog.debugLog(TAG, "formatParams range error ret:" + ret);
        } else {
            // Boxing gives Float.toString, the shortest decimal text that still identifies the
            // float value.
            Float paramF = param;
            String srcStr = paramF.toString();
            // Float.toString switches to E notation for magnitudes below 10^-3 or at least 10^7.
            // For example, "5.0E-4" is rewritten by BigDecimal as "0.00050", so the split below
            // sees a plain decimal point.
            if (srcStr.indexOf('E') >= 0) {
                srcStr = new BigDecimal(srcStr).toPlainString();
            }
            DebugLog.debugLog(TAG, "srcStr:" + srcStr);
            StringBuilder ret2 = new StringBuilder("");
            
            // The point is escaped because split takes a regex, and a bare "." would match every
            // character.
            String[] srcArray = srcStr.split("\\.");
            String integerOrg = "";
            String decimalOrg = "";
            String integer = "";
            String decimal = "";
            
            for (int i = 0; i < srcArray.length; i++) {
                DebugLog.debugLog(TAG, "srcArray[" + i + "]:" + srcArray[i]);
            }
            
            // Text without a point is kept whole as the integer part.
            if (srcArray.length == 1) {
                integerOrg = srcArray[0];
                integer = integerOrg;
            } else if (srcArray.length == 2) {
                integerOrg = srcArray[0];
                decimalOrg = srcArray[1];
                // Room left for the fraction after the integer text, including any minus sign, and
                // the point, capped at decimalMaxLength. For example, "12.345" with maxLength 7
                // gives 7-2-1 = 4, capped to 2.
                int decimalLength = maxLength - integerOrg.length() - 1;
                if (decimalLength > decimalMaxLength) {
                    decimalLength = decimalMaxLength;
                }

                // Cuts the fraction, no rounding, so "12.345" becomes "12.34".
                if (decimalOrg.length() > decimalLength) {
                    decimal = decimalOrg.substring(0, decimalLength);
                } else {
                    decimal = decimalOrg;
                }
                integer = integerOrg;
            } else {
                DebugLog.debugLog(TAG, "input value error");
                return ret;
            }
            
            DebugLog.debugLog(TAG, "integerOrg:" + integerOrg);
            DebugLog.debugLog(TAG, "decimalOrg:" + decimalOrg);
            DebugLog.debugLog(TAG, "integer:" + integer);
            DebugLog.debugLog(TAG, "decimal:" + decimal);
            
            ret2.append(integer);
            // The point is added only when fraction digits remain, so an empty fraction never
            // leaves a dangling point.
            if (decimal.length() > 0) {
                ret2.append(".");
                ret2.append(decimal);
            }
            ret = ret2.toString();
            DebugLog.debugLog(TAG, "formatParams ret [" + ret + "]");
        }

        return ret;

    }
    
    /**
     * string check of double value
     * 
     * @param param double value
     * @param min minimum value
     * @param max maximum value
     * @param maxLength maximum string length
     * @param integerMaxLength integer max length
     * @param decimalMaxLength decimal max length
     * 
     * @return formatted string, empty string if it is out of range
     */
    private static String formatParams(double param, double min, double max, int maxLength,
            int integerMaxLength, int decimalMaxLength) {
        // Unlike the float overload, the text comes from a DecimalFormat that already truncates
        // the fraction to decimalMaxLength. The code below then enforces the total maxLength.
        DebugLog.debugLog(TAG, "formatParams start [" + param + "]");
        String ret = "";

        if (param > max || param < min) {
            DebugLog.debugLog(TAG, "formatParams range error ret:" + ret);
        } else {
            // Example for latitude: integer length 2 and decimal length 9 give the pattern
            // "#0.0########".
            String srcStr = getIntegerDecimalDigitsForm(param, integerMaxLength, decimalMaxLength);
            DebugLog.debugLog(TAG, "srcStr:" + srcStr);
            String latStr = srcStr;
            DebugLog.debugLog(TAG, "latStr:" + latStr);
            StringBuilder ret2 = new StringBuilder("");

            // The escaped point relies on getIntegerDecimalDigitsForm using Japan symbols, whose
            // decimal separator is '.'.
            String[] srcArray = srcStr.split("\\.");
            String integerOrg = "";
            String decimalOrg = "";
            String integer = "";
            String decimal = "";

            for (int i = 0; i < srcArray.length; i++) {
                DebugLog.debugLog(TAG, "srcArray[" + i + "]:" + srcArray[i]);
            }

            // A text without a point is kept whole.
            if (srcArray.length == 1) {
                integerOrg = srcArray[0];
                integer = integerOrg;
            } else if (srcArray.length == 2) {
                integerOrg = srcArray[0];
                decimalOrg = srcArray[1];
                // Fraction room equals total length minus integer text minus the point. Because
                // the sign is part of the integer text, negative values get one fewer fraction
                // digit.
                int decimalLength = maxLength - integerOrg.length() - 1;
                DebugLog.debugLog(TAG, "maxLength:" + decimalLength);
                DebugLog.debugLog(TAG, "integerOrg.length():" + integerOrg.length());
                DebugLog.debugLog(TAG, "decimalLength:" + decimalLength);
                // Zero or negative room drops the fraction entirely. For example, speed 999999.0
                // has integer "999999", room 6-6-1 = -1, and is written as "999999".
                if (decimalLength <= 0) {
                    decimal = "";
                } else {
                    int decimalLen;
                    // Takes the smaller of the room and decimalMaxLength; for pressure
                    // "1013.12345678", that is min(5, 8) = 5.
                    if (decimalLength <= decimalMaxLength) {
                        decimalLen = decimalLength;
                    } else {
                        decimalLen = decimalMaxLength;
                    }
                    // Truncates the fraction, matching the DOWN rounding already applied by
                    // DecimalFormat.
                    if (decimalOrg.length() > decimalLen) {
                        decimal = decimalOrg.substring(0, decimalLen);
                    } else {
                        decimal = decimalOrg;
                    }
                }
                integer = integerOrg;
            } else {
                DebugLog.debugLog(TAG, "input value error");
                return ret;
            }

            DebugLog.debugLog(TAG, "integerOrg:" + integerOrg);
            DebugLog.debugLog(TAG, "decimalOrg:" + decimalOrg);
            DebugLog.debugLog(TAG, "integer:" + integer);
            DebugLog.debugLog(TAG, "decimal:" + decimal);

            ret2.append(integer);
            // The point is written only with a non-empty fraction, so the zero-room case ends as
            // bare integer text.
            if (decimal.length() > 0) {
                ret2.append(".");
                ret2.append(decimal);
            }
            ret = ret2.toString();
            DebugLog.debugLog(TAG, "formatParams ret [" + ret + "]");
        }

        return ret;
    }

    /**
     * string check of String Sequence
     * 
     * @param param string sequence
     * @param maxLength maximum string length
     * @param startPosition which part to keep when the string is too long
     * @param halfwidthMode check of alphanumeric flag
     * 
     * @return checked string, empty string if it is invalid
     */
    private static String formatParams(String param, int maxLength, StringPriority startPosition,
            StringPattern halfwidthMode) {
        // Steps run in a fixed order: reject null or empty, run the character check, delete
        // commas, then measure UTF-8 bytes and apply the priority rule when the value is over
        // maxLength. Any failure returns "".
        DebugLog.debugLog(TAG, "formatParams start:" + param);
        String ret = "";
        String convertedStr = "";
        boolean judge = false;

        // string null check
        if (param == null || param.equals("")) {
            DebugLog.debugLog(TAG, "formatParams ret:" + ret);
        } else {
            // alphanumeric check
            if (halfwidthMode == StringPattern.HALF) {
                // HALF passes when the string's length equals its default-charset byte count.
                // ASCII letters, digits, punctuation and spaces pass, while multibyte characters
                // fail and blank the column.
                judge = isHalfWidthAlphanumeric(param);
                if (judge == false) {
                    DebugLog.debugLog(TAG, "formatParams HALF pattern err ret:" + ret);
                    return ret;
                }
            } else if (halfwidthMode == StringPattern.HALF_NUMERIC) {
                // HALF_NUMERIC accepts ASCII digits only, so signs, points and spaces fail.
                judge = isHalfNumeric(param);
                if (judge == false) {
                    DebugLog.debugLog(TAG, "formatParams HALF_NUMERIC pattern err ret:" + ret);
                    return ret;
                }
            } else {
                // HALF_ALL skips the character check, and the value goes straight to comma
                // removal.
                DebugLog.debugLog(TAG, "pattern is HALF_ALL");
            }

            // replace check
            convertedStr = replaceForbiddenCharacter(param, ",", "");
            DebugLog.debugLog(TAG, "formatParams convertedStr:" + convertedStr);

            // Commas are deleted before measuring, so the limit applies to the text that is
            // written; "a,b" measures 2 bytes.
            int byteLength = getByte(convertedStr);
            DebugLog.debugLog(TAG, "formatParams byteLength:" + byteLength);
            // 文字長カットまたは削除
            if (maxLength < byteLength) {
                // NONE blanks an over-long value instead of cutting it. The SDK version uses this,
                // so 7 digits give "".
                if (startPosition == StringPriority.NONE) {
                    DebugLog.debugLog(TAG, "formatParams priority NONE");
                    ret = "";
                } else if (startPosition == StringPriority.FOREWARD) {
                    DebugLog.debugLog(TAG, "formatParams priority FOREWARD");
                    // Keeps the first maxLength characters; for single-byte text, characters and
                    // bytes match.
                    ret = convertedStr.substring(0, maxLength);
                } else if (startPosition == StringPriority.BACKWARD) {
                    DebugLog.debugLog(TAG, "formatParams priority BACKWARD");
                    // Starts at byteLength - maxLength, which keeps the last maxLength characters
                    // of single-byte text. For example, 23 bytes with limit 20 start at index 3.
                    ret = convertedStr.substring((byteLength - maxLength));
                } else {
                    // Reached only when startPosition is null, since the three enum constants are
                    // handled above. ret stays "".
                    DebugLog.errorLog(TAG, "formatParams priority error");
                }
            } else {
                ret = convertedStr;
            }

            DebugLog.debugLog(TAG, "formatParams ret:" + ret);
        }

        return ret;
    }
    
    /**
     * Date string check
     * 
     * @param date date string
     *
     * @return date sequences
     *  
     * format:YYYYMMDDHHMMSSmmm
     */
    private static String formatDateString(String date) {
        // Each check runs only after the previous one passes: non-empty, digits only, exactly 17
        // characters, then each field's range in order. The first failure leaves "", and a valid
        // string is returned unchanged.
        DebugLog.debugLog(TAG, "formatDateString start:" + date);
        String ret = "";
        // null check
        if (date == null || date.equals("")) {
            // Null or empty input logs and returns "".
            DebugLog.debugLog(TAG, "formatDateString blank or null ret:" + ret);
        } else {
            // numeric check
            if (isHalfNumeric(date) == false) {
                DebugLog.debugLog(TAG, "formatDateString numeric check error ret:" + ret);
            } else {
                // length check
                int dateLength = getByte(date);
                DebugLog.debugLog(TAG, "formatDateString len:" + dateLength);
                // Since the string is all ASCII digits, its byte length equals its character
                // count.
                if (dateLength != MAX_DATE_LENGTH) {
                    DebugLog.debugLog(TAG, "formatDateString range error:" + ret);
                } else {
                    // range check
                    Integer year = Integer.valueOf(date.substring(0, 4));
                    // The year comes from the first four digits and must be at least 1970.
                    if (year < 1970 || year > 9999) {
                        DebugLog.debugLog(TAG, "formatDateString year range error:" + ret);
                    } else {
                        Integer month = Integer.valueOf(date.substring(4, 6));
                        // The month, from two digits, must be 1–12, so "00" or "13" fails.
                        if (month < 1 || month > 12) {
                            DebugLog.debugLog(TAG, "formatDateString month range error:" + ret);
                        } else {
                            Integer day = Integer.valueOf(date.substring(6, 8));
                            // The day is range-checked on its own, 1–31, independent of month and
                            // year.
                            if (day < 1 || day > 31) {
                                DebugLog.debugLog(TAG, "formatDateString day range error:" + ret);
                            } else {
                                Integer hour = Integer.valueOf(date.substring(8, 10));
                                // Hour must be 0–23.
                                if (hour < 0 || hour > 23) {
                                    DebugLog.debugLog(TAG, "formatDateString hour range error:"
                                            + ret);
                                } else {
                                    Integer minute = Integer.valueOf(date.substring(10, 12));
                                    // Minute must be 0–59.
                                    if (minute < 0 || minute > 59) {
                                        DebugLog.debugLog(TAG, "formatDateString minute range error:"
                                                + ret);
                                    } else {
                                        Integer second = Integer.valueOf(date.substring(12, 14));
                                        // Second must be 0–59.
                                        if (second < 0 || second > 59) {
                                            DebugLog.debugLog(TAG,
                                                    "formatDateString second range error:" + ret);
                                        } else {
                                            Integer minSecond = Integer
                                                    .valueOf(date.substring(14, 17));
                                            // The last three digits are checked against 0–999.
                                            if (minSecond < 0 || minSecond > 999) {
                                                DebugLog.debugLog(TAG,
                                                        "formatDateString min second range error:"
                                                                + ret);
                                            } else {
                                                ret = date;
                                                DebugLog.debugLog(TAG, "formatDateString ret:" + ret);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    // 文字数確認 UTF-8想定
    private static int getByte(String text) {
        // Counts UTF-8 bytes, so "abc" is 3 while a non-ASCII letter such as é counts 2. The
        // string limits in this class are measured this way.
        return getByte(text, FORMAT_UTF8);
    }

    /**
     * get string length
     * 
     * @param text target string
     * @param code byte code
     * 
     * @return is return code is unknown returns 0 length
     */
    private static int getByte(String text, String code) {
        // Returns 0 for null, for empty text, and for a charset name the platform rejects.
        int len = 0;

        if (text == null || text.length() == 0) {
            len = 0;
        } else {
            try {
                len = text.getBytes(code).length;
            } catch (UnsupportedEncodingException e) {
                len = 0;
            }
        }
        return len;
    }

    /**
     * Cut off decimal point
     * 
     * @param src double num
     * @param integerLength integer part length
     * @param decimalLength decimal part length
     * 
     * @return string seuqnces
     */
    private static String getIntegerDecimalDigitsForm(double src, int integerLength, int decimalLength) {
        // Builds a DecimalFormat pattern from the digit counts. For example, integer 3 and decimal
        // 8 give "##0.0#######". The required '0's mean at least one integer digit and one
        // fraction digit, so 35 formats as "35.0" and 0.5 as "0.5".
        DebugLog.debugLog(TAG, "getIntegerDecimalDigitsForm src [" + src + "]");
        StringBuilder strBuilder = new StringBuilder();

        // Writes integerLength-1 optional digits, then one required digit, so a value below 1
        // still shows a leading 0.
        for (int i = 0; i < integerLength - 1; i++) {
            strBuilder.append("#");
        }
        strBuilder.append("0");
        strBuilder.append(".");
        strBuilder.append("0");
        // After the one required fraction digit, adds decimalLength-1 optional ones, which sets
        // the maximum fraction digits to decimalLength.
        for (int i = 0; i < decimalLength - 1; i++) {
            strBuilder.append("#");
        }

        DebugLog.debugLog(TAG, "getIntegerDecimalDigitsForm format [" + strBuilder + "]");
        DecimalFormat df = new DecimalFormat(strBuilder.toString());
        // DOWN truncates toward zero rather than rounding. With one fraction digit, -1.99 becomes
        // "-1.9" and 1.99 becomes "1.9".
        df.setRoundingMode(RoundingMode.DOWN);
        // Japan symbols fix the decimal separator as '.', whatever the device locale, which the
        // callers depend on when splitting. Grouping separators never appear, because the pattern
        // has none.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.JAPAN));

        String formattedStr = df.format(src);
        DebugLog.debugLog(TAG, "getIntegerDecimalDigitsForm formattedStr [" + formattedStr + "]");
        return formattedStr;
    }

    /**
     * half-width numeric check
     * 
     * @param str string sequences
     * 
     * @return true:half-width numeric, false:not half-widht numeric
     */
    private static boolean isHalfNumeric(String str) {
        // Accepts only ASCII 0–9. The regex is compiled on each call and must match the whole
        // string. Null or empty returns false before matching.
        boolean ret = false;
        if (str == null || str.length() == 0) {
            ret = false;
        } else {
            Matcher m = Pattern.compile("^[0-9]*$").matcher(str);
            ret = m.find();
        }
        return ret;
    }

    /**
     * half-width alphanumeric check
     * 
     * @param str string sequences
     * 
     * @return true:half-width alphanumeric, false:not half-width alphanumeric
     */
    private static boolean isHalfWidthAlphanumeric(String str) {
        // Passes any string whose character count equals its default-charset byte count. Spaces,
        // commas and other ASCII punctuation pass along with letters and digits.
        boolean ret = false;

        if (str == null || str.length() == 0) {
            ret = false;
        } else {
            int strLen = str.length();
            // getBytes() without an argument encodes with the platform default charset.
            int byteLen = str.getBytes().length;
            if (strLen == byteLen) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * check of output
     * 
     * @param logType logType
     * @param no outputcontrolinfo list number
     * 
     * @return return true is val is true, false if val is false
     */
    private static boolean isOutputCheck(int logType, int no) {
        // Example: logType 2000 has all bits of 0x07D0 set, since 0x07D0 is 2000, so column 0 is
        // used. logType 1000 gives 1000 & 2000 = 960, so column 1 is used. With the current table,
        // the first case writes the gated fields and the second blanks them.
        DebugLog.debugLog(TAG, "isOutputCheck start [" + logType + "]");
        boolean ret;

        // column 0 if all bits of 0x07D0 are set in logType, otherwise column 1
        int column = 0;
        if ((logType & 0x07D0) == 0x07D0) {
            column = 0;
        } else {
            column = 1;
        }

        // output check
        ret = mOutputControl[no][column];

        DebugLog.debugLog(TAG, "isOutputCheck end [" + ret + "]");
        return ret;
    }

    /**
     * check prohibited strings
     * 
     * @param source string sequences
     * @param regex calling character
     * @param replacement returning character
     * 
     * @return string sequences
     */
    private static String replaceForbiddenCharacter(String source, String regex, String replacement) {

        // Within this class it is called only from formatParams(String), to delete commas.
        String destString = replaceString(source, regex, replacement);
        DebugLog.debugLog(TAG, "replaceForbiddenCharacter destString:" + destString);

        return destString;
    }

    /**
     * Replace string
     * 
     * @param source source string
     * @param regex calling character
     * @param second returning character
     * 
     * @return string
     */
    private static String replaceString(String source, String regex, String second) {
        // Replaces every occurrence as literal text, with no regex meaning, so "." removes only
        // dots. A null or empty source gives "".
        String ret = "";

        if (source == null || source.equals("")) {
            DebugLog.debugLog(TAG, "replaceString ret:" + ret);
        } else {
            ret = source.replace(regex, second);
        }

        return ret;
    }
}
