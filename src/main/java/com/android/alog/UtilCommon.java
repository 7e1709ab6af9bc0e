package com.android.alog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for various processing
 */
class UtilCommon {
    /**
     * TAG
     */
    private static final String TAG = "UtilCommon";

    /**
     * Required permissions
     */
    private static String[] sRequiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Determines if the permission is valid
     * @param context Context
     * @return false:invalid permission.
     * The permission is not valid if anyone permission is not granted
     */
    static boolean checkPermission(Context context) {
        // Below API 23 permissions are granted at install time, so this returns true without
        // checking. From API 23 on it is true only when every entry of getPermissionList() is
        // granted.
        DebugLog.debugLog(TAG, "start - checkPermission(context)");
        boolean checkRet = true;

        if (!UtilCommon.isAtLeastM()) {
            // true when the level is small
            checkRet = true;
            DebugLog.debugLog(TAG, "end - api level small - checkPermission(context)");
        } else {
            // get a permission list
            String[] permissionList = getPermissionList();
            // get plural permissions
            String[] denyPermissions = getMissingPermissions(context, permissionList);
            // judge the result
            if (denyPermissions.length == 0) {
                checkRet = true;
                DebugLog.debugLog(TAG, "end - all permission granted - checkPermission(context)");
            } else {
                checkRet = false;
                DebugLog.debugLog(TAG, "end - permission denied - checkPermission(context)");
            }
        }

        return checkRet;
    }

    /**
     * Determines permission
     * @param context Context
     * @param permisson Requested permission list
     * @return non-permitted permission list
     */
    static String[] getMissingPermissions(final Context context, final String[] permisson) {
        DebugLog.debugLog(TAG, "start - getMissingPermissions(Context, String[])");
        String[] missingPermissions;

        if (!UtilCommon.isAtLeastM()) {
            // permission grant when the level is small.
            DebugLog.debugLog(TAG, "end - api level small - getMissingPermissions(Context, String[])");
            // When nothing is missing this returns an empty array, never null, so callers can test
            // the length directly.
            missingPermissions = new String[0];
        } else {
            // get the denies
            List<String> missingPermissionsList = new ArrayList<>();
            // A null permission array throws here on API 23 and later, and an empty one gives an
            // empty result. Input order is kept, and a duplicate entry is reported once for each
            // time it appears.
            for (String permission : permisson) {
                if (!hasPermission(context, permission)) {
                    missingPermissionsList.add(permission);
                }
            }
            missingPermissions = new String[missingPermissionsList.size()];
            missingPermissionsList.toArray(missingPermissions);

            DebugLog.debugLog(TAG, "end - getMissingPermissions(Context, String[])");
        }
        return missingPermissions;
    }

    /**
     * Get Permission
     * @return Permission List
     */
    static String[] getPermissionList() {
        // This returns the shared static array itself, so writing into it changes what
        // checkPermission requires.
        return sRequiredPermissions;
    }

    /**
     * Determines permission
     * @param context Context
     * @param permission Request permission
     * @return true:Permitted
     */
    private static boolean hasPermission(final Context context, final String permission) {
        DebugLog.debugLog(TAG, "start - judgePermission(Context, String)");
        // Validation is TRUE if the level is small
        boolean checkRet = true;

        // Context.checkSelfPermission exists only from API 23, so it must stay behind this guard.
        if (!UtilCommon.isAtLeastM()) {
            DebugLog.debugLog(TAG, "end api level small - hasPermission(Context, String)");
        } else {
            // judgement
            checkRet = (context.checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED);
            DebugLog.debugLog(TAG, "end - judgePermission(Context, String)"
                    + " permission = " + permission + " checkRet = " + checkRet);
        }
        return checkRet;
    }

    /**
     * Check if SDK is Marshmallow or later
     * @return True if SDK is Marshmallow or later
     */
    static boolean isAtLeastM() {
        return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
    }

    /**
     * Checks if the SDK level is API 24 or later
     * @return True if the level is API 24 or later
     */
    static boolean isAtLeastN() {
        return Build.VERSION_CODES.N <= Build.VERSION.SDK_INT;
    }

