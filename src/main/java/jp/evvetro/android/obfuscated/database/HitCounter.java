/*
 * Raises the stored hit count for one key by one, through the store from HitDbAccessor.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;

import jp.evvetro.android.obfuscated.factory.HitDbAccessor;
import jp.evvetro.android.obfuscated.model.HitCountRecord;
import jp.evvetro.android.obfuscated.provider.HitStore;

public final class HitCounter {
    public static void incrementHitCount(Context context, String key) {
        HitStore store = HitDbAccessor.getStore(context);
        if (store != null) {
            HitCountRecord record = store.find(context, key);
            // A key with no record is left alone and no record is created, so the first hit of a
            // new key is not counted.
            if (record != null) {
                record.count++;
                store.save(context, record);
            }
        }
    }
}
