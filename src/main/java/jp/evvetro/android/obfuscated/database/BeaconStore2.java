/*
 * Reads and writes beacons across two SQLite databases: the one from BeaconDatabaseHelper holds
 * the beacon rows, and the one from BeaconDatabase holds each beacon's link data. Every public
 * method runs its database work in a BlockingTask, calls execute() and returns the task's result,
 * with the boolean methods treating a null result as false. Lookups fetch the beacon row first and
 * only then attach link data from the second database. The bulk save writes both databases inside
 * their own transactions. Every task body logs and rethrows any exception it catches.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.BeaconDao;
import jp.evvetro.android.obfuscated.dao.BeaconLinkDao;
import jp.evvetro.android.obfuscated.dbhelper.BeaconDatabase;
import jp.evvetro.android.obfuscated.dbhelper.BeaconDatabaseHelper;
import jp.evvetro.android.obfuscated.dbhelper.DatabaseHelper;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.Beacon;
import jp.evvetro.android.obfuscated.task.BlockingTask;

/**
 * Util
 * Beaconに関してのメソッド
 */
public final class BeaconStore2 {

    /**
     * IDで指定したBeaconの取得(リンク情報付き)
     * @param context Context
     * @param sysAccountId ID
     * @return Beacon
     */
    public static Beacon findBeacons(final Context context, final String sysAccountId) {
        // The execute() result is returned as is, so null here means no helper, no matching
        // beacon, or no link database.
        return new BlockingTask<Beacon>() {
            @Override
            public final Beacon perform() {
                try {
                    Beacon beacon = null;
                    final DatabaseHelper beaconDatabase = BeaconDatabaseHelper.getInstance(context);
                    if (beaconDatabase != null) {
                        final SQLiteDatabase beaconDb = beaconDatabase.getReadableDatabase();
                        // The beacon row is looked up by data id in the first database; link data
                        // is fetched only when a row was found.
                        beacon = new BeaconDao(beaconDb).findByDataId(sysAccountId);
                        if (beacon != null) {
                            final DatabaseHelper linkDatabase = BeaconDatabase.getInstance(context);
                            // When the beacon exists but the link database helper cannot be
                            // obtained, the method returns null rather than a beacon without link
                            // data.
                            if (linkDatabase == null) {
                                return null;
                            }
                            final SQLiteDatabase linkDbLink = linkDatabase.getReadableDatabase();
                            // Link rows are matched on the _beacon_data_id column using the same
                            // id that was passed in, and the result overwrites whatever linkData
                            // the beacon already held.
                            beacon.linkData = new BeaconLinkDao(linkDbLink).findBy("_beacon_data_id", sysAccountId);
                        }
                    }
                    return beacon;
                } catch (Exception e) {
                    Logger.e();
                    // Rethrowing compiles without a throws clause on perform() because the try
                    // block throws only unchecked exceptions; adding a call that throws a checked
                    // exception would need one.
                    throw e;
                }
            }
        }.execute();
    }

