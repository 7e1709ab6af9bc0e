/*
 * Holds one flat log record of terminal, radio-area, position, communication and miscellaneous
 * values in private fields, each reached only through its own getter and setter pair. No method
 * validates, converts or cross-checks anything: each setter overwrites its field and each getter
 * returns it as stored. A field whose setter is never called keeps the initial value declared
 * here, and those starting values differ from field to field. A consumer reading a record must
 * therefore compare against each field's own starting value rather than assume zero or null. No
 * method is synchronized, so a record shared between threads relies on its callers to order writes
 * before reads.
 */
package com.android.alog;

import java.util.List;

class DataAlogInput {
    /**
     * Starts at -1 and is returned unchanged by getLogFormatVersion until setLogFormatVersion
     * overwrites it; any int is accepted, including -1 itself.
     */
    private int mLogFormatVersion = -1;
    /**
     * Has no initializer, so it holds null until setDebugLocationData is called, and
     * getDebugLocationData can return null.
     */
    private String mDebugLocationData;
    /**
     * Also has no initializer and is null until setDebugPressuerData runs; its setter and getter
     * are declared near the end of the class, after getPressureTrend.
     */
    private String mDebugPressuerData;
    /**
     * The terminal string fields from here through mTerminalMCCMNC start as null, except
     * mTerminalAppName, so each of their getters can return null for a record that was never
     * filled in.
     */
    private String mTerminalOSName = null;
    private String mTerminalOSVersion = null;
    private String mTerminalModelName = null;
    private String mTerminalAPN = null;
    /**
     * Starts as the literal "dummy" rather than null, so getTerminalAppName returns that text when
     * setTerminalAppName was never called; passing null to the setter replaces it with null.
     */
    private String mTerminalAppName = "dummy";
    private String mTerminalAppVersion = null;
    private String mTerminalSDKVersion = null;
    private String mTerminalMCCMNC = null;
    /**
     * The area ints do not share a starting value: RSRP starts at 0, RSRQ at 1 and SINR at -100.
     * An untouched record therefore returns 0, 1 and -100 from their getters, and a test for
     * "never set" has to use the value of each field.
     */
    private int mAreaRSRP = 0;
    private int mAreaRSRQ = 1;
    private int mAreaSINR = -100;
    /**
     * eNB ID, sector ID, PCI, TAC, antenna pict and radio link all start at -1. Their setters
     * accept any int, so a caller that stores -1 gives a record that reads the same as one never
     * set.
     */
    private int mAreaeNBID = -1;
    private int mAreaSectorID = -1;
    private int mAreaPCI = -1; // Physical Cell ID
    private int mAreaTAC = -1;
    private int mAreaAntennaPict = -1;
    private int mAreaRadioLink = -1;
    /**
     * Null until setAreaWiFiSSID is called; the setter stores whatever reference it is given, null
     * included.
     */
    private String mAreaWiFiSSID = null;
    /**
     * Plain int starting at -1 with no range check in its setter.
     */
    private int mFreq = -1;
    /**
     * The four system start and end values are ints starting at -1. No method relates a start to
     * its end, so nothing here stops an end from being set below its start.
     */
    private int mSystemStart = -1;
    private int mSystemEnd = -1;
    private int mSystemStartCellular = -1;
    private int mSystemEndCellular = -1;
    /**
     * Each double position field has its own starting value: latitude -100, longitude -1000 and
     * altitude -10000000. For example, an untouched record gives -100.0 from getPositionLatitude
     * and -1.0E7 from getPositionAltitude.
     */
    private double mPositionLatitude = -100;
    private double mPositionLongitude = -1000;
    /**
     * Speed, direction and pressure all start at -1.0, and their setters take any double,
     * including negative or NaN values.
     */
    private double mPositionSpeed = -1;
    private double mPositionAltitude = -10000000;
    private double mPositionDirection = -1;
    private double mPositionPressure = -1;
    /**
     * The two accuracies are float rather than double like the other position values, so a caller
     * holding a double must cast and the stored value keeps only float precision. Both start at
     * -1.
     */
    private float mPositionHorizontalAccuracy = -1;
    private float mPositionVerticalAccuracy = -1;
    /**
     * Null until setPositionMeasureMode is called.
     */
    private String mPositionMeasureMode = null;
    /**
     * The GPS setting and receive count are ints starting at -1, with no range check in their
     * setters.
     */
    private int mPositionGPSSetting = -1;
    private int mPositionGPSRecieveCount = -1;
    /**
     * Starts null, so a caller must null-check before iterating. setPositionGPSRecieveStrength
     * stores the List reference it receives rather than a copy. Later edits to that list by its
     * owner show through getPositionGPSRecieveStrength, which hands out the same mutable list.
     */
    private List<Integer> mPositionGPSRecieveStrength = null;
    private String mPositionGPSTime = null; // GPS時刻
    /**
     * The communication result starts at -1 and is a plain int overwritten by its setter.
     */
    private int mCommunicationResult = -1;
    /**
     * The connect time and communication time are floats starting at -1, so a double duration
     * loses precision when a caller casts it to set either one.
     */
    private float mCommunicationConnectTime = -1;
    private float mCommunicationTime = -1;
    /**
     * The download size is a long starting at 0, not -1 like most of its neighbours. An unset size
     * therefore reads the same as a download of zero bytes.
     */
    private long mCommunicationDLSize = 0;
    /**
     * Starts at -10000 and stays there until setCommunicationErrorCode overwrites it.
     */
    private int mCommunicationErrorCode = -10000;
    /**
     * The start time is held as a String, not a number, and is null until setEtcStartTime is
     * called; no format is enforced.
     */
    private String mEtcStartTime = null;
    /**
     * Starts at -1, like most of the int fields.
     */
    private int mEtcPhoneState = -1;
    /**
     * Starts at 90, a positive value unlike the negative starting values around it.
     * getPressureTrend returns 90.0 until setPressureTrend is called.
     */
    private double mPressureTrend = 90;
    /**
     * The log type starts at 0 and is overwritten as-is by setLogType.
     */
    private int mLogType = 0;

