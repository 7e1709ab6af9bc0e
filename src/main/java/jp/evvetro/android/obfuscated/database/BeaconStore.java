/*
 * Reads and writes beacon definitions and their tag links in the SQLite database behind
 * BeaconDatabase. Every public method wraps its work in a BlockingTask whose perform body gets the
 * database singleton, makes one or more calls to BeaconRecordDao or BeaconLinkDao, and hands its
 * result back through runAndWait. A missing database instance yields null or false instead of an
 * error, while exceptions inside perform are logged and rethrown. getBeacon builds on
 * findBeaconEntry, which joins a record found by uuid, major and minor to the link rows stored
 * under that beacon's ID.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.obfuscated.converter.TagConverter;
import jp.evvetro.android.obfuscated.dao.BeaconLinkDao;
import jp.evvetro.android.obfuscated.dao.BeaconRecordDao;
import jp.evvetro.android.obfuscated.dbhelper.BeaconDatabase;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.BeaconEntry;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.task.BlockingTask;

public final class BeaconStore {
    /**
     * Returns null when major or minor fails to parse, including a null string, and when uuid is
     * empty; for example, major "12" with minor "x" gives null. A parsed beacon with no stored
     * record is still returned, with null name and tags.
     */
    public static PPiBeacon getBeacon(final Context context, String uuid, String major, String minor) {
        PPiBeacon beacon = null;
        int majorValue;
        int minorValue;
        try {
            majorValue = Integer.valueOf(major).intValue();
            minorValue = Integer.valueOf(minor).intValue();
        } catch (Exception e) {
            return beacon;
        }
        if (!TextUtils.isEmpty(uuid)) {
            // This first beacon is built to compute getBeaconID, the key its tag links are stored
            // under, and it is also the result when no record matches.
            beacon = new PPAppleiBeacon(uuid, majorValue, minorValue, null, null);
            BeaconEntry entry = findBeaconEntry(context, uuid, major, minor, beacon.getBeaconID());
            if (entry != null) {
                List<PPiBeaconTag> tags = TagConverter.toBeaconTags(entry.tags);
                // A second beacon is built so the result carries the stored name and the tags
                // converted from the link rows.
                beacon = new PPAppleiBeacon(uuid, majorValue, minorValue, entry.name, tags);
            }
        }
        return beacon;
    }

    /**
     * Looks up the record by uuid, major and minor, then attaches the link rows whose
     * _beacon_data_id equals beaconId. The two keys are separate arguments, so callers must pass
     * the matching ID, as getBeacon does. Returns null when the database is unavailable or no
     * record matches.
     */
    public static BeaconEntry findBeaconEntry(final Context context, final String uuid, final String major, final String minor, final String beaconId) {
        return (BeaconEntry) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    BeaconEntry beaconEntry;
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        beaconEntry = null;
                    } else {
                        SQLiteDatabase readableDatabase = beaconDatabase.getReadableDatabase();
                        beaconEntry = new BeaconRecordDao(readableDatabase).find(uuid, major, minor);
                        if (beaconEntry != null) {
                            beaconEntry.tags = new BeaconLinkDao(readableDatabase).findBy("_beacon_data_id", beaconId);
                        }
                    }
                    return beaconEntry;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.runAndWait();
    }

    /**
     * Lists link rows by _beacon_tag_id, the reverse of the lookup in findBeaconEntry, and returns
     * null when the database is unavailable.
     */
    public static List<BeaconTag> getBeaconTags(final Context context, final String tagId) {
        return (List<BeaconTag>) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return null;
                    }
                    return new BeaconLinkDao(beaconDatabase.getReadableDatabase()).findBy("_beacon_tag_id", tagId);
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.runAndWait();
    }

    public static boolean hasBeacons(final Context context) {
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    return Boolean.valueOf(new BeaconRecordDao(beaconDatabase.getReadableDatabase()).hasRecords());
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.runAndWait();
        // A null result from the task counts as no beacons.
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Returns false without touching the database for a null context or a null or empty list.
     */
    public static boolean saveBeaconData(final Context context, final List<BeaconEntry> list) {
        if (!(context == null || list == null || list.size() == 0)) {
            Boolean bool = (Boolean) new BlockingTask() {
                @Override
                public final Object perform() throws Exception {
                    // Declared outside the try so the finally block can end the transaction. It
                    // stays null when the database is unavailable, which skips endTransaction
                    // because none was begun.
                    SQLiteDatabase database = null;
                    try {
                        BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                        if (beaconDatabase == null) {
                            return Boolean.valueOf(false);
                        }
                        database = beaconDatabase.getWritableDatabase();
                        // Record rows and link rows are written in one transaction, so a failure
                        // in any insert rolls all of them back.
                        database.beginTransaction();
                        new BeaconRecordDao(database).insert(list);
                        // Entries whose tags are null add records but no link rows.
                        for (BeaconEntry beaconEntry : list) {
                            if (beaconEntry.tags != null) {
                                new BeaconLinkDao(database).insert(beaconEntry.tags);
                            }
                        }
                        // Marked successful only after every insert has returned; endTransaction
                        // in the finally block then commits, and without this call it rolls back.
                        database.setTransactionSuccessful();
                        return Boolean.valueOf(true);
                    } catch (Exception e) {
                        Logger.e();
                        throw e;
                    } finally {
                        if (database != null) {
                            database.endTransaction();
                        }
                    }
                }
            }.runAndWait();
            if (bool != null && bool.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean deleteAllBeacons(final Context context) {
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    // Only record rows are deleted here; link rows are handled through
                    // BeaconLinkDao, which this method does not call.
                    new BeaconRecordDao(beaconDatabase.getWritableDatabase()).deleteAll();
                    return Boolean.valueOf(true);
                } catch (SQLException e) {
                    Logger.e();
                    throw e;
                } catch (Exception e2) {
                    Logger.e();
                    throw e2;
                }
            }
        }.runAndWait();
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }

    public static boolean deleteBeaconTag(final Context context, final String tagId) {
        Boolean bool = (Boolean) new BlockingTask() {
            @Override
            public final Object perform() throws Exception {
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return Boolean.valueOf(false);
                    }
                    // Removal by tag ID goes to the link table and leaves beacon records in place.
                    new BeaconLinkDao(beaconDatabase.getWritableDatabase()).delete(tagId);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.runAndWait();
        if (bool == null || !bool.booleanValue()) {
            return false;
        }
        return true;
    }
}
