package calvizo.core.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.InterruptedIOException;

import calvizo.core.cache.FileCache.BitmapHolder;
import calvizo.core.cache.ImageCache;
import calvizo.core.exception.CoreException;
import calvizo.core.net.BitmapUtils;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.FileUtils;
import calvizo.core.net.HttpFetcher;

/**
 * Bitmap task to load and cache bitmap from specified URL. It could also be used as a cheap image viewer with decoder
 * and listeners.
 * <p>
 * When the bitmap is not in memory cache, the fetched bytes are stored in the cache file and the bitmap is loaded from
 * the cache when the result is delivered. {@code onError} is called if the cache contains no entry for <em>url</em>
 * even after download.
 */
public class BitmapTask extends AsyncLoader {

    /**
     * Compress format for intermediate cache file if specified.
     *
     * @see #quality
     */
    @Deprecated
    protected Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Compress quality for intermediate cache file if specified.
     *
     * @see #compressFormat
     */
    @Deprecated
    protected int quality = 100;

    /** Whether to use memory cache. */
    protected boolean useMemoryCache = true;

    /** The max size for bitmaps. 480 by default. */
    protected int maxSize = 480;

    /**
     * Optional; post-processes each delivered bitmap and is installed on the ImageCache as its
     * byte decoder.
     */
    protected BitmapDecoder decoder;

    /**
     * Constructs bitmap task instance.
     *
     * @param cache
     *          Store specified bitmaps.
     * @param maxSize
     *          The max size for bitmaps.
     * @param useMemoryCache
     *          Whether to use memory cache.
     * @param resultListener
     *          Several bitmap results if present for one url key when there is no {@link SuccessListener}.
     * @param errorListener
     *          Notify an earliest error happened for one url during bitmap loading if present when there is no success
     *          listener.
     * @param successListener
     *          Notify a luckiest success happened for one url during bitmap loading if present.
     */
    public BitmapTask(ImageCache cache, int maxSize, boolean useMemoryCache, ResultListener<BitmapHolder> resultListener,
            ErrorListener errorListener, SuccessListener<BitmapHolder> successListener) {
        // cache must be non-null: AsyncLoader replaces null with a SoftCache, and every ImageCache
        // cast in this class would then throw.
        super(cache);
        this.maxSize = maxSize;
        this.useMemoryCache = useMemoryCache;
        setResultListener(resultListener);
        setErrorListener(errorListener);
        setSuccessListener(successListener);
    }

    /**
     * Loads bitmap from sepcified url.
     *
     * @param url
     *          URL to specify content.
     * @return The bitmap if found in memory cache, or decoded from fetched bytes when storing them failed; otherwise
     *         null, and the result is looked up again in {@link #deliverResult(BitmapHolder)}.
     * @see #lastException
     * @see #fromCache
     */
    protected BitmapHolder loadBitmap(String url) {
        ImageCache cache = (ImageCache) this.cache;
        // The key includes maxSize, so one URL cached at two max sizes gives two separate entries.
        String cacheKey = ImageCache.buildKey(url, maxSize);
        BitmapHolder holder = cache.loadBitmap(cacheKey, useMemoryCache);
        if (holder != null) {
            fromCache = true;
            return holder; // shortcut to avoid query cache again
        }

        // The downloaded file is keyed by url alone; when it exists, decoding is left to
        // deliverResult.
        File cacheFile = cache.getFile(url);
        if (cacheFile.exists()) {
            fromCache = true;
            // Null here means "look the result up again in deliverResult", not failure.
            return null;
        }

        // fetch bitmap if all caches fail
        byte[] bytes = null;
        try {
            bytes = HttpFetcher.fetchBytes(url);
            // The parent directory must exist before the file write, or the write fails.
            if (!cacheFile.getParentFile().exists()) {
                cacheFile.getParentFile().mkdirs();
            }
            FileUtils.writeBytesToFile(bytes, cacheFile);
            // Null tells deliverResult to find the registered file and decode it there.
            cache.put(url, cacheFile, cacheTime);
            return null;
        } catch (CoreException e) {
            lastException = e;
            // Interruptions, as when a running task is cancelled, are not logged.
            if (DebugFlags.isEnabled() && !(e.getCause() instanceof InterruptedException)
                    && !(e.getCause() instanceof InterruptedIOException)) {
                Log.w("r2core", e);
            }
            // Non-null bytes mean the fetch worked but storing failed, so the bytes are decoded
            // straight into memory.
            return bytes == null ? null : cache.putBytes(cacheKey, bytes, useMemoryCache);
        }
    }