    /**
     * @return logFormatVersion
     */
    public int getLogFormatVersion() {
        return mLogFormatVersion;
    }

    /**
     * @param logFormatVersion
     *            Set logFormatVersion
     */
    public void setLogFormatVersion(int logFormatVersion) {
        mLogFormatVersion = logFormatVersion;
    }

    /**
     * @return debugLocationData
     */
    public String getDebugLocationData() {
        return mDebugLocationData;
    }

    /**
     * @param debugLocationData
     *            Set debugLocationData
     */
    public void setDebugLocationData(String debugLocationData) {
        mDebugLocationData = debugLocationData;
    }

    /**
     * @return terminalOSName
     */
    public String getTerminalOSName() {
        return mTerminalOSName;
    }

    /**
     * @param terminalOSName
     *            Set terminalOSName
     */
    public void setTerminalOSName(String terminalOSName) {
        mTerminalOSName = terminalOSName;
    }

    /**
     * @return terminalOSVersion
     */
    public String getTerminalOSVersion() {
        return mTerminalOSVersion;
    }

    /**
     * @param terminalOSVersion
     *            Set terminalOSVersion
     */
    public void setTerminalOSVersion(String terminalOSVersion) {
        mTerminalOSVersion = terminalOSVersion;
    }

    /**
     * @return terminalModelName
     */
    public String getTerminalModelName() {
        return mTerminalModelName;
    }

    /**
     * @param terminalModelName
     *            Set terminalModelName
     */
    public void setTerminalModelName(String terminalModelName) {
        mTerminalModelName = terminalModelName;
    }

    /**
     * @return APN
     */
    public String getTerminalAPN() {
        return mTerminalAPN;
    }

    /**
     * @param aPN
     *            Set terminalAPN
     */
    public void setTerminalAPN(String aPN) {
        mTerminalAPN = aPN;
    }

    /**
     * @return terminalAppName
     */
    public String getTerminalAppName() {
        return mTerminalAppName;
    }

    /**
     * @param terminalAppName
     *            Set terminalAppName
     */
    public void setTerminalAppName(String terminalAppName) {
        mTerminalAppName = terminalAppName;
    }

    /**
     * @return terminalAppVersion
     */
    public String getTerminalAppVersion() {
        return mTerminalAppVersion;
    }

    /**
     * @param terminalAppVersion
     *            Set terminalAppVersion
     */
    public void setTerminalAppVersion(String terminalAppVersion) {
        mTerminalAppVersion = terminalAppVersion;
    }

