/*
 * Collects cellular and connectivity facts for logging: the active connection kind, the mobile
 * extra-info string, two groupings of TelephonyManager network types, and per-cell signal and
 * identity values. Most values are reached by reflection. getAllCellInfo is walked for the first
 * registered cell whose CellIdentity or CellSignalStrength class matches the 0–4 family code from
 * getCellularIFMapping; hidden SignalStrength fields and TelephonyManager constants are read by
 * name. Integer.MAX_VALUE marks a cell value that could not be read, and -1 marks an unreadable
 * constant. getCellData combines these results into one DataCommunication. Every method is static,
 * holds no state and fetches system services afresh on each call.
 */
package com.android.alog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A class of UtilCommunication.
 * <p/>
 * This class is communicate information utilities.
 */
class UtilCommunication {
    /**
     * Names of non-public int fields declared on SignalStrength. getSignalStrengthField reads them
     * after setAccessible, so a platform build that renames or drops one gives Integer.MAX_VALUE
     * for that value.
     */
    private static final String HIDE_FIELD_RSRP = "mLteRsrp";
    private static final String HIDE_FIELD_RSRQ = "mLteRsrq";
    private static final String HIDE_FIELD_SINR = "mLteRssnr";
    /**
     * The method names below are looked up by name and then invoked, so the reflection helpers can
     * be told which getter to call for each radio family. getLevel and getDbm are read from
     * CellSignalStrength objects; the others are read from CellIdentity objects.
     */
    private static final String REFLECTION_METHOD_ANTENNA_PICT = "getLevel";
    private static final String REFLECTION_METHOD_CDMA_CELL_ID = "getBasestationId";
    private static final String REFLECTION_METHOD_GSM_CELL_ID = "getCid";
    private static final String REFLECTION_METHOD_GSM_FREQ = "getArfcn";
    private static final String REFLECTION_METHOD_LTE_CELL_ID = "getCi";
    private static final String REFLECTION_METHOD_LTE_FREQ = "getEarfcn";
    private static final String REFLECTION_METHOD_PCI = "getPci";
    private static final String REFLECTION_METHOD_RSRP = "getDbm";
    private static final String REFLECTION_METHOD_TAC = "getTac";
    /**
     * WCDMA and GSM identities both expose getCid, so this constant holds the same name as the GSM
     * one. The walk chooses between the families by the runtime class of the identity, not by this
     * name.
     */
    private static final String REFLECTION_METHOD_WCDMA_CELL_ID = "getCid";
    private static final String REFLECTION_METHOD_WCDMA_FREQ = "getUarfcn";
    private static final String TAG = "UtilCommunication";

    /**
     * Returns the extra-info string of the active network only when that network is connected and
     * of mobile type. It returns null when there is no active network, when the network is not
     * connected, and for Wi-Fi or any other type. The switch has a single real case, so every
     * other type falls to default and keeps null.
     */
    public static String getAccessPointName(Context context) {
        DebugLog.debugLog(TAG, "start - getAccessPointName(Context)");

        String apName = null;

        // Context must be non-null. The connectivity service is looked up on every call and
        // nothing is cached between calls.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            DebugLog.debugLog(TAG, "end1 - getAccessPointName(Context)");
            return apName;
        }
        // An active network that is not yet connected also yields null.
        if (networkInfo.isConnected()) {
            int nType = networkInfo.getType();

            switch (nType) {
                case ConnectivityManager.TYPE_MOBILE:
                    apName = networkInfo.getExtraInfo();
                    break;
                default:
                    break;
            }
        }

        DebugLog.debugLog(TAG, "end - getAccessPointName(Context)");

