/*
 * Turns a list of DataAlogOutput records into either one text block with a header row of column
 * names or a list of their IDs. Both methods read the list the constructor was given, skip null
 * entries, and return null when that list itself is null.
 */
package com.android.alog;

import java.util.ArrayList;
import java.util.List;

class AlogReadLogs {
    private List<DataAlogOutput> mAlogs;
    private static final String TAG = "AlogReadLogs";

    public String getLog() {

        DebugLog.debugLog(TAG, "getLog ALL start");

        if (mAlogs == null) {
            DebugLog.debugLog(TAG, "getLog null check end");
            return null;
        }

        // The header is 46 comma-separated names ending in a newline, written once before all the
        // record lines; each record line is appended after it and also ends with a newline.
        StringBuilder listAll = new StringBuilder("logV,os,osV,model,apn," // 5(logV - apn)
            + "service,serviceV,sdkV,opr,rsrp," // 5(service - rsrp)
            + "rsrq,sinr,enbid,sid,pci," // 5(rsrq - pci)
            + "tCode,Anpic,cAtv,wSsid,wBssid," // 5(tCode - wBssid)
            + "nwTypS,nwTypE,cIfS,cIfE,lat," // 5(nwTypS - lat)
            + "lon,spd,high,direct,press," // 5(lon - press)
            + "accH,accV,prv,gSet,gCnt," // 5(accH - gCnt)
            + "gSnrs,gTime,cSts,cCTime,cTTime," // 5(gSnrs - cTTime)
            + "dSize,errTyp,dateMinutes,tState,pressTrend,logType" // 6(dSize - logType)
            + "\n");

        StringBuilder details = new StringBuilder();

        for (DataAlogOutput alog : mAlogs) {

            if (null == alog) {
                continue;
            }

            // Each record supplies its own line through getLog, so this method only joins lines
            // and does not check them against the header's columns.
            String log = alog.getLog();
            DebugLog.debugLog(TAG, "getLog log:" + log);
            details.append(log + "\n");
        }

        // A non-null list that is empty or holds only nulls gives null, not a header with no rows.
        // For example, a list of two null entries leaves details at length 0 and returns null. A
        // record whose getLog is empty still adds "\n", so it counts as content.
        if (details.length() <= 0) {
            DebugLog.debugLog(TAG, "getLog ALL no logs end");
            return null;
        }

        listAll.append(details.toString());

        DebugLog.debugLog(TAG, "getLog ALL end");

        return listAll.toString();
    }

    public List<String> getLogIDList() {

        DebugLog.debugLog(TAG, "getLogIDList start");

        if (mAlogs == null) {
            DebugLog.debugLog(TAG, "getLogIDList null check end");
            return null;
        }

        // Unlike getLog, an empty or all-null list here yields an empty list rather than null.
        List<String> allLogsID = new ArrayList<String>();
        for (DataAlogOutput alog : mAlogs) {

            if (null == alog) {
                continue;
            }

            String logID = alog.getLogID();
            DebugLog.debugLog(TAG, "getLogIDList add id:" + logID);

            // The ID is added even when getLogID returns null, so the result can hold null
            // entries.
            allLogsID.add(logID);
        }

        DebugLog.debugLog(TAG, "getLogIDList end");
        return allLogsID;
    }

    public AlogReadLogs(List<DataAlogOutput> outAlog) {
        mAlogs = outAlog;
    }

}
