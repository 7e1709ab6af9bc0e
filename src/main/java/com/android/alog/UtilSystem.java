package com.android.alog;

import android.annotation.TargetApi;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This class is utility of the system.
 */
class UtilSystem {
    /**
     * All members are static and the class keeps no state besides these constants.
     */
    private static final String TAG = "UtilSystem";
    /**
     * These values are matched in two ways: as prefixes of the subscriber id in checkStartService,
     * and as the whole MCC by index in isDomesticNetwork.
     */
    private static final String[] DOMESTIC_NETWORK = {"440", "441"};

    /**
     * These are single first digits of an MCC, tested by index in isDomesticNetwork. Any MCC
     * starting with one of them is reported as 2.
     */
    private static final String[] RESERVE_NETWORK_INITIAL = {"0", "1", "8"};

    /**
     * This class is set up sensor manager listener that is pressure sensor.
     *
     * @param context      Context object
     * @param sensorMgr    Sensor manager object
     * @param listener     Sensor event listener object
     * @param samplingTime Sampling time constant that set up sensor event listener
     * @return result of set sensor manager listener that is pressure sensor
     */
    static boolean addSensorManagerListener(Context context, SensorManager sensorMgr, SensorEventListener listener, int samplingTime) {
        DebugLog.debugLog(TAG, "start - addSensorManagerListener(Context, SensorEventListener)");
        boolean result;
        // Without a sensor manager the service is stopped and no listener is registered.
        if (null == sensorMgr) {
            stopService(context);
            result = false;
            DebugLog.debugLog(TAG, "end1 - addSensorManagerListener(Context, SensorEventListener)");
        } else {
            // The result reports only whether a pressure sensor exists. The value returned by
            // registerListener is not used, and the listener is still passed when no sensor is
            // found.
            Sensor sensorPres = sensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
            sensorMgr.registerListener(listener, sensorPres, samplingTime);
            result = null != sensorPres;
            DebugLog.debugLog(TAG, "end - addSensorManagerListener(Context, SensorEventListener)");
        }
        return result;
    }

    /**
     * This class is set up phone state listener that is phone state management.
     *
     * @param context       Context object
     * @param phoneMgr      PhoneStateListener object
     * @param listenerFlags listener flag
     */
    static void registerPhoneStateListener(Context context, PhoneStateListener phoneMgr, int listenerFlags) {
        DebugLog.debugLog(TAG, "start - registerPhoneStateListener(PhoneStateListener, int)");
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the service is stopped rather than left running with no
        // phone state listener.
        if (null == telephonyMgr) {
            stopService(context);
            DebugLog.debugLog(TAG, "end1 - registerPhoneStateListener(Context, PhoneStateListener, int)");
        } else {
            telephonyMgr.listen(phoneMgr, listenerFlags);
            DebugLog.debugLog(TAG, "end - registerPhoneStateListener(Context, PhoneStateListener, int)");
        }
    }

    /**
     * This class is service end.
     *
     * @param context Context object
     */
    private static void stopService(Context context) {
        DebugLog.debugLog(TAG, "start - stopService(Context)");
        // Stops ServiceStateManagement. This is called when a system service the monitoring
        // depends on is missing.
        context.stopService(new Intent(context, ServiceStateManagement.class));
        DebugLog.debugLog(TAG, "end1 - stopService(Context)");
    }

    /**
     * This class is UUID get.
     *
     * @return UUID object.
     */
    static UUID getUuid() {
        DebugLog.debugLog(TAG, "start - getUuid()");
        // Get UUID
        UUID uuidKey = UUID.randomUUID();
        DebugLog.debugLog(TAG, "end - getUuid()");
        return uuidKey;
    }

