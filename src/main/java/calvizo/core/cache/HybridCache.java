/*
 * Adds a memory layer over FileCache: values read from files or written by put are also kept in a
 * SizeLimitedMap with their byte size and the same shifted expiry timestamp the file carries. get
 * looks in memory first. When the entry is missing or expired, get falls back to the file and
 * copies what it reads into memory. The map evicts in insertion order once its summed sizes pass
 * memoryLimit, and it synchronizes on itself for each access.
 */
package calvizo.core.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import calvizo.core.net.BitmapUtils;
import calvizo.core.net.DebugFlags;

/**
 * A <code>FileCache</code> that also keeps values in memory, up to <code>memoryLimit</code> bytes. 
 *
 * If caching images, use <code>ImageCache</code> instead.
 * 
 * @param <T> The type of the cache value
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class HybridCache<T> extends FileCache<T> {

	/**
	 * A value of zero or less turns off memory lookups in get and memory stores in cacheFileEntry.
	 */
	protected long memoryLimit = 5 * 1024 * 1024;
	protected SizeLimitedMap<T> memoryCache;
	
	public HybridCache(Context ctx, FileCodec<T> codec) {
		super(ctx, codec);
		memoryCache = new SizeLimitedMap<T>();
		// This replaces FileCache's default disk budget.
		maxSize = 10 * 1024 * 1024;
	}

	@Override
	public T get(String key) {
		MemoryEntry<T> mc = null;
		if(memoryLimit > 0) {
			mc = memoryCache.getEntry(key);
		}
		
		T value = null;
		
		// get falls back to disk when there is no memory entry or when the entry has expired;
		// isStale also drops an expired entry from the map.
		if (isStale(key, mc)) {
			File cacheFile = getFile(key);
			if (cacheFile.exists()) {
				long now = System.currentTimeMillis();
				long validTill = cacheFile.lastModified();
				long ttlTill = validTill - (now - ONE_YEAR_MILLIS);
				if (ttlTill > 0) {
					value = codec.read(cacheFile);
					// It passes the file's own timestamp, so the memory copy expires at the same
					// moment as the file.
					cacheFileEntry(key, cacheFile, validTill, value);
					if (DebugFlags.isEnabled()) {
						Log.d("r2core", "HybridCache: Return from file. key= " + key);
					}
				} 
				else if (!cacheFile.delete()) {
					// Unlike FileCache, this logs even when debug flags are off.
					Log.w("r2core", "Failed to delete " + cacheFile.getAbsolutePath());
				}
			}
		} 
		else {
			if (DebugFlags.isEnabled()) {
				Log.d("r2core", "HybridCache: Return from memory. key= " + key);
			}
			// mc is non-null here, because isStale returns true for null.
			value = mc.value;
		}
		
		return value;
	}

	public void clear() {
		// A fresh map resets totalSize to zero along with the entries.
		memoryCache = new SizeLimitedMap<T>();
		super.clear();
		if (DebugFlags.isEnabled()) {
			Log.d("r2core", "HybridCache: clear() called");
		}
	}

	/**
	 * size counts toward memoryLimit, and lastModified is the shifted expiry that isStale reads.
	 */
	protected void storeEntry(String key, long size, long lastModified, T value){
		MemoryEntry<T> mc = new MemoryEntry<T>();
		mc.size = size;
		mc.lastModified = lastModified;
		mc.value = value;
		memoryCache.putEntry(key, mc);
	}
	
	protected void cacheFileEntry(String key, File cacheFile, long lastModified, T value){
		if (memoryLimit > 0) {
			long size;
			// Bitmaps are accounted by their pixel memory, other values by their file size
			if (value instanceof BitmapHolder) {
				Bitmap bitmap = ((BitmapHolder) value).bitmap;
				// A holder with no bitmap costs nothing against the limit.
				size = bitmap == null ? 0 : BitmapUtils.getByteSize(bitmap);
			}
			else {
				size = cacheFile.length();
			}
			storeEntry(key, size, lastModified, value);
		}
	}

	@Override
	public void put(String key, T value, long ttlMillis) {
		// This repeats FileCache.put instead of calling it, because super.put also calls trimCache
		// and would count this write twice.
		trimCache();
		File cacheFile = getFile(key);
		if (codec.write(cacheFile, value)) {
			long totalTtl = System.currentTimeMillis() - ONE_YEAR_MILLIS + ttlMillis;
			if (totalTtl < 0 || !cacheFile.setLastModified(totalTtl)) {
				Log.w("r2core",
						"Could not change a timestamp of "
								+ cacheFile.getAbsolutePath());
			}
			// The memory entry takes the computed time even when the file time could not be set. A
			// negative value makes the entry stale on the next get.
			cacheFileEntry(key, cacheFile, totalTtl, value);
		}
		if (DebugFlags.isEnabled()) {
			Log.d("r2core", "HybridCache: set() called key= " + key);
		}
	}


	/**
	 * It returns true for a missing entry or for one past its expiry, and it also removes an
	 * expired entry from the map.
	 */
	protected boolean isStale(String key, MemoryEntry<T> memCachedValue) {
		if(memCachedValue == null) {
			return true;
		}
		long now = System.currentTimeMillis();
		long validTill = memCachedValue.lastModified;
		long ttlTill = validTill - (now - ONE_YEAR_MILLIS);
		
		if (ttlTill > 0) {
			return false;
		}
		else {
			// Removed only while it is still the entry read, so a value put meanwhile stays.
			synchronized (memoryCache) {
				if (memoryCache.getEntry(key) == memCachedValue) {
					memoryCache.removeEntry(key);
				}
			}
		}
		
		return true ;
	}
	
	/**
	 * This reaches FileCache.put, which writes and timestamps the file without adding a memory
	 * entry.
	 */
	protected void putToFile(String key, T value, long ttlMillis) {
		super.put(key, value, ttlMillis);
	}
		
	/**
	 * This is a raw LinkedHashMap in insertion order, and totalSize tracks the sum of the
	 * MemoryEntry sizes. get, put and remove go through the typed methods, so every path keeps
	 * totalSize in step.
	 */
	class SizeLimitedMap<E> extends LinkedHashMap {
		private static final long serialVersionUID = 1L;
		private long totalSize = 0;
		
		@SuppressWarnings("unchecked")
		protected boolean removeEldestEntry(Map.Entry eldest) {
			// Eviction is left to evictOldEntries, which keeps totalSize right.
			return false;
		}
		
		private void evictOldEntries() {
			try {
				// The loop is bounded by the starting entry count, so it ends even if a removal
				// frees nothing.
				int setSize = (int) keySet().size();
				
				while (totalSize > HybridCache.this.memoryLimit && setSize > 0) {
					// The first key in iteration is the oldest insertion; a key that is put again
					// keeps its original position.
					String oldestKey = (String) keySet().iterator().next();
					if (oldestKey != null) {
						if (DebugFlags.isEnabled()) {
							Log.d("r2core", "removeOldEntry: key= " + oldestKey);
							Log.d("r2core", "removeOldEntry: totalSize= " + totalSize);
						}
						removeEntry(oldestKey);
					}
					
					setSize--;
				}
			} catch (Exception e) {
				if (DebugFlags.isEnabled()) {
					Log.w("r2core", "removeOldEntry exception occured.", e);
				}
			}
		}

		@SuppressWarnings("unchecked")
		public MemoryEntry<E> removeEntry(Object key) {
			// The lock is reentrant, because eviction runs here while putEntry already holds the
			// same lock.
			synchronized (this) {
				MemoryEntry<E> entry = (MemoryEntry<E>) super.remove(key);
				if (entry != null) {
					totalSize -= entry.size;
				}
				return entry;
			}
		}

		@SuppressWarnings("unchecked")
		public MemoryEntry<E> putEntry(String key, MemoryEntry<E> entry) {
			synchronized (this) {
				// The new size is added before the replaced size is subtracted. Example: with a 5
				// MB limit and 4 MB in use, replacing a 1 MB entry with a 2 MB one gives 6 MB,
				// then 5 MB, which is not over the limit, so nothing is evicted.
				totalSize += entry.size;
				MemoryEntry<E> oldEntry = (MemoryEntry<E>) super.put(key, entry);
				if (oldEntry != null) {
					totalSize -= oldEntry.size;
				}

				if (totalSize > HybridCache.this.memoryLimit) {
					// The entry just added is itself evicted if it is the oldest left, or if it
					// alone exceeds the limit.
					evictOldEntries();
				}
				
				return oldEntry;
			}
		}

		@SuppressWarnings("unchecked")
		public MemoryEntry<E> getEntry(Object key) {
			synchronized (this) {
				return (MemoryEntry<E>) super.get(key);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object get(Object key) {
			return getEntry(key);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Object put(Object key, Object value) {
			// The arguments are cast to String and MemoryEntry, so putting any other types throws
			// ClassCastException.
			return putEntry((String)key, (MemoryEntry) value);
		}
		
		@Override
		public Object remove(Object key) {
			return removeEntry(key);
		}

	}
	
	/**
	 * lastModified holds the same shifted expiry as a file timestamp, not the time of the write.
	 */
	static class MemoryEntry<E> {
		long size;
		long lastModified;
		E value;
	}
}
