/*
 * Wraps queue table access through QueueDatabaseHelper. One method reads every queue item and one
 * saves a batch, and each runs its database work in a BlockingTask that logs and rethrows any
 * exception.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.QueueDao;
import jp.evvetro.android.obfuscated.dbhelper.QueueDatabaseHelper;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.QueueItem;
import jp.evvetro.android.obfuscated.task.BlockingTask;

/**
 * Util
 * キュー情報のラップクラス
 */
public final class QueueStore {

    /**
     * 全レコードを取得して返す。
     * @return List(QueueItem)  全レコード分のリスト
     */
    public static List<QueueItem> getAllItems(final Context context) {
        // A null context, a missing helper or a null task result all yield null, so callers must
        // check for null rather than expect an empty list.
        if (context == null) {
            return null;
        }
        return new BlockingTask<List<QueueItem>>() {
            @Override
            public final List<QueueItem> perform() {
                try {
                    final QueueDatabaseHelper queueDatabaseHelper = QueueDatabaseHelper.getInstance(context);
                    if (queueDatabaseHelper == null) {
                        return null;
                    }
                    final SQLiteDatabase queueDb = queueDatabaseHelper.getReadableDatabase();
                    return new QueueDao(queueDb).findAll();
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }

            }
        }.execute();
    }

    /**
     * queueListの各アイテムを保存(一括)
     * @param context  アプリのコンテキスト
     * @param queueList キューのリスト
     * @return true:成功 false:失敗
     */
    public static boolean saveItems(final Context context, final List<Pair<Boolean, QueueItem>> queueList) {
        // A null context or list is reported as failure.
        if (context == null || queueList == null) {
            return false;
        }
        // An empty list counts as success with nothing to write, and no task is started.
        if (queueList.size() == 0) {
            return true;
        }

        final Boolean flg = new BlockingTask<Boolean>() {
            @Override
            public final Boolean perform() {
                try {
                    final QueueDatabaseHelper queueDatabaseHelper = QueueDatabaseHelper.getInstance(context);
                    if (queueDatabaseHelper == null) {
                        return false;
                    }
                    final SQLiteDatabase queueDb = queueDatabaseHelper.getWritableDatabase();
                    // The whole list is handed to the DAO in one call; true here only means
                    // saveAll returned without throwing.
                    new QueueDao(queueDb).saveAll(queueList);
                    return true;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                }
            }
        }.execute();
        // A null or false task result gives false.
        return !(flg == null || !flg);
    }
}
