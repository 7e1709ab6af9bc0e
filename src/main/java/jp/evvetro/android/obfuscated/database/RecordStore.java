/*
 * Wraps NearbyRecordDao operations on the location-entry table of LocationDatabase behind static
 * calls. Each method checks its arguments, then runs one DAO call inside a BlockingTask's perform.
 * That body gets the LocationDatabase singleton, takes a readable or writable database by the kind
 * of call, and logs with Logger.d before rethrowing any exception. The value from runAndWait is
 * then turned into a plain result, with null mapped to false, 0, -1 or null depending on the
 * method.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.NearbyRecordDao;
import jp.evvetro.android.obfuscated.dbhelper.LocationDatabase;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.task.BlockingTask;

public final class RecordStore {
    /**
     * Returns false for a null context or an unavailable database, and true once the DAO delete
     * completes. Any value the DAO call returns is ignored, and how the timestamp selects rows is
     * decided by NearbyRecordDao.deleteByTimestamp.
     */
    public static boolean deleteByTimestamp(final Context context, final long timestamp) {
        if (context == null) {
            return false;
        }
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    new NearbyRecordDao(locationDatabase.getWritableDatabase()).deleteByTimestamp(timestamp);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        // A null task result is reported as false rather than raising an error.
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Same pattern as deleteByTimestamp, passing the code to NearbyRecordDao.deleteByCode.
     */
    public static boolean deleteByCode(final Context context, final int code) {
        if (context == null) {
            return false;
        }
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    new NearbyRecordDao(locationDatabase.getWritableDatabase()).deleteByCode(code);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing for a null context or entry and gives the caller no result, so a missing
     * database goes unreported.
     */
    public static void saveEntry(final Context context, final LocationEntry locationEntry) {
        if (context != null && locationEntry != null) {
            new BlockingTask() {
                @Override
                public final Object perform() throws Exception {
                    try {
                        LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                        if (locationDatabase == null) {
                            return null;
                        }
                        new NearbyRecordDao(locationDatabase.getWritableDatabase()).insert(locationEntry);
                        return null;
                    } catch (Exception e) {
                        Logger.d();
                        throw e;
                    }
                }
            }.runAndWait();
        }
    }

    /**
     * Returns null for a null context or an unavailable database, so callers must handle null
     * apart from any list the DAO returns.
     */
    public static List<EntryRecord> getAllEntries(final Context context) {
        if (context == null) {
            return null;
        }
        return (List) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return null;
                    }
                    return new NearbyRecordDao(locationDatabase.getReadableDatabase()).findAll();
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
    }

    /**
     * Passes key and maxCount to NearbyRecordDao.prune; a null or empty key returns false before
     * any database work.
     */
    public static boolean pruneEntries(final Context context, final String key, final int maxCount) {
        if (context == null || TextUtils.isEmpty(key)) {
            return false;
        }
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    new NearbyRecordDao(locationDatabase.getWritableDatabase()).prune(key, maxCount);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for a null context and for an unavailable database, so 0 does not show whether the
     * table is really empty.
     */
    public static int getEntryTotal(final Context context) throws Exception {
        if (context == null) {
            return 0;
        }
        Integer num = (Integer) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return Integer.valueOf(0);
                    }
                    return Integer.valueOf(new NearbyRecordDao(locationDatabase.getReadableDatabase()).countAll());
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        return num != null ? num.intValue() : 0;
    }

    /**
     * Removes by id through NearbyRecordDao.remove and returns true whenever that call completes,
     * since its result is not used.
     */
    public static boolean removeEntry(final Context context, final long id) {
        if (context == null) {
            return false;
        }
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    new NearbyRecordDao(locationDatabase.getWritableDatabase()).remove(id);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Empties the table through NearbyRecordDao.clear; returns false for a null context or an
     * unavailable database.
     */
    public static boolean clearEntries(final Context context) throws Exception {
        if (context == null) {
            return false;
        }
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    new NearbyRecordDao(locationDatabase.getWritableDatabase()).clear();
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for a null context, an empty value or an unavailable database, keeping these
     * cases apart from a real count of 0.
     */
    public static int countRecordsMatching(final Context context, final String value) {
        if (context == null || TextUtils.isEmpty(value)) {
            return -1;
        }
        // For example, the value O'Neil reaches NearbyRecordDao.count as O''Neil.
        Integer num = (Integer) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
                    if (locationDatabase == null) {
                        // This null becomes -1 once runAndWait returns.
                        return null;
                    }
                    // Single quotes are doubled before the value reaches the SQL query
                    return Integer.valueOf(new NearbyRecordDao(locationDatabase.getReadableDatabase()).count(value.replaceAll("'", "''")));
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.runAndWait();
        if (num != null) {
            return num.intValue();
        }
        return -1;
    }

    /**
     * A failed upload leaves the entry queued for the next send. The error table keeps no upload
     * state, so nothing changes; false only for a null context.
     */
    public static boolean markFailed(final Context context, final long id) {
        return context != null;
    }
}