    /**
     * @return terminalSDKVersion
     */
    public String getTerminalSDKVersion() {
        return mTerminalSDKVersion;
    }

    /**
     * @param terminalSDKVersion
     *            Set terminalSDKVersion
     */
    public void setTerminalSDKVersion(String terminalSDKVersion) {
        mTerminalSDKVersion = terminalSDKVersion;
    }

    /**
     * @return terminalMCCMNC
     */
    public String getTerminalMCCMNC() {
        return mTerminalMCCMNC;
    }

    /**
     * @param terminalMCCMNC
     *            Set terminalMCCMNC
     */
    public void setTerminalMCCMNC(String terminalMCCMNC) {
        mTerminalMCCMNC = terminalMCCMNC;
    }

    /**
     * @return areaRSRP
     */
    public int getAreaRSRP() {
        return mAreaRSRP;
    }

    /**
     * @param areaRSRP
     *            Set areaRSRP
     */
    public void setAreaRSRP(int areaRSRP) {
        mAreaRSRP = areaRSRP;
    }

    /**
     * @return areaRSRQ
     */
    public int getAreaRSRQ() {
        return mAreaRSRQ;
    }

    /**
     * @param areaRSRQ
     *            Set areaRSRQ
     */
    public void setAreaRSRQ(int areaRSRQ) {
        mAreaRSRQ = areaRSRQ;
    }

    /**
     * @return areaSINR
     */
    public int getAreaSINR() {
        return mAreaSINR;
    }

    /**
     * @param areaSINR
     *            Set areaSINR
     */
    public void setAreaSINR(int areaSINR) {
        mAreaSINR = areaSINR;
    }

    /**
     * @return areaeNBID
     */
    public int getAreaeNBID() {
        return mAreaeNBID;
    }

    /**
     * @param areaeNBID
     *            Set areaeNBID
     */
    public void setAreaeNBID(int areaeNBID) {
        mAreaeNBID = areaeNBID;
    }

    /**
     * @return areaSectorID
     */
    public int getAreaSectorID() {
        return mAreaSectorID;
    }

    /**
     * @param areaSectorID
     *            Set areaSectorID
     */
    public void setAreaSectorID(int areaSectorID) {
        mAreaSectorID = areaSectorID;
    }

    /**
     * @return areaPCI
     */
    public int getAreaPCI() {
        return mAreaPCI;
    }

    /**
     * @param areaPCI
     *            Set areaPCI
     */
    public void setAreaPCI(int areaPCI) {
        mAreaPCI = areaPCI;
    }

    /**
     * @return areaTAC
     */
    public int getAreaTAC() {
        return mAreaTAC;
    }

    /**
     * @param areaTAC
     *            Set areaTAC
     */
    public void setAreaTAC(int areaTAC) {
        mAreaTAC = areaTAC;
    }

    /**
     * @return areaAntennaPict
     */
    public int getAreaAntennaPict() {
        return mAreaAntennaPict;
    }

    /**
     * @param areaAntennaPict
     *            Set areaAntennaPict
     */
    public void setAreaAntennaPict(int areaAntennaPict) {
        mAreaAntennaPict = areaAntennaPict;
    }

    /**
     * @return areaRadioLink
     */
    public int getAreaRadioLink() {
        return mAreaRadioLink;
    }

    /**
     * @param areaRadioLink
     *            Set areaRadioLink
     */
    public void setAreaRadioLink(int areaRadioLink) {
        mAreaRadioLink = areaRadioLink;
    }

    /**
     * @return areaWiFiSSID
     */
    public String getAreaWiFiSSID() {
        return mAreaWiFiSSID;
    }

    /**
     * @param areaWiFiSSID
     *            Set areaWiFiSSID
     */
    public void setAreaWiFiSSID(String areaWiFiSSID) {
        mAreaWiFiSSID = areaWiFiSSID;
    }

    /**
     * @return freq
     */
    public int getFreq() {
        return mFreq;
    }

    /**
     * @param freq
     *            Set freq
     */
    public void setFreq(int freq) {
        mFreq = freq;
    }

    /**
     * @return systemStart
     */
    public int getSystemStart() {
        return mSystemStart;
    }

    /**
     * @param systemStart
     *            Set systemStart
     */
    public void setSystemStart(int systemStart) {
        mSystemStart = systemStart;
    }

