/*
 * Runs a looper thread that listens to the device's pressure sensor and forwards each in-range
 * reading to an InternalListener.LocationResultListener. The listener must be set before start(),
 * because run() returns at once without one. Otherwise run() prepares a Looper, registers the
 * sensor listener, reports onHasPressure, and loops until clearInstance() quits it. objLock
 * serialises sensor callbacks with listener changes and teardown, and once the listener is cleared
 * the next sensor event calls clearInstance(). When UtilConstants.LOCATION_GET_SHORT is set,
 * onCollectComplete fires once after PRESSSURE_RECIVE_MIN readings.
 */
package com.android.alog;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.List;

/** {@hide} */
class ThreadLocation extends Thread {
    private static final String TAG = "ThreadLocation";

    /** Number of pressure samples needed before collection counts as complete. */
    private static int PRESSSURE_RECIVE_MIN = 5;

    /**
     * Guards the result listener, sensor manager and looper fields between sensor callbacks, run()
     * and the clear and set methods.
     */
    private Object objLock = new Object();

    private Context mContext;
    private InternalListener.LocationResultListener mLocationResultListener;
    private SensorManager mSensorManager;
    private SensorEventListener mSensorEventListener;
    /** Looper of this thread, quit in clearInstance(). */
    private Looper mLocationLooper;

    /**
     * Counts accepted readings; compared against PRESSSURE_RECIVE_MIN.
     */
    private int mPressureReciveCnt;
    /**
     * Latch that lets onCollectComplete be sent at most once per instance; it also stops debug
     * recording.
     */
    private boolean mOnCollectCompleteSend;
    /**
     * Accumulates debug lines in the form time,pressure; starts empty.
     */
    private String mDebugPressuerData;

    /**
     * @param context context used to obtain the sensor service
     */
    public ThreadLocation(final Context context) {
        mContext = context;

        mOnCollectCompleteSend = false;

        mPressureReciveCnt = 0;
        
        mDebugPressuerData = "";    
    }

    /**
     * Notifies completion once enough pressure samples have been received.
     */
    private void sendCollectComplete() {
        DebugLog.debugLog(TAG, "start - sendCollectComplete()");

        // With LOCATION_GET_SHORT off, completion is never signalled here.
        if (UtilConstants.LOCATION_GET_SHORT) {
            DebugLog.debugLog(TAG, "mOnCollectCompleteSend = " + mOnCollectCompleteSend);
            if (!mOnCollectCompleteSend) {
                // With the minimum at 5, readings one to four do nothing and the fifth sends
                // onCollectComplete.
                if (PRESSSURE_RECIVE_MIN <= mPressureReciveCnt) {
                    DebugLog.debugLog(TAG, "Pressure recieve " + mPressureReciveCnt + " cnt");

                    mOnCollectCompleteSend = true;
                    mLocationResultListener.onCollectComplete();
                }
            }
        }
        DebugLog.debugLog(TAG, "end - sendCollectComplete()");
    }
    
    private void setDebugPressureData(String pressureData) {
        if (mDebugPressuerData != null) {
            // Each entry ends with its own newline, for example 12345,1013.25 followed by a line
            // break.
            mDebugPressuerData += pressureData + "\n";            
        }
    }

