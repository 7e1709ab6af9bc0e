package calvizo.core.cache;

import android.annotation.TargetApi;
import android.os.Build;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>Cache</code> implementation that keeps its values in memory only. 
 * Values are stored as <code>SoftReference</code>s.
 * 
 * <b>This implementation of <code>Cache</code> works only in a single process mode.</b>
 * 
 * @param <T> The type of the cache value
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class SoftCache<T> implements Cache<T> {
	private final ConcurrentHashMap<String, SoftReference<SoftEntry<T>>> entries = 
		new ConcurrentHashMap<String, SoftReference<SoftEntry<T>>>();
	
	public T get(String key) {
		SoftReference<SoftEntry<T>> m = entries.get(key);
		if (m != null) {
			SoftEntry<T> e = m.get();
			// A value reclaimed by the garbage collector, or at or past its expiry, counts as a
			// miss, and its key is removed.
			if (e != null && System.currentTimeMillis() < e.expiry) {
				return e.value;
			}
			entries.remove(key, m);
		}
		return null;
	}

	public void clear() {
		entries.clear();
	}
	
	public void put(String key, T value, long ttlMillis) {
		SoftEntry<T> e = new SoftEntry<T>();
		e.value = value;
		// A ttl of 0 or less expires at once. A ttl large enough to overflow the sum wraps
		// negative and never hits.
		e.expiry = System.currentTimeMillis() + ttlMillis;
		entries.put(key, new SoftReference<SoftEntry<T>>(e));
	}
	
	static class SoftEntry<E> {
		long expiry;
		E value;
	}
}