    /**
     * @return systemEnd
     */
    public int getSystemEnd() {
        return mSystemEnd;
    }

    /**
     * @param systemEnd
     *            Set systemEnd
     */
    public void setSystemEnd(int systemEnd) {
        mSystemEnd = systemEnd;
    }

    /**
     * @return systemStartCellular
     */
    public int getSystemStartCellular() {
        return mSystemStartCellular;
    }

    /**
     * @param systemStartCellular
     *            Set systemStartCellular
     */
    public void setSystemStartCellular(int systemStartCellular) {
        mSystemStartCellular = systemStartCellular;
    }

    /**
     * @return systemEndCellular
     */
    public int getSystemEndCellular() {
        return mSystemEndCellular;
    }

    /**
     * @param systemEndCellular
     *            Set systemEndCellular
     */
    public void setSystemEndCellular(int systemEndCellular) {
        mSystemEndCellular = systemEndCellular;
    }

    /**
     * @return positionLatitude
     */
    public double getPositionLatitude() {
        return mPositionLatitude;
    }

    /**
     * @param positionLatitude
     *            Set positionLatitude
     */
    public void setPositionLatitude(double positionLatitude) {
        mPositionLatitude = positionLatitude;
    }

    /**
     * @return positionLongitude
     */
    public double getPositionLongitude() {
        return mPositionLongitude;
    }

    /**
     * @param positionLongitude
     *            Set positionLongitude
     */
    public void setPositionLongitude(double positionLongitude) {
        mPositionLongitude = positionLongitude;
    }

    /**
     * @return positionSpeed
     */
    public double getPositionSpeed() {
        return mPositionSpeed;
    }

    /**
     * @param positionSpeed
     *            Set positionSpeed
     */
    public void setPositionSpeed(double positionSpeed) {
        mPositionSpeed = positionSpeed;
    }

    /**
     * @return positionAltitude
     */
    public double getPositionAltitude() {
        return mPositionAltitude;
    }

    /**
     * @param positionAltitude
     *            Set positionAltitude
     */
    public void setPositionAltitude(double positionAltitude) {
        mPositionAltitude = positionAltitude;
    }

    /**
     * @return positionDirection
     */
    public double getPositionDirection() {
        return mPositionDirection;
    }

    /**
     * @param positionDirection
     *            Set positionDirection
     */
    public void setPositionDirection(double positionDirection) {
        mPositionDirection = positionDirection;
    }

    /**
     * @return positionPressure
     */
    public double getPositionPressure() {
        return mPositionPressure;
    }

    /**
     * @param positionPressure
     *            Set positionPressure
     */
    public void setPositionPressure(double positionPressure) {
        mPositionPressure = positionPressure;
    }

    /**
     * @return positionHorizontalAccuracy
     */
    public float getPositionHorizontalAccuracy() {
        return mPositionHorizontalAccuracy;
    }

    /**
     * @param positionHorizontalAccuracy
     *            Set positionHorizontalAccuracy
     */
    public void setPositionHorizontalAccuracy(float positionHorizontalAccuracy) {
        // Takes a float, so a double accuracy must be narrowed by the caller before it is stored.
        mPositionHorizontalAccuracy = positionHorizontalAccuracy;
    }

    /**
     * @return positionVerticalAccuracy
     */
    public float getPositionVerticalAccuracy() {
        return mPositionVerticalAccuracy;
    }

    /**
     * @param positionVerticalAccuracy
     *            Set positionVerticalAccuracy
     */
    public void setPositionVerticalAccuracy(float positionVerticalAccuracy) {
        mPositionVerticalAccuracy = positionVerticalAccuracy;
    }

    /**
     * @return positionMeasureMode
     */
    public String getPositionMeasureMode() {
        return mPositionMeasureMode;
    }

    /**
     * @param positionMeasureMode
     *            Set positionMeasureMode
     */
    public void setPositionMeasureMode(String positionMeasureMode) {
        mPositionMeasureMode = positionMeasureMode;
    }

    /**
     * @return positionGPSSetting
     */
    public int getPositionGPSSetting() {
        return mPositionGPSSetting;
    }

    /**
     * @param positionGPSSetting
     *            Set positionGPSSetting
     */
    public void setPositionGPSSetting(int positionGPSSetting) {
        mPositionGPSSetting = positionGPSSetting;
    }

