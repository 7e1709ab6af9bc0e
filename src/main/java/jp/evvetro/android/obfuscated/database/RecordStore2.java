/*
 * Reads and changes entry records in the database from RecordDatabaseHelper, with one DAO call per
 * method. Each method checks its context first and then runs a BlockingTask. The task gets the
 * helper, opens the database readable for lookups or writable for changes, and hands the work to a
 * new RecordDao. Failure comes back as -1, null or false depending on the return type, and any
 * exception is logged and rethrown from the task. Here perform() declares throws Exception, so
 * checked exceptions from the DAO may pass through.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.RecordDao;
import jp.evvetro.android.obfuscated.dbhelper.RecordDatabaseHelper;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.obfuscated.task.BlockingTask;

/**
 * レコード情報のDatabase制御ファイル群
 *
 */
public final class RecordStore2 {

    /**
     * レコード情報の挿入
     *
     * @param context Context
     * @param record レコード情報
     * @return レコード情報のrecordID
     */
    public static long insertRecord(final Context context, final EntryRecord record) {
        // -1 marks failure for a null context or record, before any task starts.
        if (context == null || record == null) {
            return -1;
        }

        final Long retId = new BlockingTask<Long>() {
            @Override
            public final Long perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        // Returning null here rather than -1 lets the caller turn a missing helper
                        // into -1 in one place.
                        return null;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getWritableDatabase();
                    // The DAO's id is passed back unchanged, so whatever it returns on failure
                    // also reaches the caller.
                    long recordId = new RecordDao(recordDb).insert(record);
                    return recordId;
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
        // A null task result becomes -1; for example, a missing helper gives -1, while a stored
        // row with id 42 returns 42.
        return retId != null ? retId.longValue() : -1;
    }

    /**
     * 全てのRecordの取得
     *
     * @param context Context
     * @return EntryRecordリスト
     */
    public static List<EntryRecord> getAllRecords(final Context context) {
        // A null context gives null, as does a missing helper, so null and an empty list mean
        // different things to the caller.
        if (context == null) {
            return null;
        }

        return new BlockingTask<List<EntryRecord>>() {

            @Override
            public final List<EntryRecord> perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        return null;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getReadableDatabase();
                    final RecordDao dao = new RecordDao(recordDb);
                    return dao.findAll();
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
    }

    /**
     * Tagで指定したRecordの取得
     *
     * @param context Context
     * @param tag tag
     * @return EntryRecordリスト
     */
    public static List<EntryRecord> findRecords(final Context context, final String tag) {
        // The tag is not checked here; a null or empty tag goes straight to the DAO.
        if (context == null) {
            return null;
        }

        return new BlockingTask<List<EntryRecord>>() {

            @Override
            public final List<EntryRecord> perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        return null;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getReadableDatabase();
                    final RecordDao dao = new RecordDao(recordDb);
                    return dao.findByTag(tag);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
    }

    /**
     * recordIDで指定したRecordの取得
     *
     * @param context Context
     * @param recordId recordID
     * @return EntryRecord
     */
    public static EntryRecord findRecord(final Context context, final long recordId) {
        if (context == null) {
            return null;
        }

        return new BlockingTask<EntryRecord>() {

            @Override
            public final EntryRecord perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        return null;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getReadableDatabase();
                    final RecordDao dao = new RecordDao(recordDb);
                    // This is null when no helper exists; for an unknown id it is whatever
                    // findById returns.
                    return dao.findById(recordId);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
    }

    /**
     * Tagで指定したRecordの整理
     *
     * @param context Context
     * @param tag tag
     * @param maxCount 未使用(常に10で処理)
     * @return true:成功 false:失敗
     */
    public static boolean trimRecords(final Context context, final String tag, final int maxCount) {
        // TextUtils.isEmpty treats both null and "" as empty, so trimming needs a non-empty tag.
        if (context == null || TextUtils.isEmpty(tag)) {
            return false;
        }

        final Boolean result = new BlockingTask<Boolean>() {

            @Override
            public final Boolean perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        return false;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getWritableDatabase();
                    final RecordDao dao = new RecordDao(recordDb);
                    // The DAO is asked to trim this tag's records using the fixed count 10.
                    dao.trimByTag(tag, 10);
                    // true only means that trimByTag returned without throwing.
                    return true;
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
        // A null or false task result gives false.
        return !(result == null || !result);
    }

    /**
     * 指定されたLogRecordの削除
     *
     * @param context コンテキスト
     * @param recordId RecordID
     * @return true:成功 false:失敗
     */
    public static boolean deleteRecord(final Context context, final long recordId) {
        if (context == null) {
            return false;
        }

        final Boolean result = new BlockingTask<Boolean>() {

            @Override
            public final Boolean perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        return false;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getWritableDatabase();
                    final RecordDao dao = new RecordDao(recordDb);
                    // The delete's result is not read, so a recordId that matches no row still
                    // reports true.
                    dao.delete(recordId);
                    return true;
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
        return !(result == null || !result);
    }

    /**
     * 指定されたRecordのアーカイブ
     *
     * @param context コンテキスト
     * @param recordId RecordID
     * @return true:成功 false:失敗
     */
    public static boolean archiveRecord(final Context context, final long recordId) {
        if (context == null) {
            return false;
        }

        final Boolean result = new BlockingTask<Boolean>() {

            @Override
            public final Boolean perform() throws Exception {
                try {
                    final RecordDatabaseHelper recordDatabaseHelper = RecordDatabaseHelper.getInstance(context);
                    if (recordDatabaseHelper == null) {
                        return false;
                    }

                    final SQLiteDatabase recordDb = recordDatabaseHelper.getWritableDatabase();
                    final RecordDao dao = new RecordDao(recordDb);
                    // As with delete, success only means archive returned without throwing; what
                    // archiving changes is decided by RecordDao.
                    dao.archive(recordId);
                    return true;
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
            }
        }.execute();
        // A null or false task result gives false.
        return !(result == null || !result);
    }

}
