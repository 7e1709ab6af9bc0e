package com.android.alog;

/**
 * One stored log row: its id and its CSV line.
 */
class DataAlogOutput {
    private final String mLogID;
    private final String mLog;

    DataAlogOutput(String alogID, String csvLine) {
        mLogID = alogID;
        mLog = csvLine;
    }

    String getLogID() {
        return mLogID;
    }

    String getLog() {
        return mLog;
    }
}
