package jp.evvetro.android.obfuscated.task;

import jp.evvetro.android.obfuscated.file.Logger;

/**
 * Runs a database body and blocks the caller until it is done. Bodies run one at a time, so the
 * stores never touch their databases from two threads at once. A body overrides perform(), or
 * compute() when it declares no result type. A body that throws is logged and gives null, which
 * every store reads as its failure value.
 */
public abstract class BlockingTask<T> {
    private static final Object LOCK = new Object();

    @SuppressWarnings("unchecked")
    protected T perform() throws Exception {
        return (T) compute();
    }

    protected Object compute() throws Exception {
        return null;
    }

    public T execute() {
        synchronized (LOCK) {
            try {
                return perform();
            } catch (Exception e) {
                Logger.e();
                return null;
            }
        }
    }

    public T runAndWait() {
        return execute();
    }
}