    /**
     * Beaconの存在チェック
     * @param context Context
     * @return true:存在 false:なし
     */
    public static boolean hasBeacons(final Context context) {
        final Boolean flg = new BlockingTask<Boolean>() {
            @Override
            public final Boolean perform() {
                try {
                    final BeaconDatabaseHelper beaconDatabaseHelper = BeaconDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }
                    final SQLiteDatabase beaconDb = beaconDatabaseHelper.getReadableDatabase();
                    // Only the beacon database is asked; link data plays no part in this answer.
                    return new BeaconDao(beaconDb).hasData();
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.execute();
        // A null task result counts as no beacons.
        return flg != null && flg;
    }

    /**
     * Beaconのinsert(一括)
     * @param context Context
     * @param beacons Beaconリスト
     * @return true:成功 false:失敗
     */
    public static boolean saveBeacons(final Context context, List<Beacon> beacons) {
        // A null context or list fails at once, without starting a task.
        if (context == null || beacons == null) {
            return false;
        }

        // Unlike QueueStore.saveItems, an empty list is reported as failure rather than as a
        // successful no-op.
        if (beacons.size() == 0) {
            return false;
        }

        final Boolean flg = new BlockingTask<Boolean>() {
            @Override
            public final Boolean perform() {
                // These are declared outside the try so the finally block can end whichever
                // transactions were begun; null means that database was never opened.
                SQLiteDatabase beaconDb = null;
                SQLiteDatabase beaconDbLink = null;
                try {
                    try {
                        final BeaconDatabaseHelper beaconDatabaseHelper = BeaconDatabaseHelper.getInstance(context);
                        final BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                        // Both helpers must exist before either database is opened, so if one is
                        // missing nothing is written.
                        if (beaconDatabaseHelper == null || beaconDatabase == null) {
                            return false;
                        }
                        beaconDb = beaconDatabaseHelper.getWritableDatabase();
                        beaconDbLink = beaconDatabase.getWritableDatabase();
                        // Both transactions are open before any write, so an exception in either
                        // insert step leaves neither marked successful, and endTransaction then
                        // rolls each one back.
                        beaconDb.beginTransaction();
                        beaconDbLink.beginTransaction();
                        // BeaconDaoの挿入
                        new BeaconDao(beaconDb).insertAll(beacons);

                        // BeaconLinkDaoの挿入
                        for (Beacon b : beacons) {
                            // Beacons without link data add only their beacon row; for example,
                            // three beacons of which two carry linkData give one insertAll of
                            // three and two link inserts.
                            if (b.linkData != null) {
                                new BeaconLinkDao(beaconDbLink).insert(b.linkData);
                            }
                        }
                        // Both transactions are marked successful only after every insert has
                        // returned; they are then ended one after the other in the finally block,
                        // beacon database first.
                        beaconDb.setTransactionSuccessful();
                        beaconDbLink.setTransactionSuccessful();
                        return true;
                    } catch (Exception e) {
                        Logger.e();
                        throw e;
                    }
                } finally {
                    // Android's endTransaction commits when setTransactionSuccessful ran and rolls
                    // back otherwise, including while an exception is propagating.
                    if (beaconDb != null) {
                        beaconDb.endTransaction();
                    }
                    if (beaconDbLink != null) {
                        beaconDbLink.endTransaction();
                    }
                }
            }
        }.execute();
        // This is the same as flg != null && flg: null or false give false, and true gives true.
        return !(flg == null || !flg);
    }

    /**
     * Beaconのinsert
     * @param context Context
     * @param beaconData BeaconData
     * @return true:成功 false:失敗
     */
    public static boolean insertBeacon(final Context context, final Beacon beaconData) {
        final Boolean flg = new BlockingTask<Boolean>() {
            @Override
            public final Boolean perform() {
                try {
                    final BeaconDatabaseHelper beaconDatabaseHelper = BeaconDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }

                    final SQLiteDatabase beaconDb = beaconDatabaseHelper.getWritableDatabase();
                    // The DAO's insert result is read as a row id: a positive value such as 5
                    // means success, while 0 or -1 means failure.
                    if (0L < new BeaconDao(beaconDb).insert(beaconData)) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.execute();
        return !(flg == null || !flg);
    }

    /**
     * Beaconの取得
     * @param context Context
     * @param beaconKey key
     * @return BeaconData
     */
    public static Beacon findBeaconByKey(final Context context, final String beaconKey) {
        return new BlockingTask<Beacon>() {
            @Override
            public final Beacon perform() {
                try {
                    Beacon beaconData = null;
                    final DatabaseHelper beaconDatabaseHelper = BeaconDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper != null) {
                        final SQLiteDatabase beaconDb = beaconDatabaseHelper.getReadableDatabase();
                        // Looked up by key rather than by data id.
                        beaconData = new BeaconDao(beaconDb).findByKey(beaconKey);
                        if (beaconData != null) {
                            final DatabaseHelper linkDatabase = BeaconDatabase.getInstance(context);
                            if (linkDatabase == null) {
                                return null;
                            }
                            final SQLiteDatabase linkDbLink = linkDatabase.getReadableDatabase();
                            // Unlike findBeacons, link rows are matched on the found beacon's
                            // beaconDataId, because only its key was passed in.
                            beaconData.linkData = new BeaconLinkDao(linkDbLink).findBy("_beacon_data_id", beaconData.beaconDataId);
                        }
                    }
                    return beaconData;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.execute();
    }

    /**
     * Beaconの全レコード削除
     * @param context Context
     * @return true:成功 false:失敗
     */
    public static boolean clearBeacons(final Context context) {
        // A null context fails before any task is created.
        if (context == null) {
            return false;
        }
        final Boolean flg = new BlockingTask<Boolean>() {
            @Override
            public final Boolean perform() {
                try {
                    final BeaconDatabaseHelper beaconDatabaseHelper = BeaconDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }

                    final SQLiteDatabase beaconDb = beaconDatabaseHelper.getWritableDatabase();
                    // Only the beacon database is cleared; link rows in the other database stay.
                    new BeaconDao(beaconDb).deleteAll();
                    return true;
                } catch (SQLException e) {
                    Logger.e();
                    throw e;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.execute();
        return !(flg == null || !flg);
    }
}
