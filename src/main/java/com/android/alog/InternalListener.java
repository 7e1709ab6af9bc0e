/*
 * Groups four callback interfaces, one for each kind of result: download timing and size, pressure
 * readings and the end of collection, the log collection outcome, and the log send outcome.
 */
package com.android.alog;

/**
 * Listeners by which the SDK's threads and managers hand results to each other.
 */
interface InternalListener {

    interface DownloadResultListener {
        public boolean onConnectionEnd(long time);

        public void onConnectionStart(long time);

        public void onDownloadDSize(long size);

        public void onDownloadedEnd(int result, long connectionEndTime, long downloadEndTime, long size);
    }

    interface LocationResultListener {
        public void onHasPressure(boolean hasPressure);

        public void onPressure(PressureData pressureData);

        public void onCollectComplete();
    }

    interface AlogCollectionEndListener {
        public void onAlogRsult(boolean result);
    }

    interface AlogSendEndListener {
        public void onSendResult(boolean result);
    }
}
