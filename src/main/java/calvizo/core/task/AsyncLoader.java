/*
 * Base for background loaders keyed by URL. doInBackground takes the first parameter as the URL.
 * load looks it up in the cache; otherwise it fetches bytes over HTTP, decodes them with the
 * subclass, and caches a non-null result for cacheTime. A fetch failure is stored in lastException
 * and becomes a null result, while fromCache marks a cache hit. The listeners are only stored
 * here, for subclasses to call.
 */
package calvizo.core.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import calvizo.core.cache.Cache;
import calvizo.core.cache.SoftCache;
import calvizo.core.exception.CoreException;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.HttpFetcher;

@TargetApi(4)
public abstract class AsyncLoader<Progress, Result> extends AsyncTask<String, Progress, Result> implements Cloneable {

    protected String url;
    /**
     * Holds the last CoreException from loading; a later successful load does not clear it.
     */
    protected Exception lastException;
    protected Cache<Result> cache;

    /** times in ms */
    protected long cacheTime = TimeUnit.HOURS.toMillis(6);

    /** <tt>true</tt> if data has been loaded from cache. */
    protected boolean fromCache = false;

    protected ResultListener<Result> resultListener;
    protected SuccessListener<Result> successListener;
    protected ErrorListener errorListener;

    public AsyncLoader(Cache<Result> cacheStrategy) {
        // A null strategy falls back to a new SoftCache, so cache is never null after
        // construction.
        if (cacheStrategy == null) {
            cache = new SoftCache<Result>();
        } else {
            cache = cacheStrategy;
        }
    }

    protected Result fetch(String... params) {
        // Only the first parameter is used; an empty array throws ArrayIndexOutOfBoundsException.
        url = params[0];
        return load(url);
    }

    public AsyncLoader<Progress, Result> setCacheTime(long time) {
        cacheTime = time;
        return this;
    }

    /**
     * Sets the listener notified with a successful result.
     *
     * @param listener
     *          the success listener
     */
    public void setSuccessListener(SuccessListener<Result> listener) {
        successListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setResultListener(ResultListener<Result> listener) {
        resultListener = listener;
    }

    // ==========================
    //
    // Store layer
    //
    // ==========================

    protected abstract Result decode(byte[] bytes);

    @SuppressWarnings("unchecked")
    protected Result load(String url) {
        Result result = cache.get(url);
        if (result != null) {
            fromCache = true;
            return result;
        }

        try {
            byte[] body = HttpFetcher.fetchBytes(url);
            result = decode(body);
            if (result != null) {
                cache.put(url, result, cacheTime);
            }
        } catch (CoreException e) {
            lastException = e;
            // Logging happens only with the debug flag on, and is skipped when the cause is an
            // InterruptedException or InterruptedIOException.
            if (DebugFlags.isEnabled() && !(e.getCause() instanceof InterruptedException)
                    && !(e.getCause() instanceof InterruptedIOException)) {
                Log.w("r2core", e);
            }
            result = null;
        }
        return result;
    }

    public interface SuccessListener<T> {
        void onSuccess(T result);
    }

    public interface ErrorListener {
        void onError(String url, Exception lastException);
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }

    /*
     * Inherited
     */

    @Override
    protected Result doInBackground(String... params) {
        return fetch(params);
    }

    @Override
    public Object clone() {
        // Cloning is unsupported at this level and returns null; BitmapTask overrides it to build
        // a fresh task with the same settings.
        Log.e("r2core", "Not supported.");
        return null;
    }

}
