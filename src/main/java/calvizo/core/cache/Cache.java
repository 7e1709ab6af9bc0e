/*
 * Declares a string-keyed store with a time to live per entry and a full clear.
 */
package calvizo.core.cache;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.DONUT)
public interface Cache<T> {
	public T get(String key);
	public void clear();
	public void put(String key, T value, long ttl);
}