        return apName;
    }

    /**
     * Converts it into information of antenna icon. Value in the range 0
     * to 4. A higher level indicates a better signal.
     *
     * @param context          Context
     * @param subId            Subscription ID
     * @param cellularType          RADIO TECHNOLOGY
     * @return antenna icon information
     */
    public static int getAntennaPict(Context context, int subId, int cellularType) {
        DebugLog.debugLog(TAG, "start - getAntennaPict(Context, int, int)");
        // The network type is first turned into the 0–4 family code. getLevel is passed for every
        // family, so whichever registered CellSignalStrength class matches that code supplies the
        // level. Code 4 (unknown) matches no branch of the walk, so it gives Integer.MAX_VALUE, as
        // do a missing registered cell and any failed reflection step.
        int dataMap = getCellularIFMapping(context, cellularType);
        // Example: with network type LTE and a registered LTE cell, dataMap is 0 and the level of
        // CellSignalStrengthLte is returned.
        int antenna =
                getCellSignalStrengthMethod(context, dataMap, REFLECTION_METHOD_ANTENNA_PICT, REFLECTION_METHOD_ANTENNA_PICT, REFLECTION_METHOD_ANTENNA_PICT, REFLECTION_METHOD_ANTENNA_PICT);

        DebugLog.debugLog(TAG, "end - getAntennaPict(Context, int, int)");
        return antenna;
    }

    /**
     * Get Cell Data.
     *
     * @param context      Context
     * @param signal SignalStrength
     * @param subId        Subscription ID
     * @param cellularType RADIO TECHNOLOGY
     * @param setValue     Setting the value
     */
    public static void getCellData(Context context, SignalStrength signal, int subId, int cellularType, DataCommunication setValue) {
        DebugLog.debugLog(TAG, "start - getCellData(Context, SignalStrength, int, int, DataCommunication)");
        // A null target returns before any system service is queried.
        if (null == setValue) {
            return;
        }
        int ssRsrp;
        int ssRsrq;
        int ssSinr;

        // dataMap is the family code: 0 LTE, 1 CDMA, 2 WCDMA, 3 GSM, 4 unknown. It decides whether
        // signal quality is measured, and which identity class supplies the cell ID and frequency
        // below.
        int dataMap = getCellularIFMapping(context, cellularType);
        // Signal quality is read only for family 0, which includes LTE_CA. For every other family,
        // RSRP, RSRQ and SINR are all set to Integer.MAX_VALUE, the marker this class uses for a
        // value that could not be read.
        if (0 == dataMap) {
            // Before Lollipop (API 21), RSRP comes from the hidden mLteRsrp field of the passed
            // SignalStrength. From Lollipop on, it is the getDbm value of the registered LTE cell
            // found through getAllCellInfo. The other families get empty names, so only
            // CellSignalStrengthLte is consulted.
            if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
                ssRsrp = getSignalStrengthField(context, signal, HIDE_FIELD_RSRP);
            } else {
                ssRsrp = getCellSignalStrengthMethod(context, dataMap, REFLECTION_METHOD_RSRP, "", "", "");
            }
            // In this branch RSRQ and the SINR source are read from hidden fields at every API
            // level, so a null signal gives MAX_VALUE for both.
            ssRsrq = getSignalStrengthField(context, signal, HIDE_FIELD_RSRQ);
            ssSinr = getSignalStrengthField(context, signal, HIDE_FIELD_SINR);
            // The guard keeps the MAX_VALUE marker intact. A real reading is divided by 10 with
            // integer division, which truncates toward zero: 135 becomes 13 and -25 becomes -2.
            if (Integer.MAX_VALUE != ssSinr) {
                ssSinr = ssSinr / 10;
            }
        } else {
            ssRsrp = Integer.MAX_VALUE;
            ssRsrq = Integer.MAX_VALUE;
            ssSinr = Integer.MAX_VALUE;
        }

        // lac/cellid
        int cellID = getCellIdentityMethod(context, dataMap, REFLECTION_METHOD_LTE_CELL_ID, REFLECTION_METHOD_CDMA_CELL_ID, REFLECTION_METHOD_WCDMA_CELL_ID, REFLECTION_METHOD_GSM_CELL_ID);
        int sectorID;
        // Only the plain LTE network type is split. LTE_CA also maps to dataMap 0, but it keeps
        // its whole cell ID and gets a MAX_VALUE sector, as every non-LTE type does.
        if (cellularType == getNetworkTypeLte(context) && Integer.MAX_VALUE != cellID) {
            //lte
            DebugLog.debugLog(TAG, "cellId = " + cellID);
            // The LTE cell identity is split into the low 8 bits (sector) and the remaining upper
            // bits (eNodeB ID). The unsigned shift keeps the upper part non-negative. For cell ID
            // 0x01A2B3C the sector is 0x3C = 60 and the eNodeB ID is 0x1A2B = 6699. When no cell
            // was found, the MAX_VALUE marker is kept whole and the sector is MAX_VALUE too.
            sectorID = cellID & 0xFF;
            cellID = cellID >>> 8;
            DebugLog.debugLog(TAG, "sectorId(cellId & 0xFF) = " + sectorID);
            DebugLog.debugLog(TAG, "e Node B ID(cellId >>> 8) = " + cellID);
        } else {
            sectorID = Integer.MAX_VALUE;
        }

        // PCI gets only the LTE getter, so only a registered CellIdentityLte can supply it. Every
        // other family gives MAX_VALUE.
        int pci = getCellIdentityMethod(context, dataMap, REFLECTION_METHOD_PCI, "", "", "");

        // Frequency stays MAX_VALUE unless UtilCommon.isAtLeastN() returns true. CDMA gets an
        // empty name and so yields MAX_VALUE. LTE, WCDMA and GSM read EARFCN, UARFCN and ARFCN
        // respectively.
        int freq = Integer.MAX_VALUE;
        if (UtilCommon.isAtLeastN()) {
            freq = getCellIdentityMethod(context, dataMap, REFLECTION_METHOD_LTE_FREQ, "", REFLECTION_METHOD_WCDMA_FREQ, REFLECTION_METHOD_GSM_FREQ);
            DebugLog.debugLog(TAG, "freq = " + freq);
        }

        // All seven values are handed over in one call, in this order: RSRP, RSRQ, SINR, cell or
        // eNodeB ID, sector ID, PCI, frequency. Any value that could not be read arrives as
        // Integer.MAX_VALUE.
        setValue.setCommunicationData(ssRsrp, ssRsrq, ssSinr, cellID, sectorID, pci, freq);

        DebugLog.debugLog(TAG, "end - getCellData(Context, SignalStrength, int, int, DataCommunication)");
    }

    /**
     * Get Cell Identity Method from the API Level.
     * <p/>
     * Walks the list returned by TelephonyManager.getAllCellInfo().
     * (1) isRegistered of each cell is checked.
     * (2) If it is not registered, proceed to the next cell.
     * (3) If it is registered and matches the cellular type, the value of
     * the given CellIdentity method is returned.
     */
    private static int getCellIdentityMethod(Context context, int cellularType, String fieldLte, String fieldCdma, String fieldWcdma, String fieldGsm) {
        DebugLog.debugLog(TAG, "start - getCellIdentityMethod(Context, int, String, String, String, String)");
        // MAX_VALUE is both the starting value and the result of every early return, so an empty
        // walk and a reflection failure give the same answer.
        int value = Integer.MAX_VALUE;
        // Family 3 needs JELLY_BEAN_MR2 (API 18). Every other code, including 4, needs
        // JELLY_BEAN_MR1 (API 17). Below that level, MAX_VALUE is returned before the telephony
        // service is touched.
        if ((Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT && 3 != cellularType)
                || (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT && 3 == cellularType)) {
            //(1) API level is too small
            DebugLog.debugLog(TAG, "API level is small.");
            DebugLog.debugLog(TAG, "end1 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        }

        Class<?> lCls = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getClass();
        if (null == lCls) {
            //(2) Cannot acquire the class
            DebugLog.debugLog(TAG, "end2 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        }

        Method lMet = null;
        try {
            // getAllCellInfo is looked up and invoked by reflection. Any exception thrown inside
            // it arrives wrapped in InvocationTargetException and ends the lookup with MAX_VALUE.
            lMet = lCls.getMethod("getAllCellInfo");
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException1", e);
            DebugLog.debugLog(TAG, "end3 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        }

        Object obj = null;
        try {
            obj = lMet.invoke((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException1", e);
            DebugLog.debugLog(TAG, "end4 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException1", e);
            DebugLog.debugLog(TAG, "end5 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException1", e);
            DebugLog.debugLog(TAG, "end6 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        }

        // A null list gives MAX_VALUE here. An empty list skips the loop below with the same
        // result.
        if (null == obj) {
            //(3) Failed to get
            DebugLog.debugLog(TAG, "getAllCellInfo" + "の取得失敗");
            DebugLog.debugLog(TAG, "end7 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return value;
        }

        // Each element is handled only through reflection: isRegistered first, then
        // getCellIdentity, then the family getter on that identity.
        ArrayList cellInf = (ArrayList) obj;
        Object ob11 = null;

        // The walk stops at the first registered cell of the requested family. A reflection
        // failure on any cell, even one of another family or one not registered, ends the whole
        // walk with MAX_VALUE and ignores the later cells.
        for (int index1 = 0; index1 < cellInf.size(); index1++) {
            obj = cellInf.get(index1);
            lCls = obj.getClass();

            try {
                lMet = lCls.getMethod("isRegistered");
            } catch (NoSuchMethodException e) {
                DebugLog.errorLog(TAG, "NoSuchMethodException2", e);
                DebugLog.debugLog(TAG, "end8 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            }

            try {
                ob11 = lMet.invoke(obj);
            } catch (IllegalArgumentException e) {
                DebugLog.errorLog(TAG, "IllegalArgumentException2", e);
                DebugLog.debugLog(TAG, "end9 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            } catch (IllegalAccessException e) {
                DebugLog.errorLog(TAG, "IllegalAccessException2", e);
                DebugLog.debugLog(TAG, "end10 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            } catch (InvocationTargetException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException2", e);
                DebugLog.debugLog(TAG, "end11 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            }

            // The unboxed registration flag only decides whether a value is kept. The getters
            // below are called on unregistered cells as well.
            boolean boValue = (Boolean) ob11;

            try {
                lMet = lCls.getMethod("getCellIdentity");
            } catch (NoSuchMethodException e) {
                DebugLog.errorLog(TAG, "NoSuchMethodException3", e);
                DebugLog.debugLog(TAG, "end12 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            }

            try {
                ob11 = lMet.invoke(obj);
            } catch (IllegalArgumentException e) {
                DebugLog.errorLog(TAG, "IllegalArgumentException3", e);
                DebugLog.debugLog(TAG, "end13 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            } catch (IllegalAccessException e) {
                DebugLog.errorLog(TAG, "IllegalAccessException3", e);
                DebugLog.debugLog(TAG, "end14 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            } catch (InvocationTargetException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException3", e);
                DebugLog.debugLog(TAG, "end15 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return value;
            }

            // The identity is matched by its exact runtime class name, so a subclass of a listed
            // class falls to the default branch.
            lCls = ob11.getClass();
            String strCls = lCls.getName();
            if (null == strCls) {
                DebugLog.debugLog(TAG, "No Class Name");
            } else if (strCls.equals("android.telephony.CellIdentityLte")) {
                try {
                    lMet = lCls.getMethod(fieldLte);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end21 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end22 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end23 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end24 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // The value is kept only when the cell is registered and dataMap is 0. An
                // unregistered LTE cell, or an LTE cell met while another family was requested, is
                // read and then dropped. Example: with cellularType 0 and a registered LTE cell
                // whose getCi is 107217, the walk breaks and returns 107217.
                if (boValue && 0 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldLte + "=" + value);
                    break;
                }
            } else if (strCls.equals("android.telephony.CellIdentityCdma") && !"".equals(fieldCdma)) {
                try {
                    lMet = lCls.getMethod(fieldCdma);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end31 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end32 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end33 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end34 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // Code 1 is the CDMA family from getCellularIFMapping.
                if (boValue && 1 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldCdma + "=" + value);
                    break;
                }
            } else if (strCls.equals("android.telephony.CellIdentityWcdma") && !"".equals(fieldWcdma)) {
                try {
                    lMet = lCls.getMethod(fieldWcdma);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end41 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end42 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end43 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end44 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // Code 2 is the WCDMA family from getCellularIFMapping.
                if (boValue && 2 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldWcdma + "=" + value);
                    break;
                }
            } else if (strCls.equals("android.telephony.CellIdentityGsm") && !"".equals(fieldGsm)) {
                try {
                    lMet = lCls.getMethod(fieldGsm);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end51 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end52 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end53 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end54 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // Code 3 is the GSM family, which is also the starting value of
                // getCellularIFMapping.
                if (boValue && 3 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldGsm + "=" + value);
                    break;
                }
            } else {
                //default
                if (boValue) {
                    DebugLog.debugLog(TAG, "Registered CellIdentityXXX : " + lCls.toString());
                    DebugLog.debugLog(TAG, "CellIdentityXXX : " + ob11.toString());
                }
            }
        }
        DebugLog.debugLog(TAG, "end - getCellIdentityMethod(Context, int, String, String, String, String)");
        return value;
    }

    /**
     * Get Cell SigNal Strength Method from the API Level.
     * <p/>
     * Walks the list returned by TelephonyManager.getAllCellInfo().
     * (1) isRegistered of each cell is checked.
     * (2) If it is not registered, proceed to the next cell.
     * (3) If it is registered and matches the cellular type, the value of
     * the given CellSignalStrength method is returned.
     */
    private static int getCellSignalStrengthMethod(Context context, int cellularType, String fieldLte, String fieldCdma, String fieldWcdma, String fieldGsm) {
        DebugLog.debugLog(TAG, "start - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
        // Same walk and failure rules as getCellIdentityMethod, except that each cell's
        // getCellSignalStrength object is matched against the CellSignalStrength classes and the
        // chosen getter is read from it.
        int value = Integer.MAX_VALUE;
        // Same API gate as the identity walk: family 3 needs API 18 and every other code needs API
        // 17.
        if ((Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT && 3 != cellularType)
                || (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT && 3 == cellularType)) {
            //(1) API level is too small
            DebugLog.debugLog(TAG, "API level is small.");
            DebugLog.debugLog(TAG, "end1 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        }

        Class<?> lCls = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getClass();
        if (null == lCls) {
            //(2) Cannot acquire the class
            DebugLog.debugLog(TAG, "end2 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        }

        Method lMet = null;
        try {
            lMet = lCls.getMethod("getAllCellInfo");
        } catch (NoSuchMethodException e) {
            DebugLog.errorLog(TAG, "NoSuchMethodException1", e);
            DebugLog.debugLog(TAG, "end3 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        }

        Object obj = null;
        try {
            obj = lMet.invoke((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException1", e);
            DebugLog.debugLog(TAG, "end4 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException1", e);
            DebugLog.debugLog(TAG, "end5 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        } catch (InvocationTargetException e) {
            DebugLog.errorLog(TAG, "InvocationTargetException1", e);
            DebugLog.debugLog(TAG, "end6 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        }

        // A null cell list gives MAX_VALUE; an empty one skips the loop with the same result.
        if (null == obj) {
            //(3) Failed to get
            DebugLog.debugLog(TAG, "getAllCellInfo" + "の取得失敗");
            DebugLog.debugLog(TAG, "end7 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
            return value;
        }
        ArrayList cellInf = (ArrayList) obj;
        Object ob11 = null;
        // The first registered match of the requested family wins. A reflection failure on any
        // cell returns MAX_VALUE at once.
        for (int index1 = 0; index1 < cellInf.size(); index1++) {
            obj = cellInf.get(index1);
            lCls = obj.getClass();

            try {
                lMet = lCls.getMethod("isRegistered");
            } catch (NoSuchMethodException e) {
                DebugLog.errorLog(TAG, "NoSuchMethodException2", e);
                DebugLog.debugLog(TAG, "end8 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            }

            try {
                ob11 = lMet.invoke(obj);
            } catch (IllegalArgumentException e) {
                DebugLog.errorLog(TAG, "IllegalArgumentException2", e);
                DebugLog.debugLog(TAG, "end9 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            } catch (IllegalAccessException e) {
                DebugLog.errorLog(TAG, "IllegalAccessException2", e);
                DebugLog.debugLog(TAG, "end10 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            } catch (InvocationTargetException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException2", e);
                DebugLog.debugLog(TAG, "end11 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            }

            // The unboxed registration flag only decides whether the value read below is kept.
            boolean boValue = (Boolean) ob11;

            try {
                lMet = lCls.getMethod("getCellSignalStrength");
            } catch (NoSuchMethodException e) {
                DebugLog.errorLog(TAG, "NoSuchMethodException3", e);
                DebugLog.debugLog(TAG, "end12 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            }

            try {
                ob11 = lMet.invoke(obj);
            } catch (IllegalArgumentException e) {
                DebugLog.errorLog(TAG, "IllegalArgumentException3", e);
                DebugLog.debugLog(TAG, "end13 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            } catch (IllegalAccessException e) {
                DebugLog.errorLog(TAG, "IllegalAccessException3", e);
                DebugLog.debugLog(TAG, "end14 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            } catch (InvocationTargetException e) {
                DebugLog.errorLog(TAG, "InvocationTargetException3", e);
                DebugLog.debugLog(TAG, "end15 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                return value;
            }

            // Classes are matched by exact name. Here the GSM branch is tested before WCDMA, which
            // changes nothing, because each class name matches at most one branch.
            lCls = ob11.getClass();
            String strCls = lCls.getName();
            if (null == strCls) {
                DebugLog.debugLog(TAG, "No Class Name");
            } else if (strCls.equals("android.telephony.CellSignalStrengthLte")) {
                try {
                    lMet = lCls.getMethod(fieldLte);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end21 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end22 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end23 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end24 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // The value is kept only for a registered cell when dataMap is 0. getAntennaPict
                // reaches this point with getLevel, and getCellData with getDbm.
                if (boValue && 0 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldLte + "=" + value);
                    break;
                }
            } else if (strCls.equals("android.telephony.CellSignalStrengthCdma") && !"".equals(fieldCdma)) {
                try {
                    lMet = lCls.getMethod(fieldCdma);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end31 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end32 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end33 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end34 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }
                if (boValue && 1 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldCdma + "=" + value);
                    break;
                }
            } else if (strCls.equals("android.telephony.CellSignalStrengthGsm") && !"".equals(fieldGsm)) {
                try {
                    lMet = lCls.getMethod(fieldGsm);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end41 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end42 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end43 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end44 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // GSM strength pairs with family code 3.
                if (boValue && 3 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldGsm + "=" + value);
                    break;
                }
            } else if (strCls.equals("android.telephony.CellSignalStrengthWcdma") && !"".equals(fieldWcdma)) {
                try {
                    lMet = lCls.getMethod(fieldWcdma);
                } catch (NoSuchMethodException e) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", e);
                    DebugLog.debugLog(TAG, "end51 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }

                try {
                    obj = lMet.invoke(ob11);
                } catch (IllegalArgumentException e) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", e);
                    DebugLog.debugLog(TAG, "end52 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (IllegalAccessException e) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", e);
                    DebugLog.debugLog(TAG, "end53 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                } catch (InvocationTargetException e) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", e);
                    DebugLog.debugLog(TAG, "end54 - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
                    return value;
                }
                // WCDMA strength pairs with family code 2.
                if (boValue && 2 == cellularType) {
                    value = (Integer) obj;
                    DebugLog.debugLog(TAG, fieldWcdma + "=" + value);
                    break;
                }
            } else {
                //default
                if (boValue) {
                    DebugLog.debugLog(TAG, "Registered CellIdentityXXX : " + lCls.toString());
                    DebugLog.debugLog(TAG, "CellIdentityXXX : " + ob11.toString());
                }
            }
        }
        DebugLog.debugLog(TAG, "end - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
        return value;
    }

    /**
     * Gets the handdown mapping of the network type.
     *
     * @param context Context
     * @param network Network type
     * @return 0: LTE, 1: 3G, 2: 2G, 3: unknown, -1: not mapped
     * @see #getCellularIFMapping
     */
    public static int getCellularHanddownMapping(Context context, int network) {
        // Groups network types by generation: 0 LTE, 1 3G, 2 2G, 3 unknown, -1 unrecognised. The
        // starting value 1 is the answer for the explicit 3G cases, which only break.
        int ret = 1;
        DebugLog.debugLog(TAG, "start - getCellularHanddownMapping(int)");

        switch (network) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                ret = 3;
                break;

            // CDMA and 1xRTT count as 2G here, whereas getCellularIFMapping puts them in CDMA
            // family 1. The two mappings group types differently, so their codes cannot be
            // swapped.
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                ret = 2;
                break;

            // EVDO_0 and EVDO_A count as 3G here, whereas getCellularIFMapping puts them in the
            // CDMA family.
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                break;

            default: {
                // Types not defined on every API level are read by reflection
                int networkTypeLte = getNetworkTypeLte(context);
                int networkTypeEvdoB = getNetworkTypeEvdoB(context);
                int networkTypeEhrpd = getNetworkTypeEhrpd(context);
                int networkTypeHspap = getNetworkTypeHspap(context);
                int networkTypeLteca = getNetworkTypeLteca(context);
                int networkTypeGsm = getNetworkTypeGsm(context);
                int networkTypeIwlan = getNetworkTypeIwlan(context);
                int networkTypeTdscdma = getNetworkTypeTdscdma(context);
                // Example: LTE_CA maps to 0; EVDO_B, EHRPD, HSPAP, IWLAN and TD_SCDMA map to 1;
                // GSM maps to 2; any other value gives -1. A constant missing on the platform
                // reads as -1, so it can match only a network value of -1.
                if (network == networkTypeLte || network == networkTypeLteca) {
                    ret = 0;
                } else if (network == networkTypeEvdoB || network == networkTypeEhrpd || network == networkTypeHspap
                        || network == networkTypeIwlan || network == networkTypeTdscdma) {
                    ret = 1;
                } else if (network == networkTypeGsm) {
                    ret = 2;
                } else {
                    ret = -1;
                }
                break;
            }
        }

        DebugLog.debugLog(TAG, "end - getCellularHanddownMapping(int)");
        return ret;
    }

    /**
     * Gets the cellular information.
     *
     * @param context Context
     * @param network Network type
     * @return Returns the cellular mapping
     * @see #getCellularHanddownMapping
     */
    public static int getCellularIFMapping(Context context, int network) {
        // Groups types by radio interface family, using the codes the reflection walks test: 0
        // LTE, 1 CDMA, 2 WCDMA, 3 GSM, 4 unknown. The starting value 3 is the result for GPRS,
        // EDGE, iDEN and the reflected GSM constant.
        int ret = 3;
        DebugLog.debugLog(TAG, "start - getCellularIFMapping(int)");

        switch (network) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                ret = 4;
                break;

            // These GSM-family types only break and keep the starting 3.
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                ret = 2;
                break;

            // CDMA-family types map to 1, which steers the walks to CellIdentityCdma and
            // CellSignalStrengthCdma.
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                ret = 1;
                break;

            default: {
                // Types not defined on every API level are read by reflection
                int networkTypeLte = getNetworkTypeLte(context);
                int networkTypeEvdoB = getNetworkTypeEvdoB(context);
                int networkTypeEhrpd = getNetworkTypeEhrpd(context);
                int networkTypeHspap = getNetworkTypeHspap(context);
                int networkTypeLteca = getNetworkTypeLteca(context);
                int networkTypeGsm = getNetworkTypeGsm(context);
                int networkTypeIwlan = getNetworkTypeIwlan(context);
                int networkTypeTdscdma = getNetworkTypeTdscdma(context);
                // Example: NETWORK_TYPE_LTE gives 0, the only family for which getCellData
                // measures signal quality. HSPAP, IWLAN and TD_SCDMA give 2, and EVDO_B and EHRPD
                // give 1.
                if (network == networkTypeLte || network == networkTypeLteca) {
                    ret = 0;
                } else if (network == networkTypeHspap) {
                    ret = 2;
                } else if (network == networkTypeEvdoB || network == networkTypeEhrpd) {
                    ret = 1;
                } else if (network == networkTypeIwlan || network == networkTypeTdscdma) {
                    ret = 2;
                } else if (network != networkTypeGsm) {
                    ret = 4;
                }
                break;
            }
        }

        DebugLog.debugLog(TAG, "end - getCellularIFMapping(int)");

        return ret;
    }

    /**
     * Gets the active network information.
     *
     * @param context Context
     * @return [0]: -1 not connected, 0 mobile, 1 wifi, 2 wimax; [1]: cellular network type
     */
    public static int[] getNetworkInfo(Context context) {
        DebugLog.debugLog(TAG, "start - getNetworkInfo(Context)");
        // Slot 0 is the connection kind: -1 for none or other, 0 mobile, 1 Wi-Fi, 2 WiMAX. Slot 1
        // is TelephonyManager.getNetworkType() and stays 0 when it is not read.
        int[] info = {-1, 0};
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, both slots keep their starting values.
        if (networkInfo == null) {
            DebugLog.debugLog(TAG, "NetworkInfo null");
            DebugLog.debugLog(TAG, "end1 - getNetworkInfo(Context)");
            return info;
        }
        DebugLog.debugLog(TAG, "NetworkInfo getType = " + networkInfo.getType());
        // A connected network of any other type, or a network that is not connected, leaves slot 0
        // at -1.
        if (networkInfo.isConnected()) {
            if (ConnectivityManager.TYPE_MOBILE == networkInfo.getType()) {
                info[0] = 0;
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    info[1] = telephonyManager.getNetworkType();
                }
            } else if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                // On Wi-Fi the cellular network type is still recorded, so slot 1 can be non-zero
                // while slot 0 is 1. WiMAX leaves slot 1 at 0.
                info[0] = 1;
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    info[1] = telephonyManager.getNetworkType();
                }
            } else if (ConnectivityManager.TYPE_WIMAX == networkInfo.getType()) {
                info[0] = 2;
            }
        }
        DebugLog.debugLog(TAG, "end - getNetworkInfo(Context) type=" + info[0] + " cellular=" + info[1]);
        return info;
    }

    /**
     * Each getNetworkType helper below reads the TelephonyManager constant of the given name by
     * reflection, so types absent on older platforms can still be tested. Each returns -1 when the
     * constant is absent.
     */
    private static int getNetworkTypeEhrpd(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_EHRPD");
    }

    private static int getNetworkTypeEvdoB(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_EVDO_B");
    }

    public static int getNetworkTypeGsm(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_GSM");
    }

    private static int getNetworkTypeHspap(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_HSPAP");
    }

    private static int getNetworkTypeIwlan(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_IWLAN");
    }

    /**
     * getCellData and getTrackingAreCode compare the raw network type with this value to detect
     * plain LTE.
     */
    public static int getNetworkTypeLte(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_LTE");
    }

    private static int getNetworkTypeLteca(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_LTE_CA");
    }

    private static int getNetworkTypeTdscdma(Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_TD_SCDMA");
    }

    /**
     * Reads a hidden int field of SignalStrength.
     *
     * @return field value, or Integer.MAX_VALUE if it cannot be read
     */
    private static int getSignalStrengthField(Context context, SignalStrength signal, String fieldName) {
        DebugLog.debugLog(TAG, "start - getSignalStrengthField(Context, SignalStrength, String)");
        int value = Integer.MAX_VALUE;
        // A null SignalStrength gives MAX_VALUE without any reflection.
        if (null == signal) {
            DebugLog.debugLog(TAG, "end1 - getSignalStrengthField(Context, SignalStrength, String)");
            return value;
        }
        Integer fieldValue;
        try {
            // getDeclaredField searches only the runtime class of signal, not its superclasses, so
            // a field declared higher up counts as missing and gives MAX_VALUE.
            Field field = signal.getClass().getDeclaredField(fieldName);
            // setAccessible is needed because these fields are not public; without it, field.get
            // throws IllegalAccessException.
            field.setAccessible(true);
            // field.get returns the int boxed as an Integer, which the cast takes as given.
            fieldValue = (Integer) field.get(signal);
        } catch (NoSuchFieldException e) {
            DebugLog.errorLog(TAG, "NoSuchFieldException", e);
            DebugLog.debugLog(TAG, "end2 - getSignalStrengthField(Context, SignalStrength, String)");
            return value;
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", e);
            DebugLog.debugLog(TAG, "end3 - getSignalStrengthField(Context, SignalStrength, String)");
            return value;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException", e);
            DebugLog.debugLog(TAG, "end4 - getSignalStrengthField(Context, SignalStrength, String)");
            return value;
        }
        // A null box keeps the MAX_VALUE marker. Otherwise the raw field value is returned
        // unscaled; any scaling is left to the caller, as getCellData does for SINR.
        if (null != fieldValue) {
            value = fieldValue;
            DebugLog.debugLog(TAG, fieldName + "=" + fieldValue.intValue());
        }
        DebugLog.debugLog(TAG, "end - getSignalStrengthField(Context, SignalStrength, String)");
        return value;
    }

    /**
     * Reads a public int constant of TelephonyManager by name.
     *
     * @return constant value, or -1 if it cannot be read
     */
    private static int getTelephonyManagerFieldValue(Context context, String fieldName) {
        // Unlike the other helpers, bad arguments throw IllegalArgumentException here instead of
        // returning a marker. A missing service or field gives -1.
        int value = -1;
        DebugLog.debugLog(TAG, "start - getTelephonyManagerFieldValue(Context, String)");
        if (null == context || null == fieldName || fieldName.equals("")) {
            throw new IllegalArgumentException("bad argument");
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            DebugLog.debugLog(TAG, "end1 - getTelephonyManagerFieldValue(Context, String)");
            return value;
        }
        Field field;
        try {
            // getField finds only public fields, inherited ones included, so a constant that is
            // hidden on the platform reads as missing.
            field = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getClass().getField(fieldName);
        } catch (NoSuchFieldException e) {
            DebugLog.errorLog(TAG, "NoSuchFieldException1", e);
            DebugLog.debugLog(TAG, "end2 - getTelephonyManagerFieldValue(Context, String)");
            return value;
        }
        try {
            // The network-type constants are static, so reflection ignores the instance passed to
            // getInt.
            value = field.getInt(telephonyManager);
        } catch (IllegalArgumentException e) {
            DebugLog.errorLog(TAG, "IllegalArgumentException2", e);
            // A failed read returns -1, the same marker as a missing field.
            value = -1;
        } catch (IllegalAccessException e) {
            DebugLog.errorLog(TAG, "IllegalAccessException3", e);
            value = -1;
        }
        DebugLog.debugLog(TAG, "end - getTelephonyManagerFieldValue(Context, String)");
        return value;
    }

    /**
     * Gets the tracking area code of the registered LTE cell.
     *
     * @return TAC, or Integer.MAX_VALUE if not on LTE or unavailable
     */
    public static int getTrackingAreCode(Context context, int subId, int cellularType) {
        DebugLog.debugLog(TAG, "start - getTrackingAreCode(Context, int, int)");
        // TAC is read only when the network type equals the plain LTE constant. The family code is
        // then 0, so only the getTac value of a registered CellIdentityLte is consulted.
        // Otherwise, or on any failure, the result is Integer.MAX_VALUE. Example: LTE_CA is not
        // equal to the LTE constant, so it yields MAX_VALUE.
        int tac = cellularType == getNetworkTypeLte(context)
                ? getCellIdentityMethod(context, getCellularIFMapping(context, cellularType), REFLECTION_METHOD_TAC, "", "", "")
                : Integer.MAX_VALUE;
        DebugLog.debugLog(TAG, "end - getTrackingAreCode(Context, int, int)");
        return tac;
    }
}