    /**
     * This class is application version get.
     *
     * @return application version string
     */
    static String getApplicationVersion(Context context, String packageName) {
        DebugLog.debugLog(TAG, "start - getApplicationVersion(Context, String)");
        String applicationVersion = null;
        PackageManager packageManager = context.getPackageManager();
        if (null != packageManager) {
            PackageInfo packageInfo;
            try {
                // The method returns null when there is no package manager or the package is not
                // found. versionName itself may also be null.
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                applicationVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            DebugLog.debugLog(TAG, "end - getApplicationVersion(Context, String)");
        }
        return applicationVersion;
    }

    /**
     * This class is Date/Time get.
     *
     * @param longDate date time by long type.
     * @return date/time
     */
    static String getDateTime(long longDate) {
        DebugLog.debugLog(TAG, "start - getDateTime(long)");
        Date date = new Date(longDate);
        // The 17-digit form matches the pattern that getStringTime parses, so the two round-trip
        // at millisecond precision.
        String mDate = new SimpleDateFormat("yyyyMMddHHmmssSSS",
                Locale.JAPAN).format(date);
        DebugLog.debugLog(TAG, "end - getDateTime(long) ret=" + mDate);
        return mDate;
    }


    /**
     * This class is Date/Time get.
     *
     * @param longDate date time by long type.
     * @return date/time by string type.
     */
    static String getDateTime2(long longDate) {
        Date mDate = new Date(longDate);
        // This is a readable form of the same instant, in the default time zone; it is not the
        // form getStringTime parses.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                Locale.JAPAN).format(mDate);
        return date;
    }

    /**
     * This class is check for air plane check on or off.
     *
     * @param context context
     * @return air plane mode use or non-use
     */
    static boolean checkAirPlaneModeOn(Context context) {
        DebugLog.debugLog(TAG, "start - checkAirPlaneModeOn(Context)");
        boolean isAriPlane = false;
        // Below API level 17 the flag is read from Settings.System. From 17 onward it is read from
        // Settings.Global through reflection.
        if (17 > Build.VERSION.SDK_INT) {
            try {
                isAriPlane = 1 == Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);

            } catch (Settings.SettingNotFoundException e) {
                DebugLog.errorLog(TAG, "SettingNotFoundException", e);
                isAriPlane = false;
                DebugLog.debugLog(TAG, "end1 - checkAirPlaneModeOn(Context)");
                return isAriPlane;
            }
            DebugLog.debugLog(TAG, "end2 - checkAirPlaneModeOn(Context)");

        } else {
            ContentResolver cr = context.getContentResolver();
            try {
                // Settings.Global is looked up by reflection
                Class objClass = Class.forName("android.provider.Settings$Global");
                Method cMethod = objClass.getMethod("getInt", ContentResolver.class, String.class);
                // If the setting does not exist, Settings.Global.getInt throws
                // SettingNotFoundException. Reflection wraps it in InvocationTargetException, so
                // that case also returns false.
                Integer intOpt = (Integer) cMethod.invoke(null, cr, Settings.Global.AIRPLANE_MODE_ON);
                isAriPlane = 1 == intOpt;
            } catch (ClassNotFoundException e) {
                DebugLog.errorLog(TAG, "ClassNotFoundException", e);
                DebugLog.debugLog(TAG, "end3 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (NoClassDefFoundError e) {
                DebugLog.errorLog(TAG, "NoClassDefFoundError", e);
                DebugLog.debugLog(TAG, "end4 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (NoSuchMethodException e) {
                DebugLog.errorLog(TAG, "NoSuchMethodException1", e);
                DebugLog.debugLog(TAG, "end5 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (IllegalArgumentException e) {
                DebugLog.errorLog(TAG, "IllegalArgumentException", e);
                DebugLog.debugLog(TAG, "end6 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (IllegalAccessException e) {
                DebugLog.errorLog(TAG, "IllegalAccessException", e);
                DebugLog.debugLog(TAG, "end7 - checkAirPlaneModeOn(Context)");
                return false;
            } catch (InvocationTargetException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException", e);
                DebugLog.debugLog(TAG, "end8 - checkAirPlaneModeOn(Context)");
                return false;
            }
            DebugLog.debugLog(TAG, "end - checkAirPlaneModeOn(Context)");

        }
        return isAriPlane;
    }

    /**
     * This class is check start service.
     *
     * @param context Context object
     * @return true if the subscriber id starts with a domestic network code
     */
    static boolean checkStartService(Context context) {
        DebugLog.debugLog(TAG, "start - checkStartService(Context)");
        boolean isDomesticNetwork = false;
        // On API level 23 and above this is the SIM operator (MCC+MNC); below that it is the IMSI.
        // Both start with the MCC, so the prefix test works either way. A SIM that is not ready,
        // or a denied permission, gives null and therefore false.
        String simOperator = getSubscriberId(context);
        if (simOperator != null) {
            for (String s : DOMESTIC_NETWORK) {
                // The loop does not stop at the first match. The result is only ever set to true,
                // so extra matches change nothing.
                if (simOperator.startsWith(s)) {
                    isDomesticNetwork = true;
                }
            }
            DebugLog.debugLog(TAG, "end - checkStartService(Context) ret=" + isDomesticNetwork);
        }
        return isDomesticNetwork;
    }

    /**
     * This class is checking domestic network or not.
     *
     * @param context Context object
     * @return 0 if domestic, 2 if unknown or reserved, otherwise 1
     */
    static int isDomesticNetwork(Context context) {
        DebugLog.debugLog(TAG, "start - isDomesticNetwork(Context)");
        // A missing MCC also yields 2, the same as a reserved first digit, so callers cannot tell
        // the two cases apart.
        int rc = 2;
        String mobilityCountryCode = getMcc(context);
        if (mobilityCountryCode != null) {
            // getMcc only returns null or exactly three characters, so taking the first character
            // cannot go out of range. For example, "440" gives 0, "310" gives 1, and "001" gives 2
            // because it starts with "0".
            String mcc = mobilityCountryCode.substring(0, 1);
            // The whole MCC is compared to the two entries by index, so DOMESTIC_NETWORK must keep
            // at least two elements in this order.
            if (mobilityCountryCode.equals(DOMESTIC_NETWORK[0]) || mobilityCountryCode.equals(DOMESTIC_NETWORK[1])) {
                rc = 0;
            } else if (mcc.equals(RESERVE_NETWORK_INITIAL[0]) || mcc.equals(RESERVE_NETWORK_INITIAL[1]) || mcc.equals(RESERVE_NETWORK_INITIAL[2])) {
                rc = 2;
            } else {
                rc = 1;
            }
            DebugLog.debugLog(TAG, "end - isDomesticNetwork(Context)");
        }
        return rc;
    }

    /**
     * This class is getting mobile country code.
     *
     * @param context Context object
     * @return Mobile country code
     */
    private static String getMcc(Context context) {
        DebugLog.debugLog(TAG, "start - getMcc(Context)");
        String mccString = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            DebugLog.warningLog(TAG, "TelephonyManager is null.");
            DebugLog.debugLog(TAG, "end1 - getMcc(Context)");
            return null;
        }
        final String networkOperator = telephonyManager.getNetworkOperator();

        if (networkOperator == null) {
            DebugLog.warningLog(TAG, "NetworkOperator is null. MCC is null");
            DebugLog.debugLog(TAG, "end - getMcc(Context)");
            return null;
        }

        // A network operator shorter than three characters, such as an empty string, gives a null
        // MCC. Otherwise "44010" gives "440".
        if (networkOperator.length() >= 3) {
            mccString = networkOperator.substring(0, 3);
        }
        DebugLog.debugLog(TAG, "end - getMcc(Context)");
        return mccString;
    }

    /**
     * This gets subscriber id(mobile country code + mobile network code).
     * The case of the Android API Level 23 or more, this returns a MCC+MNC(like 44010)
     * The case of the Android API Level less than 23, this returns a IMSI.
     *
     * @param context Context object
     * @return Subscriber Id
     */
    static String getSubscriberId(Context context) {
        DebugLog.debugLog(TAG, "start - getSubscriberId(Context)");

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            DebugLog.debugLog(TAG, "end1 - getSubscriberId(Context)");
            return null;
        }

        // Check SIM status
        if (TelephonyManager.SIM_STATE_READY != telephonyManager.getSimState()) {
            DebugLog.debugLog(TAG, "end2 - getSubscriberId(Context)");
            return null;
        }

        String subscriberId = null;
        if (UtilCommon.isAtLeastM()) {
            // Use TelephonyManager#getSimOperator()
            // Get MCC+MNC(like 44010) when API Level 23 or more.
            DebugLog.debugLog(TAG, "Use TelephonyManager.getSimOperator() ");
            subscriberId = telephonyManager.getSimOperator();
        } else {
            // Use TelephonyManager#getSubscriberId()
            // The case of the Android API Level less than 23, this returns a IMSI.
            // Need READ_PHONE_STATE permission to read.
            try {
                DebugLog.debugLog(TAG, "Use TelephonyManager.getSubscriberId() ");
                subscriberId = telephonyManager.getSubscriberId();

            } catch (SecurityException e) {
                // If READ_PHONE_STATE permission not granted to this app
                DebugLog.debugLog(TAG, "TelephonyManager.getSubscriberId() Permission Denied");
                subscriberId = null;
            }
        }
        DebugLog.debugLog(TAG, "end - getSubscriberId(Context)");
        return subscriberId;
    }

    /**
     * This class is application mock location setting.
     *
     * @param context Context object
     * @return result of application mock location setting
     */
    static boolean getMockLocationSetting(Context context) {
        DebugLog.debugLog(TAG, "start - getMockLocationSetting(Context)");
        boolean isMockLocation = false;
        // The mock location setting is read only below API level 23. On 23 and above this always
        // returns false.
        if (!UtilCommon.isAtLeastM()) {
            // When the Android API Level is less than 23.
            try {
                // getting mock location provider status
                isMockLocation
                        = 1 == Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                if (isMockLocation) {
                    DebugLog.debugLog(TAG, "end1 - getMockLocationSetting(Context)");
                    return true;
                }

            } catch (Settings.SettingNotFoundException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException");
                DebugLog.debugLog(TAG, "end1 - getMockLocationSetting(Context)");
            }

        }
        DebugLog.debugLog(TAG, "end - getMockLocationSetting(Context)");
        return isMockLocation;
    }

    /**
     * This class is getting the time each processing.
     *
     * @param strDateTime stringtype date/time data
     * @return date/time by long type data.
     */
    public static long getStringTime(String strDateTime) {
        DebugLog.debugLog(TAG, "start - getStringTime(String)");

        long retTime = 0;
        SimpleDateFormat simpleDateFormat
                = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
        try {
            // Pad with zeros up to the pattern length
            if ("yyyyMMddHHmmssSSS".length() > strDateTime.length()) {
                int difLength = "yyyyMMddHHmmssSSS".length() - strDateTime.length();
                for (int i = 0; i < difLength; ++i) {
                    strDateTime = strDateTime + "0";
                }
            }
            Date date = simpleDateFormat.parse(strDateTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Parsing and formatting both use the default time zone, so a value from getDateTime
            // comes back here as the same millisecond count on the same device. A parse failure
            // leaves the result at 0.
            retTime = calendar.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DebugLog.debugLog(TAG, "end1 - getStringTime(String) retTime = " + retTime);
        return retTime;
    }

    /**
     * get power management isInteractive();
     *
     * @param powerManager powerManager object
     * @return ret 1:true 0:false -1:error.
     */
    private static int getIsInteractive(PowerManager powerManager) {
        DebugLog.debugLog(TAG, "start - getIsInteractive(PowerManager)");

        // The result is three-valued: 1 when interactive, 0 when not, and -1 when the reflective
        // call fails. This lets the caller tell errors apart from a real false.
        try {
            Method cMethod = powerManager.getClass().getMethod("isInteractive");
            boolean mInteractive = (boolean) cMethod.invoke(powerManager);
            int ret = 0;
            if (mInteractive) {
                ret = 1;
            }
            DebugLog.debugLog(TAG, "end - getIsInteractive(PowerManager)");
            return ret;
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException", e);
            DebugLog.debugLog(TAG, "end1 - getIsInteractive(PowerManager)");
            return -1;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end2 - getIsInteractive(PowerManager)");
            return -1;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end3 - getIsInteractive(PowerManager)");
            return -1;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException", e);
            DebugLog.debugLog(TAG, "end4 - getIsInteractive(PowerManager)");
            return -1;
        }
    }

    /**
     * Check the Screen ON (or not).
     *
     * @param context context
     * @return alive True/False
     */
    static boolean isInteractive(Context context) {
        DebugLog.debugLog(TAG, "start - isInteractive()");
        boolean ret;
        PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Below API level 21 isScreenOn is called directly. From 21 onward isInteractive is called
        // through reflection.
        if (21 > Build.VERSION.SDK_INT) {
            ret = pMgr.isScreenOn();
        } else {
            int iRet = getIsInteractive(pMgr);
            // A reflection failure is treated as screen off.
            if (-1 == iRet) {
                ret = false;
                DebugLog.debugLog(TAG, "end1 isInteractive() refrection error -" + "PowerManager");
            } else if (1 == iRet) {
                ret = true;
            } else {
                ret = false;
            }
        }
        DebugLog.debugLog(TAG, "end - isInteractive()");
        return ret;
    }

    /**
     * Check The Pressure sensor is appropriate or not in this environment.
     *
     * @param context Context object
     * @return true only if pressure sensor is ready.
     */
    public static boolean isPressureSensorSupport(Context context) {
        DebugLog.debugLog(TAG, "start - isRestrictBackgroundStatus(Context context)");

        SensorManager sensorManager
                = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // This is true when at least one pressure sensor is listed, even if it is not the default
        // sensor.
        List<Sensor> sensorList
                = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
        // Is pressure sensor exist ?
        return !sensorList.isEmpty();
    }

    /**
     * Checks whether background data of this application is restricted by Data Saver.
     *
     * @param context Context
     * @return true if background data is restricted
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isRestrictBackgroundStatus(Context context) {
        DebugLog.debugLog(TAG, "start - isRestrictBackgroundStatus(Context context)");
        boolean logging;

        // check if api level enough to support this feature
        if (!UtilCommon.isAtLeastN()) {
            DebugLog.debugLog(TAG, "end - API level is small - isRestrictBackgroundStatus(Context context)");
            return false;
        }

        // Get status
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method cMethod;
        int status;
        try {
            cMethod = connectivityManager.getClass().getMethod("getRestrictBackgroundStatus");
            // The boxed Integer result is unboxed into an int status.
            status = (Integer) cMethod.invoke(connectivityManager);
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException", e);
            DebugLog.debugLog(TAG, "end1 - isRestrictBackgroundStatus(Context)");
            return false;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end2 - isRestrictBackgroundStatus(Context)");
            return false;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end3 - isRestrictBackgroundStatus(Context)");
            return false;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException", e);
            DebugLog.debugLog(TAG, "end4 - isRestrictBackgroundStatus(Context)");
            return false;
        }

        DebugLog.debugLog(TAG, "getRestrictBackgroundStatus = " + status);
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED yields true. The disabled and whitelisted
        // statuses fall through to the same false, and unknown statuses are also false.
        switch (status) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                //Data Saver is not on. All apps can use background networks with no restrictions.
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                // This application is on the Data Saver whitelist, so it can use background data.
                // same as RESTRICT_BACKGROUND_STATUS_DISABLED
                logging = false;
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                // Data Saver is enabled and this application is not on the whitelist,
                // so it is restricted from using background data.
                logging = true;
                break;
            default:
                // doesn't expect others
                logging = false;
                break;
        }
        DebugLog.debugLog(TAG, "end - isRestrictBackgroundStatus(Context context)");
        return logging;
    }

    /**
     * Checks whether the device is in Doze mode.
     *
     * @param context Context
     * @return true if the device is in idle mode
     */
    static boolean isDozeMode(Context context) {
        DebugLog.debugLog(TAG, "start - isDozeMode(Context context)");
        boolean ret;

        // Below API level 23 Doze is not checked and false is returned. Any reflection failure
        // also returns false.
        if (!UtilCommon.isAtLeastM()) { // When the Android API Level is less than 23.
            DebugLog.debugLog(TAG, "end api level samll - isDozeMode(Context context)");
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Method cMethod;
        try {
            // isDeviceIdleMode is looked up on the runtime class of the power manager and invoked
            // with no arguments; its boolean result is unboxed.
            cMethod = powerManager.getClass().getMethod("isDeviceIdleMode");
            ret = (boolean) cMethod.invoke(powerManager);
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException", e);
            DebugLog.debugLog(TAG, "end1 - isDozeMode(Context)");
            return false;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end2 - isDozeMode(Context)");
            return false;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end3 - isDozeMode(Context)");
            return false;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException", e);
            DebugLog.debugLog(TAG, "end4 - isDozeMode(Context)");
            return false;
        }
        DebugLog.debugLog(TAG, "end - isDozeMode(Context context) ret = " + ret);
        return ret;
    }


    /**
     * This method is checking for Disable model.
     *
     * @return true: this is Disabled model.
     */
    static boolean isIntentDisableModel() {
        DebugLog.debugLog(TAG, "start - isIntentDisableModel()");
        boolean ret = false;

        String model = android.os.Build.MODEL;
        DebugLog.debugLog(TAG, "isIntentDisableModel model:" + model);
        if (null == model) {
            DebugLog.debugLog(TAG, "end1 - isIntentDisableModel() return false");
        } else {
            // A model is matched when its name starts or ends with "SH". A null model gives false.
            if (model.startsWith("SH") || model.endsWith("SH")) {
                DebugLog.debugLog(TAG, "end - isIntentDisableModel() return true");
                ret = true;
            } else {
                DebugLog.debugLog(TAG, "end2 - isIntentDisableModel() return false");
            }
        }
        return ret;
    }

    /**
     * this is to check application standby.
     *
     * @param context Context Object.
     * @return result of application standby.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    static boolean isAppStandby(Context context) {
        DebugLog.debugLog(TAG, "start - isAppStandby(Context context)");
        boolean ret = false;

        // App standby is only queried on API level 23 and above. Below that the app is always
        // reported as active.
        if (!UtilCommon.isAtLeastM()) { // When the Android API Level is less than 23.
            ret = false;
            DebugLog.debugLog(TAG, "end api level samll - isAppStandby(Context context)");
        } else {
            UsageStatsManager usageStatsManager
                    = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            String packageName = context.getPackageName();

            // This checks the standby state of this application's own package.
            ret = usageStatsManager.isAppInactive(packageName);
            DebugLog.debugLog(TAG, "end - isAppStandby(Context context) ret = " + ret);
        }
        return ret;
    }
}
