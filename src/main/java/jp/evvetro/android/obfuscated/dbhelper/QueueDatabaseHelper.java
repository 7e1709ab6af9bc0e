/*
 * Opens pp_queue.db with one queue table of key and value text and shares one helper per
 * application context.
 */
package jp.evvetro.android.obfuscated.dbhelper;

import android.content.Context;

/**
 * Queued entries by key.
 */
public final class QueueDatabaseHelper extends DatabaseHelper {
    private static QueueDatabaseHelper instance;
    private static Context owner;

    private QueueDatabaseHelper(Context context) {
        // The primary key allows one row per _key, so a replace-on-conflict write of an existing
        // key overwrites its value.
        super(context, "pp_queue.db", "CREATE TABLE queue (_key TEXT PRIMARY KEY, _value TEXT)");
    }

    public static synchronized QueueDatabaseHelper getInstance(Context context) {
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new QueueDatabaseHelper(owner);
        }
        return instance;
    }
}