    protected BitmapHolder decodeBitmap(byte[] bytes) {
        return null;
    }

    /**
     * Also installs the decoder on the ImageCache so cached bytes decode through it; null leaves
     * the cache's decoder as it was.
     */
    public BitmapTask setSuccessListener(BitmapDecoder decoder) {
        this.decoder = decoder;
        if (decoder != null) {
            BitmapDecoderAdapter decoderAdapter = new BitmapDecoderAdapter(decoder);
            ((ImageCache) cache).setDecoder(decoderAdapter);
        }
        return this;
    }

    /**
     * Deliver message to appropriate listener according to specified priority.
     *
     * @param holder
     *          the value via {@link #loadBitmap(String)} or via {@link #onPostExecute(Object)} when it's a success
     *          request; {@code null} otherwise.
     */
    protected void deliverResult(BitmapHolder holder) {
        // A non-null holder came from the memory cache or an in-memory decode and is delivered
        // directly.
        if (holder != null) {
            if (decoder != null) {
                holder.bitmap = decoder.postProcess(holder.bitmap);
            }
            // successListener takes precedence; resultListener is used only when there is no
            // success listener.
            if (successListener != null) {
                successListener.onSuccess(holder);
            } else if (resultListener != null) {
                resultListener.onResult(holder);
            }
        } else if (errorListener != null || decoder != null || successListener != null || resultListener != null) {
            // when the response has no body even if there's not any async or sync exception during load data or decode,
            // we still need to force the listener to get the exception callback.
            ImageCache cache = (ImageCache) this.cache;
            // Nothing cached for url means the download or store failed; lastException may still
            // be null.
            if (!cache.isCached(url)) {
                if (errorListener != null) {
                    errorListener.onError(url, lastException);
                }
                return;
            }

            if (decoder != null || successListener != null || resultListener != null) {
                String cacheKey = ImageCache.buildKey(url, maxSize);
                // Same size-specific key as loadBitmap, so the entry decoded here is shared with
                // later loads.
                holder = cache.loadBitmap(cacheKey, useMemoryCache);
                if (holder == null) { // decode fails
                    // the exception kept during async execution is not passed to the callback in such situation.
                    lastException = null;
                    if (errorListener != null) {
                        errorListener.onError(url, lastException);
                    }
                } else {
                    if (decoder != null) {
                        holder.bitmap = decoder.postProcess(holder.bitmap);
                    }
                    // Cache hits go to successListener; a fresh download goes to resultListener, or
                    // to successListener when there is no resultListener.
                    if (successListener != null && (fromCache || resultListener == null)) {
                        successListener.onSuccess(holder);
                    } else if (resultListener != null) {
                        resultListener.onResult(holder);
                    }
                }
            }
        }
    }

    /*
     * Inherited
     */

    @Override
    protected Object load(String url) {
        return loadBitmap(url);
    }

    @Override
    protected Object decode(byte[] bytes) {
        return decodeBitmap(bytes);
    }

    @Override
    public Object clone() {
        // An AsyncTask runs only once, so a fresh instance with the same settings and decoder is
        // built for each rerun.
        return new BitmapTask((ImageCache) cache, maxSize, useMemoryCache, resultListener, errorListener,
                successListener).setSuccessListener(decoder).setCacheTime(cacheTime);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread, so every listener callback is made there.
        deliverResult((BitmapHolder) result);
    }

    /**
     * Post processes before result listener callback.
     *
     * @see BitmapTask
     */
    public static class BitmapDecoder {

        /**
         * Zero or less means no down-sampling in calculateSampleSize.
         */
        int maxWidth;

        public Bitmap postProcess(Bitmap bitmap) {
            return bitmap;
        }

        public Bitmap decodeBytes(byte[] bytes) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Lets older platforms reclaim pixel memory and re-decode on demand.
            options.inPurgeable = true;
            options.inSampleSize = BitmapUtils.calculateSampleSize(bytes, maxWidth);
            return BitmapUtils.decodeSafely(bytes, options);
        }

    }

    /**
     * Bridges BitmapDecoder to the interface the ImageCache expects.
     */
    private static class BitmapDecoderAdapter implements ImageCache.BitmapDecoder {

        final BitmapDecoder decoder;

        private BitmapDecoderAdapter(BitmapDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public Bitmap decode(byte[] bytes) {
            return decoder.decodeBytes(bytes);
        }

    }

}
