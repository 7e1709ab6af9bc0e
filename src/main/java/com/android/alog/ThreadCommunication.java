/*
 * Runs one communication log collection on its own thread and, when it ends, writes at most one
 * record through LogIOManager and reports the outcome to an AlogCollectionEndListener. run()
 * updates counters in shared preferences, may start a ThreadLocation for pressure, then calls
 * startThread(), which records terminal and start-of-session radio data and samples radio state
 * every second. For log type 2000 it also starts a ThreadDownload, guarded by a 5 s connection
 * deadline and a 20 s read deadline. Phone-state callbacks and a broadcast receiver, registered by
 * startListner(), keep the cached network, signal, call and data-activity fields current.
 * Whichever finishing path first wins isSavingLog() tears down timers, listeners and helpers; for
 * type 2000 the download and pressure paths meet under objLock, so the result is sent only after
 * both have finished.
 */
package com.android.alog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This instance is handed to both helper threads as their result listener, so the callbacks below
 * are driven by those helpers and can interleave with the timer tasks. That is why completion is
 * arbitrated through isSavingLog() and objLock rather than assumed to happen once.
 */
class ThreadCommunication extends Thread implements InternalListener.DownloadResultListener,
        InternalListener.LocationResultListener {
    
    private static final String TAG = "ThreadCommunication";
    
    private Context mContext;
    
    /**
     * Always this same instance, set in the constructor and passed to ThreadDownload and
     * ThreadLocation as their result listener.
     */
    private ThreadCommunication mThreadCommunication = null;
    
    private CommunicationReceiver mCommunicationReceiver;
    
    private PhoneStateListener mPhoneStateListener = null;
    
    /**
     * Accumulates every field of the final record; mLocationData comes from the constructor and is
     * replaced in writeLogData by mGPSLocationData when a GPS fix has been supplied.
     */
    private DataCollection mCollectionData = null;
    private ThreadDownload mDownloadThread = null;
    private ThreadLocation mLocationThread = null;
    
    /**
     * Compared against 2000 and 2100: 2000 adds the download test, the download deadlines and
     * pressure collection; 2100 finishes in onCollectComplete as soon as a SignalStrength has been
     * received. The value is also added to the trigger to form the written log type.
     */
    private int mLogType;
    
    /**
     * Cached by run(), the data-connection callback and the Wi-Fi receiver; read by
     * getStartCommunicationData, whereas the periodic samples query the network again.
     */
    private int mNetworkType;
    private int mCellularType;
    private int mDataActivity = TelephonyManager.DATA_ACTIVITY_NONE;
    /**
     * The initial 3 matches none of the TelephonyManager call states (0 idle, 1 ringing, 2
     * off-hook), so until onCallStateChanged fires startThread leaves mPhoneActivity at its
     * initial value.
     */
    private int mCallState = 3;
    /**
     * Codes written by this class: 0 off-hook, 1 ringing, 3 idle.
     */
    private int mPhoneActivity = 3;
    private SignalStrength mSignalStrength = null;
    private InternalListener.AlogCollectionEndListener mAlogCollectionEndListener;
    
    private ScheduledExecutorService mScheduleCommunicationTimer;
    private CommunicationTimerTask mCommunicationTimer;
    private ScheduledExecutorService mScheduleDownloadConnectionTimer;
    private DownloadConnectionTimerTask mDownloadConnectionTimer;
    private ScheduledExecutorService mScheduleDownloadReadTimer;
    private DownloadReadTimerTask mDownloadReadTimer;
    
    /**
     * Set once a mobile connection change maps to a higher value than the previous cellular type;
     * nothing clears it, so every later sample carries true.
     */
    private boolean mHanddown = false;
    
    /**
     * Baseline for the comparison that sets mHanddown; seeded in run() and never set to
     * NETWORK_TYPE_UNKNOWN.
     */
    private int mLastCellularType;
    
    /**
     * Static, so it is shared by every instance and read through isRunningLog(); true from run()
     * until a result is sent or clearInstance runs.
     */
    private static boolean mRunningLog = false;
    
    /**
     * Static flag set by the first finishing path; once set, setGpsLocationData ignores new
     * location data.
     */
    private static boolean mSavingLog = false;
    
    /**
     * Together with mDownloadComplete forms the type 2000 rendezvous; both are read and written
     * under objLock in the completion paths.
     */
    private boolean mPressureCollectComplete = false;
    
    private boolean mDownloadComplete = false;
    
    /**
     * Held by run() for the whole startup, by clearInstance, and by the completion rendezvous, so
     * a teardown cannot interleave with startup; the clear* helpers lock on this instead.
     */
    private Object objLock = new Object();
    
    /**
     * Both limits are passed unchanged to LogIOManager.write.
     */
    private int mMaxLogCnt = 0;
    private int mMaxSendLogCnt = 0;
    
    /**
     * Captured from the location thread in clearLocationThread, before that thread is cleared, and
     * attached to the record; stays null when the debug flag is off or no location thread ran.
     */
    private String mDebugPressuerData;
    
    /**
     * Whether a log collection is currently running.
     * @return true while a log is being collected
     */
    public static boolean isRunningLog() {
        return mRunningLog;
    }
    
    /**
     * Only stores its inputs and creates the empty DataCollection; listeners, timers and helper
     * threads start later through startListner() and start().
     */
    public ThreadCommunication(
            Context context,
            int logType,
            int maxLogCnt,
            int maxSendLogCnt,
            DataLocation gpsLocationData) {
        
        mContext = context;
        
        mThreadCommunication = this;
        
        mCollectionData = new DataCollection();
        
        mLogType = logType;
        
        mCollectionData.mLocationData = gpsLocationData;
        
        mMaxLogCnt = maxLogCnt;
        mMaxSendLogCnt = maxSendLogCnt;
    }
    
    /**
     * Fills the terminal block once per collection; the SDK version has its dots removed, so a
     * version string "1.2.3" is stored as "123". The location setting comes from the location data
     * passed to the constructor.
     */
    private void getTerminalData() {
        DebugLog.debugLog(TAG, "start - getTerminalData()");
        
        int logVersion = UtilConstants.LOG_VERSION;
        String osVersion = Build.VERSION.RELEASE;
        String modelName = Build.MODEL;
        String applicationName = mContext.getPackageName();
        String applicationVersion = UtilSystem.getApplicationVersion(mContext, applicationName);
        String sdkVersion = UtilConstants.SDK_VERSION.replace(".","");
        mCollectionData.setTerminalData(logVersion, osVersion, modelName, 
                applicationName, applicationVersion, sdkVersion,
                mCollectionData.mLocationData.getLogcationSetting());
        
        DebugLog.debugLog(TAG, "end - getTerminalData()");
    }
    
    /**
     * Builds the first sample of the session from the cached network type that run() just filled.
     * Unlike getCommunicationData, it uses the longer setCommunicationData form, which also
     * carries APN, MCC/MNC, tracking area code and data activity.
     */
    private void getStartCommunicationData() {
        DebugLog.debugLog(TAG, "start - getStartCommunicationData()");
        
        //Start
        DataCommunication communicationData = new DataCommunication();
        // Copied into a local so that a signal-strength callback replacing the field mid-method
        // cannot mix two readings in one sample.
        SignalStrength signalStrength = mSignalStrength;
        long currentTime = System.currentTimeMillis();
        
        int networkType = mNetworkType;
        int cellularType = mCellularType;
        
        String apn;
        
        // The APN is looked up only on a mobile connection; any other network type records null.
        if(networkType == ConnectivityManager.TYPE_MOBILE) {
            apn = UtilCommunication.getAccessPointName(mContext);
        } else {
            apn = null;
        }
        String mcc_mnc = UtilSystem.getSubscriberId(mContext);
        int trackingAreaCode = UtilCommunication.getTrackingAreCode(mContext, networkType, cellularType);
        int antennaPict = UtilCommunication.getAntennaPict(mContext, networkType, cellularType);
        
        int dataActivity = mDataActivity;
        int phoneActivity = mPhoneActivity;
        
        communicationData.setCommunicationData(
                currentTime,
                apn,
                mcc_mnc,
                trackingAreaCode,
                antennaPict,
                dataActivity,
                networkType,
                cellularType,
                phoneActivity);
        
        UtilCommunication.getCellData(
                mContext,
                signalStrength,
                networkType,
                cellularType,
                communicationData);
        
        mCollectionData.addCommunicationData(communicationData);
        DebugLog.debugLog(TAG, "end - getStartCommunicationData()");
    }
    
    /**
     * Registers both the phone-state listener and the broadcast receiver; each finishing path and
     * clearInstance unregister them again.
     */
    public void startListner() {
        setListener();
        setBroadcastReceiver();
    }
    
    private void setListener() {
        DebugLog.debugLog(TAG, "start - setListener()");
        
        // Each callback only refreshes cached fields; samples read those fields later, so nothing
        // here touches the record directly.
        mPhoneStateListener = new PhoneStateListener() {
            
            @Override
            public void onDataConnectionStateChanged(int state, int newtorkType) {
                DebugLog.debugLog(TAG, "Listener - " +
                        "mPhoneStateListener:onDataConnectionStateChanged(int, int)");
                // Ignores the callback's own arguments and queries the network info again, so the
                // cached pair always comes from the same source as run() and the Wi-Fi receiver
                // use.
                int[] networkInfo = UtilCommunication.getNetworkInfo(mContext);
                mNetworkType = networkInfo[0];
                mCellularType = networkInfo[1];
                
                if(mNetworkType == ConnectivityManager.TYPE_MOBILE) {
                    
                    // Compares the mapped values of the last known and the new cellular type; for
                    // example, mapped values 1 then 2 set mHanddown, while 2 then 1 leave it
                    // unchanged.
                    if(UtilCommunication.getCellularHanddownMapping(mContext, mLastCellularType) < 
                            UtilCommunication.getCellularHanddownMapping(mContext, mCellularType)) {
                        mHanddown = true;
                    }
                    // An unknown type is not taken as the new baseline, so a brief unknown reading
                    // does not affect the next comparison.
                    if(mCellularType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        mLastCellularType = mCellularType;
                    }
                }
            }
            
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                DebugLog.debugLog(TAG, "Listener - " +
                        "mPhoneStateListener:onSignalStrengthsChanged(SignalStrength)");
                mSignalStrength = signalStrength;
            }
            
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                DebugLog.debugLog(TAG, "Listener - " +
                        "mPhoneStateListener:onCallStateChanged(int, String)");
                // Only while logging and only until off-hook is seen: ringing gives 1 and can
                // later become 0, but once 0 is recorded later states do not change it, and idle
                // never resets it to 3.
                if(mCollectionData.getLogging() && 
                        mPhoneActivity != 0) {
                    if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        mPhoneActivity = 0;
                    } else if(state == TelephonyManager.CALL_STATE_RINGING) {
                        mPhoneActivity = 1;
                    }
                }
                // Always stored, even when not logging, so that startThread sees the latest call
                // state when it seeds mPhoneActivity.
                mCallState = state;
            }
            
            @Override
            public void onDataActivity(int direction) {
                DebugLog.debugLog(TAG, "Listener - " +
                        "mPhoneStateListener:onDataActivity(int)");
                mDataActivity = direction;
            }
        };
        // Subscribes to signal strength, data activity, call state and data connection changes;
        // clearPhoneStateListener later re-registers the same listener with LISTEN_NONE.
        UtilSystem.registerPhoneStateListener(mContext, mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        DebugLog.debugLog(TAG, "end - setListener()");
    }
    
    private void setBroadcastReceiver() {
        DebugLog.debugLog(TAG, "start - setBroadcastReceiver()");
        IntentFilter filter = new IntentFilter();
        
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        
        mCommunicationReceiver = new CommunicationReceiver();
        // The receiver reference is kept so that clearBroadcastReceiver can unregister it once and
        // then null it.
        mContext.registerReceiver(mCommunicationReceiver, filter);
        
        DebugLog.debugLog(TAG, "end - setBroadcastReceiver()");
    }
    
    
    /**
     * Runs from run() while objLock is held. It seeds mPhoneActivity from the last call state,
     * turns logging on before taking the first sample so that the timer task and call-state
     * callback start recording, then schedules the timers.
     */
    public void startThread() {
        DebugLog.debugLog(TAG, "start - start()");
        if(mCallState == TelephonyManager.CALL_STATE_IDLE) {
            mPhoneActivity = 3;
        } else if(mCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
            mPhoneActivity = 0;
        } else if(mCallState == TelephonyManager.CALL_STATE_RINGING) {
            mPhoneActivity = 1;
        }
        
        // This flag gates both CommunicationTimerTask and the call-state update; isSavingLog and
        // clearInstance turn it off to stop further samples.
        mCollectionData.setLogging(true);
        
        getTerminalData();
        getStartCommunicationData();
        
        mCommunicationTimer = new CommunicationTimerTask();
        mScheduleCommunicationTimer = Executors.newSingleThreadScheduledExecutor();
        // Fixed-rate task every 1000 ms starting immediately; each tick appends one sample while
        // logging is on.
        mScheduleCommunicationTimer.scheduleAtFixedRate(
                mCommunicationTimer, 0, 1000, TimeUnit.MILLISECONDS);
        
        if(mLogType == 2000) {
            DebugLog.debugLog(TAG, "SDK Normal Mode Start!");
            mDownloadConnectionTimer = new DownloadConnectionTimerTask();
            mScheduleDownloadConnectionTimer = Executors.newSingleThreadScheduledExecutor();
            // One-shot 5 s connection deadline; onConnectionEnd clears it once connected,
            // otherwise DownloadConnectionTimerTask ends the session with result 1.
            mScheduleDownloadConnectionTimer.schedule(
                    mDownloadConnectionTimer,
                    5000L, TimeUnit.MILLISECONDS);
            
            mDownloadReadTimer = new DownloadReadTimerTask();
            mScheduleDownloadReadTimer = Executors.newSingleThreadScheduledExecutor();
            // One-shot 20 s deadline measured from start, not from connection; if no other path
            // has finished, DownloadReadTimerTask ends the session with result 2.
            mScheduleDownloadReadTimer.schedule(
                    mDownloadReadTimer,
                    20000L, TimeUnit.MILLISECONDS);
            
            mDownloadThread = new ThreadDownload();
            mDownloadThread.setResultListener(mThreadCommunication);
            mDownloadThread.execute();
        } else {
            DebugLog.debugLog(TAG, "SDK Radio Mode Start!");
        }
        DebugLog.debugLog(TAG, "end - start()");
    }
    
    /**
     * Entry point of this thread: counters and initial network state are recorded under objLock,
     * then startThread() sets up sampling, so clearInstance waits until startup is complete.
     */
    @Override
    public void run() {
        DebugLog.debugLog(TAG, "start - CommunicationThread:run() " +
                "thread name = " + Thread.currentThread().getName());
        synchronized(objLock) {
            // Looper.prepare throws if this thread already has a Looper; run() is reached once per
            // start() of this thread.
            Looper.prepare();
            mRunningLog = true;
            mSavingLog = false;
            
            // Takes the initial network state and seeds mLastCellularType, so the first
            // data-connection callback compares against the state at start.
            int[] networkInfo = UtilCommunication.getNetworkInfo(mContext);
            mNetworkType = networkInfo[0];
            mCellularType = networkInfo[1];
            mLastCellularType = mCellularType;
            long collectTime = System.currentTimeMillis();
            if(mLogType == 2000) {
                // Without a pressure sensor no location thread is started and pressure counts as
                // done, so onDownloadedEnd alone sends the result.
                if(UtilSystem.isPressureSensorSupport(mContext)) {
                    mPressureCollectComplete = false;
                    mCollectionData.setLocationLogging(true);
                    mLocationThread = new ThreadLocation(mContext);
                    mLocationThread.setResultListener(mThreadCommunication);
                    mLocationThread.start();
                } else {
                    mPressureCollectComplete = true;
                }
                // Counter and time are stored per log type; for example, a stored count of 4
                // becomes 5 here and the start time is saved next to it.
                int logCount = UtilSharedPreferences.getCollectionLogCount(mContext);
                logCount++;
                UtilSharedPreferences.setCollectionLogCount(mContext, logCount);
                UtilSharedPreferences.setCollectionLogTime(mContext, collectTime);
            } else {
                int logCount = UtilSharedPreferences.getCollectionRadioLogCount(mContext);
                logCount++;
                UtilSharedPreferences.setCollectionRadioLogCount(mContext, logCount);
                UtilSharedPreferences.setCollectionRadioLogTime(mContext, collectTime);
            }
            
            // A GPS start records the GPS log time; any other mode increments the non-GPS counter,
            // which writeLogData decrements again if a GPS fix arrives through setGpsLocationData.
            if(mCollectionData.mLocationData.getLocationMode().equals("GPS")) {
                UtilSharedPreferences.setCollectionGPSLogTime(mContext, collectTime);
            } else {
                int gpsCount = UtilSharedPreferences.getCollectionNonGPSCount(mContext);
                gpsCount++;
                UtilSharedPreferences.setCollectionNonGPSCount(mContext, gpsCount);
            }
            
            startThread();
        }
        DebugLog.debugLog(TAG, "end - CommunicationThread:run()");
    }
    
    /**
     * Keeps the first listener only; a later call is ignored until clearResultListener has run.
     */
    public void setResultListener(InternalListener.AlogCollectionEndListener resultListener) {
        DebugLog.debugLog(TAG, "start - setResultListener(AlogCollectionEndListener)");
        if(mAlogCollectionEndListener == null) {
            mAlogCollectionEndListener = resultListener;
        }
        DebugLog.debugLog(TAG, "end - setResultListener(AlogCollectionEndListener)");
    }
    
    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - clearResultListener()");
        
        if(mAlogCollectionEndListener != null) {
            mAlogCollectionEndListener = null;
        }
        DebugLog.debugLog(TAG, "end - clearResultListener()");
    }
    
    /**
     * These clear* methods lock on this, not on objLock, and their null checks make repeated
     * teardown from several finishing paths a no-op after the first call.
     */
    private synchronized void clearPhoneStateListener() {
        if(mPhoneStateListener != null) {
            UtilSystem.registerPhoneStateListener(mContext, mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
            DebugLog.debugLog(TAG, "clearInstance - mPhoneStateListener");
        }
    }
    
    private synchronized void clearBroadcastReceiver() {
        if(mCommunicationReceiver != null) {
            mContext.unregisterReceiver(mCommunicationReceiver);
            mCommunicationReceiver = null;
            DebugLog.debugLog(TAG, "clearInstance - mCommunicationReceiver");
        }
    }
    
    private synchronized void clearCommunicationTimer() {
        if(mScheduleCommunicationTimer != null) {
            // shutdownNow cancels the pending or periodic task; the field is nulled so later clear
            // calls skip it.
            mScheduleCommunicationTimer.shutdownNow();
            mScheduleCommunicationTimer = null;
            DebugLog.debugLog(TAG, "clearCommunicationTimer - mScheduleCommunicationTimer");
        }
        
        if(mCommunicationTimer != null) {
            mCommunicationTimer = null;
            DebugLog.debugLog(TAG, "clearCommunicationTimer - mCommunicationTimer");
        }
    }
    
    private synchronized void clearDownloadConnectionTimer() {
        if(mScheduleDownloadConnectionTimer != null) {
            mScheduleDownloadConnectionTimer.shutdownNow();
            mScheduleDownloadConnectionTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadConnectionTimer - mScheduleDownloadConnectionTimer");
        }
        
        if(mDownloadConnectionTimer != null) {
            mDownloadConnectionTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadConnectionTimer - mDownloadConnectionTimer");
        }
    }
    
    private synchronized void clearDownloadReadTimer() {
        if(mScheduleDownloadReadTimer != null) {
            mScheduleDownloadReadTimer.shutdownNow();
            mScheduleDownloadReadTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadReadTimer - mScheduleDownloadReadTimer");
        }
        
        if(mDownloadReadTimer != null) {
            mDownloadReadTimer = null;
            DebugLog.debugLog(TAG, "clearDownloadReadTimer - mDownloadReadTimer");
        }
    }
    
    private synchronized void clearDownloadThread() {
        if(mDownloadThread != null) {
            // Detaches this object as listener before cancelling the download.
            mDownloadThread.clearResultListener();
            mDownloadThread.cancel();
            mDownloadThread = null;
            DebugLog.debugLog(TAG, "clearInstance - mDownloadThread");
        }
    }
    
    private synchronized void clearLocationThread() {
        if(mLocationThread != null) {
            // The debug pressure data is read before clearInstance on the location thread, since
            // it is no longer taken afterwards.
            if(UtilConstants.mDebugLocationPressureSave) {
                mDebugPressuerData = mLocationThread.getDebugPressureData();
            }
            mLocationThread.clearInstance();
            mLocationThread.clearResultListener();
            try {
                // Waits at most 1 ms, so the location thread may still be running when the
                // reference is dropped.
                mLocationThread.join(1);
            } catch (InterruptedException e) {
                DebugLog.errorLog(TAG, "InterruptedException1", e);
            }
            mLocationThread = null;
            DebugLog.debugLog(TAG, "clearInstance - mLocationThread");
        }
    }
    
    /**
     * External stop. Logging flags go off first so timer ticks and the call-state callback stop
     * adding data, then listeners, timers and helper threads are released and both static flags
     * are reset. It sends no result itself; the shutdown receiver calls sendAlogResult afterwards.
     */
    public void clearInstance() {
        DebugLog.debugLog(TAG, "start - clearInstance()");
        synchronized(objLock) {
            mCollectionData.setLogging(false);
            mCollectionData.setLocationLogging(false);
            
            clearPhoneStateListener();
            clearBroadcastReceiver();
            
            clearDownloadConnectionTimer();
            clearDownloadReadTimer();
            clearCommunicationTimer();
            
            clearLocationThread();
            clearDownloadThread();
            
            mRunningLog = false;
            mSavingLog = false;
        }
        DebugLog.debugLog(TAG, "end - clearInstance()");
    }
    
    /**
     * Arbitrates between the finishing paths: the first caller stops logging, sets mSavingLog and
     * gets true; every later caller gets false and does nothing. For example, if the download ends
     * at 12 s, the 20 s read timer later gets false.
     */
    private synchronized boolean isSavingLog() {
        boolean isMySaving = false;
        if(!mSavingLog) {
            mCollectionData.setLogging(false);
            mSavingLog = true;
            isMySaving = true;
        }
        return isMySaving;
    }
    
    /**
     * The record is written only when a listener is set and result is true; a false result reports
     * false without writing. mRunningLog is cleared in every case, even with no listener, in which
     * case nothing is written.
     */
    private void sendAlogResult(boolean result) {
        DebugLog.debugLog(TAG, "start - sendAlogResult(boolean)");
        
        if(mAlogCollectionEndListener != null) {
            boolean writeResult = false;
            if(result) {
                writeResult = writeLogData();
            }
            
            DebugLog.debugLog(TAG, "call onAlogRsult - sendAlogResult(boolean)");
            mAlogCollectionEndListener.onAlogRsult(writeResult);
        }
        
        
        mRunningLog = false;
        DebugLog.debugLog(TAG, "end - sendAlogResult(boolean)");
    }
    
    /**
     * Returns true only when LogIOManager.write reports success; every early exit and every failed
     * system check returns false.
     */
    private boolean writeLogData() {
        DebugLog.debugLog(TAG, "start - writeLogData()");
        
        boolean writeResult = false;
        
        // For type 2000, an error code of -1 or a collection reporting no data ends the write
        // before anything else is checked.
        if((mLogType == 2000) && 
                ((mCollectionData.mDownloadData.getErrorCode() == -1) ||
                        !mCollectionData.isCollectData())) {
            DebugLog.debugLog(TAG, "end1 - writeLogData()");
            return writeResult;
        }
        
        // When a GPS fix arrived during collection it replaces the start-time location, and the
        // bookkeeping from run() is adjusted to match.
        if(mCollectionData.mGPSLocationData != null) {
            DebugLog.debugLog(TAG, "update LocationData - writeLogData()");
            if(!mCollectionData.mLocationData.getLocationMode().equals("GPS")) {
                // Reverses the increment made in run(); for example, 5 becomes 4 again.
                int gpsRetryCount = UtilSharedPreferences.getCollectionNonGPSCount(mContext);
                gpsRetryCount--;
                UtilSharedPreferences.setCollectionNonGPSCount(mContext, gpsRetryCount);
            }
            
            long logTime; 
            if(mLogType == 2000) {
                logTime = UtilSharedPreferences.getCollectionLogTime(mContext);
            } else {
                logTime = UtilSharedPreferences.getCollectionRadioLogTime(mContext);
            }
            // The GPS log time is set to this collection's start time, read back from the
            // preference stored in run().
            UtilSharedPreferences.setCollectionGPSLogTime(mContext, logTime);
            mCollectionData.mLocationData = mCollectionData.mGPSLocationData;
        }
        
        // Airplane mode, mock location, background data restriction or app standby each skip the
        // write and return false.
        if(UtilSystem.checkAirPlaneModeOn(mContext)) {
            DebugLog.debugLog(TAG, "end3 - writeLogData()");
            writeResult = false;
        } else if(UtilSystem.getMockLocationSetting(mContext)) {
            DebugLog.debugLog(TAG, "end4 - writeLogData()");
            writeResult = false;
        } else if (UtilSystem.isRestrictBackgroundStatus(mContext)) {
            DebugLog.debugLog(TAG, "end - DataSaver ON - writeLogData()");
            writeResult = false;
        } else if(UtilSystem.isAppStandby(mContext)) {
            DebugLog.debugLog(TAG, "end - isAppStandby true - writeLogData()");
            writeResult = false;
        } else {
            // The trigger comes from the location data and is adjusted below before being combined
            // with mLogType.
            int trigger = mCollectionData.mLocationData.getType();
            if(!mCollectionData.mLocationData.getLocationMode().equals("GPS")) {
                // In non-GPS mode the write is skipped only when the model check is true and the
                // screen is off.
                if(UtilSystem.isIntentDisableModel() && !UtilSystem.isInteractive(mContext)) {
                    DebugLog.debugLog(TAG, "screen off!");
                    DebugLog.debugLog(TAG, "end5 - writeLogData()");
                    return writeResult;
                }
            } else if(!UtilSystem.isInteractive(mContext) 
                    && ((mLogType == 2000) && 
                            (mCollectionData.mDownloadData.getResult() != 0))) {
                DebugLog.debugLog(TAG, "ConnectionNomarl & GPS & ConnectError");
                DebugLog.debugLog(TAG, "end6 - writeLogData()");
                return writeResult;
            } else if(trigger == 1) {
                // Periodic GPS logs are split by screen state
                if(UtilSystem.isInteractive(mContext)) {
                    trigger = 15;
                } else {
                    trigger = 10;
                }
            }
            
            // Worked values: trigger 1 with the screen on becomes 15, giving 15 + 2000 = 2015;
            // with the screen off, 2010. Any other trigger is added unchanged.
            mCollectionData.setLogType(trigger + mLogType);
            
            // Copies every collected field into the input object that LogIOManager writes.
            DataAlogInput dataAlogInput = new DataAlogInput();
            dataAlogInput.setLogFormatVersion(mCollectionData.mTerminalData.getLogVersion());
            dataAlogInput.setTerminalOSName(mCollectionData.mTerminalData.getOsName());
            dataAlogInput.setTerminalOSVersion(mCollectionData.mTerminalData.getOsVersion());
            dataAlogInput.setTerminalModelName(mCollectionData.mTerminalData.getModelName());
            dataAlogInput.setTerminalAPN(mCollectionData.mCommunicationList.getApn());
            dataAlogInput.setTerminalAppName(mCollectionData.mTerminalData.getApplicationName());
            dataAlogInput.setTerminalAppVersion(mCollectionData.mTerminalData.getApplicationVersion());
            dataAlogInput.setTerminalSDKVersion(mCollectionData.mTerminalData.getSdkVersion());
            dataAlogInput.setTerminalMCCMNC(mCollectionData.mCommunicationList.getNetworkOperator());
            dataAlogInput.setAreaRSRP(mCollectionData.mCommunicationList.getRsrp());
            dataAlogInput.setAreaRSRQ(mCollectionData.mCommunicationList.getRsrq());
            dataAlogInput.setAreaSINR(mCollectionData.mCommunicationList.getSinr());
            dataAlogInput.setAreaeNBID(mCollectionData.mCommunicationList.getCellId());
            dataAlogInput.setAreaSectorID(mCollectionData.mCommunicationList.getSectorId());
            dataAlogInput.setAreaPCI(mCollectionData.mCommunicationList.getPci());
            dataAlogInput.setAreaTAC(mCollectionData.mCommunicationList.getTac());
            dataAlogInput.setAreaAntennaPict(mCollectionData.mCommunicationList.getAntennaPict());
            dataAlogInput.setAreaRadioLink(mCollectionData.mCommunicationList.getDataActivity());
            dataAlogInput.setFreq(mCollectionData.mCommunicationList.getFreq());
            dataAlogInput.setSystemStart(mCollectionData.mCommunicationList.getStartNetworkType());
            dataAlogInput.setSystemEnd(mCollectionData.mCommunicationList.getEndNetworkType());
            dataAlogInput.setSystemStartCellular(mCollectionData.mCommunicationList.getStartCellularType());
            dataAlogInput.setSystemEndCellular(mCollectionData.mCommunicationList.getEndCellularType());
            dataAlogInput.setPositionLatitude(mCollectionData.mLocationData.getLatitude());
            dataAlogInput.setPositionLongitude(mCollectionData.mLocationData.getLongitude());
            dataAlogInput.setPositionSpeed(mCollectionData.mLocationData.getSpeed());
            dataAlogInput.setPositionAltitude(mCollectionData.mLocationData.getAltitude());
            dataAlogInput.setPositionDirection(mCollectionData.mLocationData.getBearing());
            dataAlogInput.setPositionPressure(mCollectionData.mPressureData.getPressure());
            dataAlogInput.setPositionHorizontalAccuracy(mCollectionData.mLocationData.getAccuracy());
            dataAlogInput.setPositionMeasureMode(mCollectionData.mLocationData.getLocationMode());
            dataAlogInput.setPositionGPSSetting(mCollectionData.mLocationData.getLogcationSetting());
            dataAlogInput.setPositionGPSRecieveCount(mCollectionData.mLocationData.getGpsSatellitesCount());
            dataAlogInput.setPositionGPSRecieveStrength(mCollectionData.mLocationData.getSatellitesList());
            dataAlogInput.setPositionGPSTime(mCollectionData.mLocationData.getGpsTime());
            dataAlogInput.setCommunicationResult(mCollectionData.mDownloadData.getResult());
            dataAlogInput.setCommunicationConnectTime(mCollectionData.mDownloadData.getConnectionTime());
            dataAlogInput.setCommunicationTime(mCollectionData.mDownloadData.getDownloadTime());
            dataAlogInput.setCommunicationDLSize(mCollectionData.mDownloadData.getDownloadSize());
            dataAlogInput.setCommunicationErrorCode(mCollectionData.mDownloadData.getErrorCode());
            dataAlogInput.setEtcStartTime(mCollectionData.mCommunicationList.getStartDatetime());
            dataAlogInput.setEtcPhoneState(mCollectionData.mCommunicationList.getPhoneActivity());
            dataAlogInput.setPressureTrend(mCollectionData.mPressureData.getPressureTrend());
            dataAlogInput.setLogType(mCollectionData.getLotType());
            
            //header
            DebugLog.debugLog(TAG, 
                    "header,\u30ed\u30b0\u30d0\u30fc\u30b8\u30e7\u30f3,OS,OS\u30d0\u30fc\u30b8\u30e7\u30f3,\u6a5f\u7a2e\u540d,APN,\u30a2\u30d7\u30ea\u540d,\u30a2\u30d7\u30ea\u30d0\u30fc\u30b8\u30e7\u30f3,SDK\u30d0\u30fc\u30b8\u30e7\u30f3,MCC/MNC,RSRP,RSRQ,SINR,eNB ID,Sector ID,PCI,TAC,\u30a2\u30f3\u30c6\u30ca\u30d4\u30af\u30c8,\u7121\u7dda\u30ea\u30f3\u30af\u78ba\u7acb\u60c5\u5831,Wi-Fi SSID,Wi-Fi BSSID,\u958b\u59cb\u30b7\u30b9\u30c6\u30e0,\u7d42\u4e86\u30b7\u30b9\u30c6\u30e0,\u958b\u59cb\u30bb\u30eb\u30e9\u30fc\u60c5\u5831,\u7d42\u4e86\u30bb\u30eb\u30e9\u30fc\u60c5\u5831,\u7def\u5ea6,\u7d4c\u5ea6,\u901f\u5ea6,\u9ad8\u5ea6,\u65b9\u4f4d,\u6c17\u5727,\u6c34\u5e73\u7cbe\u5ea6,\u5782\u76f4\u7cbe\u5ea6,\u6e2c\u4f4d\u30e2\u30fc\u30c9,\u30e6\u30fc\u30b6\u30fcGPS\u8a2d\u5b9a,GPS\u53d7\u4fe1\u6570,GPS\u53d7\u4fe1\u5f37\u5ea6,GPS Time,\u7d50\u679c,\u63a5\u7d9a\u6642\u9593,\u901a\u4fe1\u6642\u9593,DL\u30b5\u30a4\u30ba,\u30a8\u30e9\u30fc\u30b3\u30fc\u30c9,\u958b\u59cb\u6642\u523b,\u901a\u8a71\u72b6\u614b");
            
            // Debug trace of the record built from mCollectionData; the bare "," entries emit
            // empty columns so the later fields keep their positions.
            DebugLog.debugLog(TAG,"body," +
                    mCollectionData.mTerminalData.getLogVersion() + "," + 
                    mCollectionData.mTerminalData.getOsName() + "," +
                    mCollectionData.mTerminalData.getOsVersion() + "," +
                    mCollectionData.mTerminalData.getModelName() + "," +
                    mCollectionData.mCommunicationList.getApn() + "," +
                    mCollectionData.mTerminalData.getApplicationName() + "," +
                    mCollectionData.mTerminalData.getApplicationVersion() + "," +
                    mCollectionData.mTerminalData.getSdkVersion() + "," +
                    mCollectionData.mCommunicationList.getNetworkOperator() + "," +
                    mCollectionData.mCommunicationList.getRsrp() + "," +
                    mCollectionData.mCommunicationList.getRsrq() + "," +
                    mCollectionData.mCommunicationList.getSinr() + "," +
                    mCollectionData.mCommunicationList.getCellId() + "," +
                    mCollectionData.mCommunicationList.getSectorId() + "," +
                    mCollectionData.mCommunicationList.getPci() + "," +
                    mCollectionData.mCommunicationList.getTac() + "," +
                    mCollectionData.mCommunicationList.getAntennaPict() + "," +
                    mCollectionData.mCommunicationList.getDataActivity() + "," +
                    "," +
                    mCollectionData.mCommunicationList.getFreq() + "," +
                    mCollectionData.mCommunicationList.getStartNetworkType() + "," +
                    mCollectionData.mCommunicationList.getEndNetworkType() + "," +
                    mCollectionData.mCommunicationList.getStartCellularType() + "," +
                    mCollectionData.mCommunicationList.getEndCellularType() + "," +
                    mCollectionData.mLocationData.getLatitude() + "," +
                    mCollectionData.mLocationData.getLongitude() + "," +
                    mCollectionData.mLocationData.getSpeed() + "," +
                    mCollectionData.mLocationData.getAltitude() + "," +
                    mCollectionData.mLocationData.getBearing() + "," +
                    mCollectionData.mPressureData.getPressure() + "," +
                    mCollectionData.mLocationData.getAccuracy() + "," +
                    "," +
                    mCollectionData.mLocationData.getLocationMode() + "," +
                    mCollectionData.mTerminalData.getEnableGps() + "," +
                    mCollectionData.mLocationData.getGpsSatellitesCount() + "," +
                    "," +
                    mCollectionData.mLocationData.getGpsTime() + "," +
                    mCollectionData.mDownloadData.getResult() + "," +
                    mCollectionData.mDownloadData.getConnectionTime() + "," +
                    mCollectionData.mDownloadData.getDownloadTime() + "," +
                    mCollectionData.mDownloadData.getDownloadSize() + "," +
                    mCollectionData.mDownloadData.getErrorCode() + "," +
                    mCollectionData.mCommunicationList.getStartDatetime() + "," +
                    mCollectionData.mCommunicationList.getPhoneActivity() + "," +
                    mCollectionData.mPressureData.getPressureTrend() + "," +
                    mCollectionData.getLotType());
            
            // Second trace built from dataAlogInput, in the same column order, so the two lines
            // can be compared field by field.
            DebugLog.debugLog(TAG,
                    "body," +
                    dataAlogInput.getLogFormatVersion() + "," +
                    dataAlogInput.getTerminalOSName() + "," +
                    dataAlogInput.getTerminalOSVersion() + "," + 
                    dataAlogInput.getTerminalModelName() + "," + 
                    dataAlogInput.getTerminalAPN() + "," + 
                    dataAlogInput.getTerminalAppName() + "," + 
                    dataAlogInput.getTerminalAppVersion() + "," + 
                    dataAlogInput.getTerminalSDKVersion() + "," + 
                    dataAlogInput.getTerminalMCCMNC() + "," + 
                    dataAlogInput.getAreaRSRP() + "," + 
                    dataAlogInput.getAreaRSRQ() + "," + 
                    dataAlogInput.getAreaSINR() + "," + 
                    dataAlogInput.getAreaeNBID() + "," +
                    dataAlogInput.getAreaSectorID() + "," +
                    dataAlogInput.getAreaPCI() + "," +
                    dataAlogInput.getAreaTAC() + "," +
                    dataAlogInput.getAreaAntennaPict() + "," + 
                    dataAlogInput.getAreaRadioLink() + "," +
                    "," +
                    dataAlogInput.getFreq() + "," +
                    dataAlogInput.getSystemStart() + "," +
                    dataAlogInput.getSystemEnd() + "," +
                    dataAlogInput.getSystemStartCellular() + "," +
                    dataAlogInput.getSystemEndCellular() + "," +
                    dataAlogInput.getPositionLatitude() + "," +
                    dataAlogInput.getPositionLongitude() + "," +
                    dataAlogInput.getPositionSpeed() + "," +
                    dataAlogInput.getPositionAltitude() + "," +
                    dataAlogInput.getPositionDirection() + "," +
                    dataAlogInput.getPositionPressure() + "," +
                    dataAlogInput.getPositionHorizontalAccuracy() + "," +
                    "," +
                    dataAlogInput.getPositionMeasureMode() + "," +
                    dataAlogInput.getPositionGPSSetting() + "," +
                    dataAlogInput.getPositionGPSRecieveCount() + "," +
                    "," +
                    dataAlogInput.getPositionGPSTime() + "," +
                    dataAlogInput.getCommunicationResult() + "," +
                    dataAlogInput.getCommunicationConnectTime() + "," +
                    dataAlogInput.getCommunicationTime() + "," +
                    dataAlogInput.getCommunicationDLSize() + "," +
                    dataAlogInput.getCommunicationErrorCode() + "," + 
                    dataAlogInput.getEtcStartTime()+ "," +
                    dataAlogInput.getEtcPhoneState() + "," +
                    dataAlogInput.getPressureTrend() + "," +
                    dataAlogInput.getLogType());
            
            // May be null when the debug pressure flag is off or no location thread ran.
            dataAlogInput.setDebugPressuerData(mDebugPressuerData);

            // The per-log and per-send limits from the constructor go through unchanged.
            writeResult = LogIOManager.getLogIOManager().write(mContext, dataAlogInput, mMaxLogCnt, mMaxSendLogCnt);
            DebugLog.debugLog(TAG, "end - writeLogData()");
        }
        
        return writeResult;
    }
    /****************************************************************************************************
     * Thread Listener
     ****************************************************************************************************/
    //Download Listener
    @Override
    public boolean onConnectionEnd(long startTime) {
        // Clearing the connection timer here means the 5 s deadline cannot end the session once a
        // connection exists; the return value comes from DataCollection and goes back to the
        // download thread.
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onConnectionEnd(long)");
        clearDownloadConnectionTimer();
        return mCollectionData.setConnectionEnd(startTime);
    }
    
    @Override
    public void onConnectionStart(long startTime) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onConnectionStart(long)");
        mCollectionData.setConnectionStart(startTime);
    }
    
    @Override
    public void onDownloadDSize(long downloadSize) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onDownloadDSize(long)");
        mCollectionData.setDownloadDSize(downloadSize);
    }
    
    @Override
    public void onDownloadedEnd(
            int result, 
            long connectionTime, 
            long communicationTime, 
            long downloadSize) {
        DebugLog.debugLog(TAG, "ResultListener - mDownloadThread:onDownloadedEnd(int, long, long, long)");
        // Proceeds only if this path wins isSavingLog(); it then stops the deadlines and sampling,
        // unregisters callbacks, and records a final sample and the download result.
        if(isSavingLog()) {
            clearDownloadConnectionTimer();
            clearDownloadReadTimer();
            clearCommunicationTimer();
            clearDownloadThread();
            
            clearPhoneStateListener();
            clearBroadcastReceiver();
            
            DataCommunication commnucationData = getCommunicationData();
            mCollectionData.addEndCommunicationData(commnucationData);
            mCollectionData.setDownloadEnd(
                    mContext, result, connectionTime, communicationTime, downloadSize);
            
            // Type 2000 rendezvous: the result is sent here only if pressure collection already
            // finished; otherwise onCollectComplete sends it after seeing mDownloadComplete.
            synchronized (objLock) {
                mDownloadComplete = true;
                if(mPressureCollectComplete) {
                    mCollectionData.setLocationLogging(false);
                    // The location thread is released and pressure values are computed before the
                    // result is sent, so the record includes them.
                    clearLocationThread();
                    getPressureData();
                    sendAlogResult(true);
                }
            }
        }
    }
    
    //Location Listener
    @Override
    public void onHasPressure(boolean isAvailableSensor) {
        DebugLog.debugLog(TAG, "ResultListener - onHasPressure(float)");
        // When no sensor is available the pressure data is marked as having none, so the record
        // still has a defined pressure block.
        mCollectionData.setHasPressure(isAvailableSensor);
        if(!isAvailableSensor) {
            mCollectionData.mPressureData.setNonePressureSensor();
        }
    }
    
    @Override
    public void onPressure(PressureData pressureData) {
        DebugLog.debugLog(TAG, "ResultListener - mLocationThread:onPressure(float)");
        mCollectionData.setPressure(pressureData);
    }

    @Override
    public void onCollectComplete() {
        // Runs on the type 2100 path from the timer task once a SignalStrength has been received,
        // and on the type 2000 path from the location thread.
        DebugLog.debugLog(TAG, "ResultListener - mLocationThread:onCollectComplete()");
        // Type 2100 ends on the first timer tick after a signal strength arrives: sampling stops,
        // a final sample is recorded, and the download fields are set to zero before the result is
        // sent.
        if(mSignalStrength != null && mLogType == 2100) {
            mSavingLog = true;
            clearCommunicationTimer();
            getPressureData();
            
            clearPhoneStateListener();
            clearBroadcastReceiver();
            
            DataCommunication commnucationData = getCommunicationData();
            mCollectionData.addEndCommunicationData(commnucationData);
            mCollectionData.setDownloadEnd(mContext, 0, 0L, 0L, 0L);
            mCollectionData.setResult(mContext);
            sendAlogResult(true);
        } else if(mLogType == 2000) {
            // Marks pressure collection as done. If the download path has already recorded its
            // result, this thread sends the result; otherwise onDownloadedEnd will send it.
            synchronized (objLock) {
                mPressureCollectComplete = true;
                if(mDownloadComplete) {
                    mCollectionData.setLocationLogging(false);
                    getPressureData();
                    sendAlogResult(true);
                }
            }
        }
    }
    
    /****************************************************************************************************
     * inner Class
     ****************************************************************************************************/
    private class CommunicationTimerTask implements Runnable {

        @Override
        public void run() {
            DebugLog.debugLog(TAG, "start - CommunicationTimerTask:run() " +
                    "thread name = " + Thread.currentThread().getName());
            // Samples only while logging; once isSavingLog or clearInstance turns logging off,
            // further ticks add nothing.
            if(mCollectionData.getLogging()) {
                DataCommunication commnucationData = getCommunicationData();
                mCollectionData.addCommunicationData(commnucationData);
                
                if((mSignalStrength != null) && (mLogType == 2100)) {
                    // For type 2100 this tick ends the collection, so at most about one second
                    // passes after the first signal strength.
                    onCollectComplete();
                }
            }
            DebugLog.debugLog(TAG, "end - CommunicationTimerTask:run()");
        }
    }
    
    private class DownloadConnectionTimerTask implements Runnable {

        @Override
        public void run() {
            DebugLog.debugLog(TAG, "start - DownloadConnectionTimerTask:run() " +
                    "thread name = " + Thread.currentThread().getName());
            
            // Fires at 5 s unless onConnectionEnd cleared it first; if it wins, the session ends
            // with result 1 and the current time as connection time.
            if(isSavingLog()) {
                mDownloadThread.cancel();
                clearDownloadReadTimer();
                clearCommunicationTimer();
                clearDownloadThread();
                clearLocationThread();
                
                clearPhoneStateListener();
                clearBroadcastReceiver();
                
                long currentTime = System.currentTimeMillis();
                DataCommunication commnucationData = getCommunicationData();
                mCollectionData.addEndCommunicationData(commnucationData);
                mCollectionData.setDownloadEnd(
                        mContext, 
                        1,
                        currentTime, 0L, 0L);
                
                mCollectionData.setLocationLogging(false);
                sendAlogResult(true);
            }
            
            DebugLog.debugLog(TAG, "end - DownloadConnectionTimerTask:run()");
        }
        
    }
    
    private class DownloadReadTimerTask implements Runnable {

        @Override
        public void run() {
            DebugLog.debugLog(TAG, "start - DownloadReadTimerTask:run() " +
                    "thread name = " + Thread.currentThread().getName());
            
            // Fires at 20 s if no other path has finished; it records result 2 with the current
            // time as communication time. The connection timer is not cleared here because its 5 s
            // deadline comes first and has either been cleared or already run.
            if(isSavingLog()) {
                mDownloadThread.cancel();
                clearCommunicationTimer();
                clearDownloadThread();
                clearLocationThread();
                
                clearPhoneStateListener();
                clearBroadcastReceiver();
                
                long currentTime = System.currentTimeMillis();
                DataCommunication commnucationData = getCommunicationData();
                mCollectionData.addEndCommunicationData(commnucationData);
                mCollectionData.setDownloadEnd(
                        mContext,
                        2,
                        0L,
                        currentTime, 0L);
                
                mCollectionData.setLocationLogging(false);
                sendAlogResult(true);
            }

            DebugLog.debugLog(TAG, "end - DownloadReadTimerTask:run()");
        }
        
    }
    
    /**
     * Computes pressure values only when the location thread reported a sensor; without one the
     * pressure block set in onHasPressure is kept.
     */
    private synchronized void getPressureData() {
        if(mCollectionData.getHasPressure()) {
            DebugLog.debugLog(TAG, "getPressureData()");
            mCollectionData.mPressureData.calcPressureData();
        }
    }
    /**
     * BroadcastReceiver that watches for shutdown and Wi-Fi state changes.
     */
    private class CommunicationReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog(TAG, "start - onReceive(Context, Intent)");
            if(null != intent){
                String action = intent.getAction();
                
                DebugLog.debugLog(TAG, "action=" + action);
                
                // Shutdown releases everything and then reports false to the listener without
                // writing a record.
                if(Intent.ACTION_SHUTDOWN.equals(action)) {
                    clearInstance();
                    sendAlogResult(false);
                } else if((WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) || 
                        (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))) {
                    DebugLog.debugLog(TAG, "WiFi state change");
                    // A Wi-Fi change refreshes the cached network and cellular type used by later
                    // start-of-session data.
                    int[] networkInfo = UtilCommunication.getNetworkInfo(mContext);
                    mNetworkType = networkInfo[0];
                    mCellularType = networkInfo[1];
                }
                DebugLog.debugLog(TAG, "end - onReceive(Context, Intent)");
            }
        }
        
    }
    
    /**
     * Queries the network again for each sample instead of using the cached fields, and includes
     * the sticky mHanddown flag; the APN and operator fields are left to the start sample.
     */
    private synchronized DataCommunication getCommunicationData() {
        DebugLog.debugLog(TAG, "start - getCommunicationData()");
        DataCommunication communicationData = new DataCommunication();
        SignalStrength signalStrength = mSignalStrength;
        
        int[] networkInfo = UtilCommunication.getNetworkInfo(mContext);
        int networkType = networkInfo[0];
        int cellularType = networkInfo[1];
        
        int phoneActivity = mPhoneActivity;
        
        //Communication Info
        int antennaPict = UtilCommunication.getAntennaPict(mContext, networkType, cellularType);
        communicationData.setCommunicationData(
                System.currentTimeMillis(),
                antennaPict, 
                networkType, 
                cellularType, 
                phoneActivity, 
                mHanddown);
        
        //SignalStrength
        UtilCommunication.getCellData(
                mContext, 
                signalStrength, 
                networkType,
                cellularType,
                communicationData);
        
        DebugLog.debugLog(TAG, "end - getCommunicationData()");
        return communicationData;
    }
    
    /**
     * Accepted only until saving starts, so the location cannot change while the record is being
     * written; writeLogData uses it in place of the constructor's location.
     */
    public void setGpsLocationData(DataLocation gpsLocationData) {
        DebugLog.debugLog(TAG, "start - setGpsLocationData(DataLocation)");
        if(mCollectionData != null) {
            if(!mSavingLog) {
                DebugLog.debugLog(TAG, "Update Location Data");
                mCollectionData.mGPSLocationData = gpsLocationData;
            }
        }
        DebugLog.debugLog(TAG, "end - setGpsLocationData(DataLocation)");
    }
}
