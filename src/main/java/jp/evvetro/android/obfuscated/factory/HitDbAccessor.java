/*
 * Returns the one shared HitStore for any non-null context, and null for a null context.
 */
package jp.evvetro.android.obfuscated.factory;

import android.content.Context;

import jp.evvetro.android.obfuscated.provider.HitStore;

public final class HitDbAccessor {
    private static final HitStore STORE = new HitStore();

    public static HitStore getStore(Context context) {
        return context == null ? null : STORE;
    }
}
