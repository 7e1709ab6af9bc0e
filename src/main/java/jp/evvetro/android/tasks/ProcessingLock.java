package jp.evvetro.android.tasks;

import android.content.Context;

/**
 * Held while the SDK (re)initialises its data at service start; geo-area events are not
 * recorded meanwhile.
 */
public final class ProcessingLock {
    private static final ProcessingLock INSTANCE = new ProcessingLock();

    private boolean locked;

    public static ProcessingLock getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void lock() {
        locked = true;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized void release() {
        locked = false;
    }
}
