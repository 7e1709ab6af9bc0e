/*
 * Reads the total and app-available byte counts of the filesystem holding the data directory,
 * using a new StatFs on each call.
 */
package jp.evvetro.android.obfuscated.core;

import android.os.Environment;
import android.os.StatFs;

/**
 * Size of the data partition, in bytes.
 */
public final class StorageInfo {
    public static long getTotalCapacity() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getFreeCapacity() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}