    /**
     * Registers a listener on the pressure sensor.
     */
    private void setListener() {
        DebugLog.debugLog(TAG, "start - setListener()");

        // Called from run() while objLock is held.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            final List<Sensor> pressureSensorList = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);

            // Registers only if a pressure sensor exists and no listener is registered yet;
            // otherwise onHasPressure is never called.
            if ((pressureSensorList != null) && (pressureSensorList.size() > 0) && (mSensorEventListener == null)) {
                mSensorEventListener = new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(final Sensor arg0, final int arg1) {
                        // Here clearInstance() takes objLock itself, since this callback does not
                        // lock.
                        if (mLocationResultListener == null) {
                            clearInstance();
                            DebugLog.debugLog(TAG, "mLocationResultListener = null");
                        }

                    }

                    @Override
                    public void onSensorChanged(final SensorEvent arg0) {
                        synchronized (objLock) {
                            if (mLocationResultListener == null) {
                                // clearInstance() re-enters objLock, which Java monitors allow on
                                // the same thread.
                                clearInstance();
                                DebugLog.debugLog(TAG, "mLocationResultListener = null");
                                return;
                            }

                            // [0] - atmospheric pressure in hPa
                            final float values = arg0.values[0];
                            // Readings outside 0 to 9999.9999 are dropped and do not count toward
                            // completion.
                            if ((0 <= values) && (values <= 9999.9999)) {
                              PressureData mPressureData = new PressureData();
                              mPressureData.time = System.currentTimeMillis();
                              mPressureData.pressure = values;

                              mLocationResultListener.onPressure(mPressureData);

                              // Debug recording stops once completion has been sent.
                              if (UtilConstants.mDebugLocationPressureSave == true &&
                                  mOnCollectCompleteSend == false) {
                                setDebugPressureData(System.currentTimeMillis() + "," + mPressureData.pressure);
                              }
                              
                              mPressureReciveCnt++;
                              
                              sendCollectComplete();
                              
                              DebugLog.debugLog(TAG, "" + mPressureReciveCnt +
                                   "" + mPressureData.time +
                                   "" + mPressureData.pressure + "");
                            }
                        }
                    }

                };

                // The boolean result is reported through onHasPressure right below.
                final boolean bEnableSensor = UtilSystem.addSensorManagerListener(mContext, mSensorManager,
                    mSensorEventListener, 200000);

                if (mLocationResultListener != null) {
                    mLocationResultListener.onHasPressure(bEnableSensor);
                }
                
                if (UtilConstants.mDebugLocationPressureSave == true){
                    // Marks where the debug data begins.
                    setDebugPressureData(System.currentTimeMillis() + ",Start");     
                }
            }
        }
        DebugLog.debugLog(TAG, "end - setListener()");
    }

    /**
     * Unregisters the sensor listener and quits the looper.
     */
    public void clearInstance() {
        // Each resource is nulled after release, so repeated calls do nothing. Quitting the looper
        // makes Looper.loop() in run() return, which lets the thread end.
        DebugLog.debugLog(TAG, "start - clearInstance()");
        synchronized (objLock) {
            if (mSensorManager != null) {
                DebugLog.debugLog(TAG, "clearInstance() mSensorManager");
                mSensorManager.unregisterListener(mSensorEventListener);

                mSensorEventListener = null;
                mSensorManager = null;
            }

            if (mLocationLooper != null) {
                DebugLog.debugLog(TAG, "clearInstance() mLocationLooper");
                mLocationLooper.quit();
                mLocationLooper = null;
            }
        }
        DebugLog.debugLog(TAG, "end - clearInstance()");
    }

    /**
     * After this, the next sensor event or accuracy change calls clearInstance().
     */
    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - clearResultListener()");
        synchronized (objLock) {
            if (mLocationResultListener != null) {
                DebugLog.debugLog(TAG, "end - clear mLocationResultListener");
                mLocationResultListener = null;
            }
        }
        DebugLog.debugLog(TAG, "end - clearResultListener()");
    }
    
    public String getDebugPressureData(){
        return mDebugPressuerData;
    }

    @Override
    public void run() {
        DebugLog.debugLog(TAG, "start - run() thread name = " + Thread.currentThread().getName());
        // The listener check, Looper.prepare and sensor registration happen under objLock, so
        // clearInstance cannot interleave with them. Looper.loop() runs outside the lock so that
        // the clear methods can acquire it.
        synchronized (objLock) {
            if (mLocationResultListener == null) {
                DebugLog.debugLog(TAG, "mLocationResultListener = null");
                return;
            }

            Looper.prepare();

            mLocationLooper = Looper.myLooper();

            setListener();

        }
        Looper.loop();
        DebugLog.debugLog(TAG, "end - run()");
    }

    public void setResultListener(final InternalListener.LocationResultListener locationResultListener) {
        DebugLog.debugLog(TAG, "start - setResultListener(LocationResultListener)");
        synchronized (objLock) {
            // The first registration wins; a later call is ignored until clearResultListener()
            // resets the field.
            if (mLocationResultListener == null) {
                mLocationResultListener = locationResultListener;
            }
        }
        DebugLog.debugLog(TAG, "end - setResultListener(LocationResultListener)");
    }

}