    /**
     * Check if SDK level is available in ALog
     * @return True if SDK level is available in ALog
     */
    static boolean checkApiLevel() {
        // The range is inclusive, from API 17 (JELLY_BEAN_MR1) to API 25 (N_MR1). Any newer level
        // also reports false.
        return (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1);
    }

    /**
     * Check delivered Mesh code
     * @param lat Latitude
     * @param lon Longitude
     * @return true:Supported mesh code
     */
    public static boolean checkMeshID(double lat, double lon) {
        DebugLog.debugLog(TAG, "start - checkMeshID(double,double) "
                + "latitude = " + lat + ", "
                + "longitude = " + lon);
        // A negative latitude or longitude never matches. It is rejected before the integer casts
        // below.
        if ((lat < 0) || (lon < 0)) {
            DebugLog.debugLog(TAG, "end - negative value - checkMeshID(double,double)");
            return false;
        }
        // mesh code (JIS X 0410 style)
        int meshID;
        // upper two digits: latitude * 1.5, fraction truncated
        int calcLatitude = (int) ((lat * 15.0) / 10.0);
        DebugLog.debugLog(TAG, "calcLatitude = " + calcLatitude);
        // lower two digits: last two digits of the integer longitude
        int calcLongitude = (int) lon % 100;
        DebugLog.debugLog(TAG, "calcLongitude = " + calcLongitude);

        // Example: lat 35.7 and lon 139.7 give (int) 53.55 = 53 and 139 % 100 = 39, so meshID = 39
        // + 53 * 100 = 5339. The cast binds before %, so only the integer longitude is reduced,
        // and longitudes 100 degrees apart share the lower two digits.
        meshID = calcLongitude + calcLatitude * 100;
        DebugLog.debugLog(TAG, "meshID = " + meshID);

        // List of supported Mesh IDs
        final int[] mesh1kmList = {
                3036, 3622, 3623, 3624, 3631, 3641, 3653, 3724, 3725,
                3741, 3823, 3824, 3831, 3841, 3926, 3927, 3928, 3942,
                4027, 4028, 4040, 4042, 4128, 4129, 4142, 4229, 4230,
                4328, 4329, 4429, 4440, 4529, 4530, 4531, 4540, 4629,
                4630, 4631, 4728, 4729, 4730, 4731, 4739, 4740, 4828,
                4829, 4830, 4831, 4839, 4928, 4929, 4930, 4931, 4932,
                4933, 4934, 4939, 5029, 5030, 5031, 5032, 5033, 5034,
                5035, 5036, 5038, 5039, 5129, 5130, 5131, 5132, 5133,
                5134, 5135, 5136, 5137, 5138, 5139, 5229, 5231, 5232,
                5233, 5234, 5235, 5236, 5237, 5238, 5239, 5240, 5332,
                5333, 5334, 5335, 5336, 5337, 5338, 5339, 5340, 5432,
                5433, 5435, 5436, 5437, 5438, 5439, 5440, 5531, 5536,
                5537, 5538, 5539, 5540, 5541, 5636, 5637, 5638, 5639,
                5640, 5641, 5738, 5739, 5740, 5741, 5839, 5840, 5841,
                5939, 5940, 5941, 5942, 6039, 6040, 6041, 6139, 6140,
                6141, 6239, 6240, 6241, 6243, 6339, 6340, 6341, 6342,
                6343, 6439, 6440, 6441, 6442, 6443, 6444, 6445, 6540,
                6541, 6542, 6543, 6544, 6545, 6546, 6641, 6642, 6643,
                6644, 6645, 6646, 6647, 6740, 6741, 6742, 6747, 6748,
                6840, 6841, 6842, 6847, 6848
        };

        // Check if support
        boolean checkRet = false;
        // This is a plain linear scan. The list need not be sorted, and a value listed twice
        // changes nothing.
        for (int mesh : mesh1kmList) {
            if (meshID == mesh) {
                checkRet = true;
                break;
            }
        }
        DebugLog.debugLog(TAG, "end - checkMeshID(double,double)" + " checkRet = " + checkRet);
        return checkRet;
    }
}
