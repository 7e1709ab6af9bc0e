/*
 * Decides whether a server version string is newer than the installed one by comparing
 * dot-separated numeric segments from the left.
 */
package calvizo.update;

import android.util.Log;

import calvizo.core.net.DebugFlags;

public class VersionComparer {

    /**
     * Returns 1 when versionOnServer is newer, 0 when the two are equal, and -1 when the phone's
     * version is newer or either string is null. Example: 1.9 against 1.10 compares 9 < 10 and
     * gives 1; 1.2.1 against 1.2 matches two segments, then gives 0 because the phone's has more.
     */
    public static int compareVersions(String versionInPhone,
            String versionOnServer) {
        if (versionInPhone == null) {
            return -1;
        }
        if (versionOnServer == null) {
            return -1;
        }
        if (versionInPhone.equals(versionOnServer)) {
            return 0; // no differences
        }

        String[] nums1 = versionInPhone.split("\\.");
        String[] nums2 = versionOnServer.split("\\.");

        int compCount = Math.min(nums1.length, nums2.length);
        for (int i = 0; i < compCount; ++i) {
            int e1 = parseSegment(nums1[i]);
            int e2 = parseSegment(nums2[i]);
            if (e1 > e2) {
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core", "no update");
                }
                return -1;
            } else if (e1 < e2) {
                if (DebugFlags.isEnabled()) {
                    Log.d("r2core", "hasNewVersion");
                }
                return 1;
            }
        }
        return nums1.length < nums2.length ? 1 : 0;
    }

    private static int parseSegment(String segment) {
        // Non-digits are dropped, so "2b" reads as 2 and "rc" as 0.
        String digits = segment.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