    /**
     * @return positionGPSRecieveCount
     */
    public int getPositionGPSRecieveCount() {
        return mPositionGPSRecieveCount;
    }

    /**
     * @param positionGPSRecieveCount
     *            Set positionGPSRecieveCount
     */
    public void setPositionGPSRecieveCount(int positionGPSRecieveCount) {
        mPositionGPSRecieveCount = positionGPSRecieveCount;
    }

    /**
     * @return positionGPSRecieveStrength
     */
    public List<Integer> getPositionGPSRecieveStrength() {
        return mPositionGPSRecieveStrength;
    }

    /**
     * @param positionGPSRecieveStrength
     *            Set positionGPSRecieveStrength
     */
    public void setPositionGPSRecieveStrength(List<Integer> positionGPSRecieveStrength) {
        mPositionGPSRecieveStrength = positionGPSRecieveStrength;
    }

    /**
     * @return positionGPSTime
     */
    public String getPositionGPSTime() {
        return mPositionGPSTime;
    }

    /**
     * @param positionGPSTime
     *            Set positionGPSTime
     */
    public void setPositionGPSTime(String positionGPSTime) {
        mPositionGPSTime = positionGPSTime;
    }

    /**
     * @return communicationResult
     */
    public int getCommunicationResult() {
        return mCommunicationResult;
    }

    /**
     * @param communicationResult
     *            Set communicationResult
     */
    public void setCommunicationResult(int communicationResult) {
        mCommunicationResult = communicationResult;
    }

    /**
     * @return communicationConnectTime
     */
    public float getCommunicationConnectTime() {
        return mCommunicationConnectTime;
    }

    /**
     * @param communicationConnectTime
     *            Set communicationConnectTime
     */
    public void setCommunicationConnectTime(float communicationConnectTime) {
        mCommunicationConnectTime = communicationConnectTime;
    }

    /**
     * @return communicationTime
     */
    public float getCommunicationTime() {
        return mCommunicationTime;
    }

    /**
     * @param communicationTime
     *            Set communicationTime
     */
    public void setCommunicationTime(float communicationTime) {
        mCommunicationTime = communicationTime;
    }

    /**
     * @return communicationDLSize
     */
    public long getCommunicationDLSize() {
        return mCommunicationDLSize;
    }

    /**
     * @param communicationDLSize
     *            Set communicationDLSize
     */
    public void setCommunicationDLSize(long communicationDLSize) {
        // Takes a long, so sizes beyond the int range are stored without narrowing.
        mCommunicationDLSize = communicationDLSize;
    }

    /**
     * @return communicationErrorCode
     */
    public int getCommunicationErrorCode() {
        return mCommunicationErrorCode;
    }

    /**
     * @param communicationErrorCode
     *            Set communicationErrorCode
     */
    public void setCommunicationErrorCode(int communicationErrorCode) {
        mCommunicationErrorCode = communicationErrorCode;
    }

    /**
     * @return etcStartTime
     */
    public String getEtcStartTime() {
        return mEtcStartTime;
    }

    /**
     * @param etcStartTime
     *            Set etcStartTime
     */
    public void setEtcStartTime(String etcStartTime) {
        mEtcStartTime = etcStartTime;
    }

    /**
     * @return etcPhoneState
     */
    public int getEtcPhoneState() {
        return mEtcPhoneState;
    }

    /**
     * @param etcPhoneState
     *            Set etcPhoneState
     */
    public void setEtcPhoneState(int etcPhoneState) {
        mEtcPhoneState = etcPhoneState;
    }

    /**
     * @return pressureTrend
     */
    public double getPressureTrend() {
        return mPressureTrend;
    }

    /**
     * @param pressureTrend
     *            Set pressureTrend
     */
    public void setPressureTrend(double pressureTrend) {
        mPressureTrend = pressureTrend;
    }

    /**
     * @param data
     *            Set debugPressuerData
     */
    public void setDebugPressuerData(String data) {
        mDebugPressuerData = data;
    }

    /**
     * @return debugPressuerData
     */
    public String getDebugPressuerData() {
        return mDebugPressuerData;
    }

    /**
     * @return logType
     */
    public int getLogType() {
        return mLogType;
    }

    /**
     * @param logType
     *            Set logType
     */
    public void setLogType(int logType) {
        mLogType = logType;
    }


}
