/*
 * Collects a sequence of DataCommunication samples for one data session and reduces them to a
 * single summary. addCommunicationData appends ordinary samples, takes the start values from the
 * first one and remembers the latest hand-down sample. addEndCommunicationData appends the closing
 * sample and records the end network and cellular types. setResult must run after the samples are
 * in: it may replace the end types with the hand-down ones, averages in-range LTE signal readings
 * over every sample and picks the cell, sector and PCI values. The getters then expose the result,
 * and isCollectLocationData tells whether there were at least two samples, the minimum setResult
 * needs to do anything.
 */
package com.android.alog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class DataCommunicationList {

    private static final String TAG = "DataCommunicationList";

    /**
     * Samples in arrival order; each sample's mIndex equals its position in this list, which is
     * what setResult compares against mHanddownIndex.
     */
    private List<DataCommunication> mCommunicationList_;

    private String mApn;
    private int mCellId;
    private int mRsrq;
    private int mRsrp;
    private int mPci;
    private int mSectorId;
    private int mSinr;
    private int mTac;
    private int mStartNetworkType;
    private int mStartCellularType;
    private int mEndNetworkType;
    private int mEndCellularType;
    private int mEndNetworkTypeHanddown;
    private int mEndCellularTypeHanddown;
    private int mFreq;
    private int mAntennaPict;
    private int mDataActivity;
    private int mPhoneActivity;
    /**
     * Index of the last sample flagged mHandDown. 0 means none, so a hand-down on the very first
     * sample is treated the same as no hand-down.
     */
    private int mHanddownIndex;
    private long mStartDatetime;

    private String mNetworkOperator;

    /**
     * Signal values start at Integer.MAX_VALUE and identifiers and types at -1, so a value that
     * neither the add methods nor setResult fill stays distinguishable from a measured one. Fields
     * not listed keep Java defaults (0 or null).
     */
    protected DataCommunicationList() {
        mCommunicationList_      = new ArrayList<DataCommunication>();
        mRsrp                    = Integer.MAX_VALUE;
        mRsrq                    = Integer.MAX_VALUE;
        mSinr                    = Integer.MAX_VALUE;
        mCellId                  = -1;
        mSectorId                = -1;
        mPci                     = -1;
        mStartNetworkType        = -1;
        mStartCellularType       = -1;
        mEndNetworkType          = -1;
        mEndCellularType         = -1;
        mEndNetworkTypeHanddown  = -1;
        mEndCellularTypeHanddown = -1;
        mPhoneActivity           = 3;
        mHanddownIndex           = 0;
        mFreq                    = -1;
    }

    /**
     * Numbers the sample with the current list size before appending it, so the first sample gets
     * 0 and supplies the start-of-session fields. Cell, sector and PCI are not copied here;
     * setResult derives them later.
     */
    protected void addCommunicationData(DataCommunication communicationData) {
        communicationData.mIndex = mCommunicationList_.size();
        mCommunicationList_.add(communicationData);
        if(communicationData.mIndex == 0) {
            mStartDatetime     = communicationData.mDatetime;
            mApn               = communicationData.mApn;
            mTac               = communicationData.mTac;
            mNetworkOperator   = communicationData.mNetworkOperator;
            mStartNetworkType  = communicationData.mNetworkType;
            mStartCellularType = communicationData.mCellularType;
            mDataActivity      = communicationData.mDataActivity;
            mAntennaPict       = communicationData.mAntennaPict;
            mFreq              = communicationData.mFreq;
        }
        // A later hand-down sample overwrites an earlier one, so only the most recent hand-down
        // index and its types are kept.
        if(communicationData.mHandDown) {
            mHanddownIndex           = communicationData.mIndex;
            mEndNetworkTypeHanddown  = communicationData.mNetworkType;
            mEndCellularTypeHanddown = communicationData.mCellularType;
        }
    }

    /**
     * The closing sample goes into the same list, so it also counts in setResult's signal averages
     * and cell search. The end types it sets may later be overridden by setResult.
     */
    protected void addEndCommunicationData(DataCommunication communicationData) {
        communicationData.mIndex = mCommunicationList_.size();
        mCommunicationList_.add(communicationData);
        mEndNetworkType    = communicationData.mNetworkType;
        mEndCellularType   = communicationData.mCellularType;
        mPhoneActivity     = communicationData.mPhoneActivity;
    }

    public int getAntennaPict() {
        return mAntennaPict;
    }

    public String getApn() {
        return mApn;
    }

    public int getCellId() {
        return mCellId;
    }

    public int getDataActivity() {
        return mDataActivity;
    }

    public int getEndCellularType() {
        DebugLog.debugLog(TAG, "getEndCellularType() = " + mEndCellularType);
        return mEndCellularType;
    }

    public int getEndNetworkType() {
        return mEndNetworkType;
    }

    public int getFreq() {
        return mFreq;
    }

    public String getNetworkOperator() {
        // Strings of six or more characters are cut to their first five, e.g. "123456" becomes
        // "12345". Shorter strings and null are returned unchanged.
        return (mNetworkOperator != null && mNetworkOperator.length() >= 6) ? mNetworkOperator.substring(0, 5) :  mNetworkOperator;
    }

    public int getPci() {
        return mPci;
    }

    public int getPhoneActivity() {
        return mPhoneActivity;
    }

    public int getRsrp() {
        return mRsrp;
    }

    public int getRsrq() {
        return mRsrq;
    }

    public int getSectorId() {
        return mSectorId;
    }

    public int getSinr() {
        return mSinr;
    }

    public int getStartCellularType() {
        return mStartCellularType;
    }

    /**
     * If no sample was ever added, mStartDatetime is still 0 and that value is what gets
     * formatted.
     */
    public String getStartDatetime() {
        return UtilSystem.getDateTime(mStartDatetime);
    }

    public int getStartNetworkType() {
        return mStartNetworkType;
    }

    public int getTac() {
        return mTac;
    }

    public boolean isCollectLocationData() {
        boolean ret = true;
        // Two samples is the same minimum that setResult needs before it computes anything.
        if(mCommunicationList_ == null || mCommunicationList_.size() < 2) {
            ret = false;
            DebugLog.debugLog(TAG, "DataCommunicationList Collect Faile");
        }
        return ret;
    }

    /**
     * With fewer than two samples nothing changes, and the getters keep their initial sentinels.
     */
    protected void setResult(Context context, int dataNetworkType) {
        int cellularType           = -1;
        int countRsrp              = 0;
        int countRsrq              = 0;
        int countSinr              = 0;
        float totalRsrp            = 0;
        float totalRsrq            = 0;
        float totalSinr            = 0;
        DataCommunication dataCommunication = null;
        if(mCommunicationList_ != null && mCommunicationList_.size() >= 2) {
            int count = 0;
            // A dataNetworkType of 0 with a recorded hand-down makes the hand-down types the
            // reported end types instead of the closing sample's types.
            if(dataNetworkType == 0 && mHanddownIndex > 0) {
                mEndNetworkType  = mEndNetworkTypeHanddown;
                mEndCellularType = mEndCellularTypeHanddown;
            }
            count = mCommunicationList_.size();
            // Walks from the newest sample to the oldest, so the cell search below finds the
            // latest qualifying sample first.
            for(int i = count - 1; i >= 0; i--) {
                dataCommunication = mCommunicationList_.get(i);
                // Only samples whose cellular type equals the LTE value from UtilCommunication
                // feed the averages. The bounds are exclusive, so RSRP keeps -140..-50, RSRQ keeps
                // -32..0 and SINR keeps -99..99.
                if (dataCommunication.mCellularType == UtilCommunication.getNetworkTypeLte(context)) {
                    if(dataCommunication.mRsrp > -141 && dataCommunication.mRsrp < -49) {
                        totalRsrp += dataCommunication.mRsrp;
                        countRsrp++;
                    }
                    if(dataCommunication.mRsrq > -33 && dataCommunication.mRsrq < 1) {
                        totalRsrq += dataCommunication.mRsrq;
                        countRsrq++;
                    }
                    if(dataCommunication.mSinr > -100 && dataCommunication.mSinr < 100) {
                        totalSinr += dataCommunication.mSinr;
                        countSinr++;
                    }
                }
                // The search runs only while none of cell, sector and PCI is positive. Once a
                // sample sets any of them positive, older samples are ignored.
                if(mCellId <= 0 && mSectorId <= 0 && mPci <= 0) {
                    // With a hand-down, only samples before the hand-down index count. The first
                    // positive cellular type met (from the newest such sample) fixes which type
                    // must match. E.g. with the hand-down at index 3, samples 2, 1 and 0 are
                    // checked, and the newest of them carrying a positive id under that type wins.
                    if(mHanddownIndex > 0) {
                        if(i < mHanddownIndex) {
                            if(cellularType < 0 && dataCommunication.mCellularType > 0) {
                                cellularType = dataCommunication.mCellularType;
                            }
                            if (cellularType == dataCommunication.mCellularType && (dataCommunication.mCellId > 0 || dataCommunication.mSectorId > 0 || dataCommunication.mPci > 0)) {
                                mCellId   = dataCommunication.mCellId;
                                mSectorId = dataCommunication.mSectorId;
                                mPci      = dataCommunication.mPci ;
                            }
                        }
                    }
                    else if(i == (count - 1)) {
                        mCellId   = dataCommunication.mCellId;
                        mSectorId = dataCommunication.mSectorId;
                        mPci      = dataCommunication.mPci ;
                    }
                }
            }
            // Averages are rounded with Math.round on floats, which rounds halves upward: RSRP
            // readings -100 and -101 average -100.5 and store -100. A metric with no in-range
            // reading keeps Integer.MAX_VALUE.
            if(countRsrp > 0) {
                mRsrp = Math.round(totalRsrp / countRsrp);
            }
            if(countRsrq > 0) {
                mRsrq = Math.round(totalRsrq / countRsrq);
            }
            if(countSinr > 0) {
                mSinr = Math.round(totalSinr / countSinr);
            }
        }
    }
}
