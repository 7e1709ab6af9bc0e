package com.android.alog;

/**
 * One pressure sensor sample.
 */
class PressureData {
    /** wall-clock time of the sample (ms) */
    long time;
    /** time since the first sample of the run (ms) */
    long elapsedTime;
    /** pressure in hPa */
    float pressure;
}
