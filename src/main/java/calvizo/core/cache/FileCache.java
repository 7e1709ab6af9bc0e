/*
 * Stores each value in its own file under one directory, using a FileCodec supplied by the caller
 * to convert values to and from files. put writes through the codec and then sets the file's
 * timestamp to mark expiry. get compares that timestamp with the current time: it reads through
 * the codec while the entry is valid and deletes the file otherwise. A write counter shared by all
 * instances periodically starts an AsyncTask that sorts files newest first and deletes those
 * beyond the byte budget. clear and that task both lock the directory File object.
 */
package calvizo.core.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import calvizo.core.net.DebugFlags;

/**
 * A <code>Cache</code> that stores its entries on the file system. 
 *
 * If caching image files, use <code>ImageCache</code> instead.
 * 
 * The expiry of an entry is kept as the modification time of its file, shifted back by one year.
 * Periodically (every WRITE_TRIM_INTERVAL calls of <code>put</code>) a background task keeps the
 * most recently modified files up to <code>maxSize</code> bytes and deletes the rest.
 *  
 * @param <T> Type of the cache value 
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class FileCache<T> implements Cache<T> {
	/**
	 * These are 365 days in milliseconds. Subtracting them from now lets a file timestamp in the
	 * past still mark an expiry in the future.
	 */
	protected static final long ONE_YEAR_MILLIS = 31536000000L;
	
	protected File cacheDir;
	/**
	 * This is the byte budget CleanTask keeps; HybridCache raises it.
	 */
	protected long maxSize = 1000000L;
	private static final int WRITE_TRIM_INTERVAL = 100; 
	/**
	 * It is static, so puts on every FileCache instance add to one count toward the trim interval.
	 */
	private static final AtomicInteger writeCounter = new AtomicInteger(0);
	protected FileCodec<T> codec;
	
	/**
	 * write returns false when nothing was stored, and put then leaves the file timestamp
	 * unchanged.
	 */
	public static interface FileCodec<E> {
		public E read(File file);
		public boolean write(File file, E value);
	}
	
	/**
	 * HybridCache charges a holder against its memory limit by BitmapUtils.getByteSize of the
	 * bitmap, not by file length.
	 */
	public static class BitmapHolder {
		public int quality;
		public Bitmap.CompressFormat compressFormat;
		public Bitmap bitmap;
	}
	
	public FileCache(Context ctx, FileCodec<T> codec) {
		setCacheDir(new File(ctx.getCacheDir(), "r2cache"));
		this.codec = codec;
	}
	
	public T get(String key) {
		File cacheFile = getFile(key);
		if (cacheFile.exists()) {
			long now = System.currentTimeMillis();
			long validTill = cacheFile.lastModified();
			// This is positive while the stored time is later than one year ago, that is, before
			// expiry. Example: a put with ttl 60000 stores now minus one year plus 60000. A read
			// 10 s later gives 50000, so the entry is valid; after 60 s the result is zero or less
			// and the file is deleted.
			long ttlTill = validTill - (now - ONE_YEAR_MILLIS);
			if (ttlTill > 0) {
				return codec.read(cacheFile);
			}
			else if (!cacheFile.delete()) {
				if (DebugFlags.isEnabled()) {
					Log.w("r2core", "Failed to delete " + cacheFile.getAbsolutePath());
				}
			}
		}
		return null;
	}
	
	public FileCache<T> setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
		// The empty branch runs when the directory exists or was just created; only a failed
		// creation is logged.
		if (this.cacheDir.exists() || this.cacheDir.mkdirs()) {
		}
		else {
			if (DebugFlags.isEnabled()) {
				Log.w("r2core", "Failed to create " + this.cacheDir.getAbsolutePath());
			}
		}
		return this;
	}
	
	public void clear() {
		// This locks the same directory object that CleanTask locks, so a clear and a trim never
		// list and delete at the same time.
		synchronized(cacheDir) {
			File[] files = cacheDir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}

			for (File file : files) {
				if(file.exists()) {
					if(!file.delete()) {
						// A file that cannot be deleted now is scheduled for deletion when the VM
						// exits.
						file.deleteOnExit();
					}
				}
			}
		}
	}
	
	public void put(String key, T value, long ttlMillis) {
		// The count runs before the write, so a trim may run in the background while this file is
		// being written.
		trimCache();
		File cacheFile = getFile(key);
		if (codec.write(cacheFile, value)) {
			long totalTtl = System.currentTimeMillis() - ONE_YEAR_MILLIS + ttlMillis;
			// A negative time cannot be set. In that case, or when setting fails, the file keeps
			// its write time, which reads as valid for about one more year.
			if(totalTtl < 0 || !cacheFile.setLastModified(totalTtl)) {
				if (DebugFlags.isEnabled()) {
					Log.w("r2core", "Could not change a timestamp of " + cacheFile.getAbsolutePath());
				}
			}
		}
	}
	
	public File getFile(String key) {
		// Keys with the same String.hashCode map to the same file.
		return new File(cacheDir, Integer.toHexString(key.hashCode()));
	}
	
	protected void trimCache() {
		// getAndAdd returns the old count. The first put sees 0 and starts a trim, and set(1)
		// restarts the cycle. The next puts see 1 to 99, and the one after sees 100 and trims
		// again, so a trim runs once every 100 puts.
		int writes = writeCounter.getAndAdd(1);
		if (writes % WRITE_TRIM_INTERVAL == 0) {
			writeCounter.set(1);
			CleanTask clean = new CleanTask(maxSize);
			try {
			// If the task is rejected, this trim is skipped and the next one waits for another
			// full interval.
			clean.execute(cacheDir);
			}
			catch(RejectedExecutionException e) {
				// The clean-up is skipped if the task cannot be scheduled
			}
		}
	}
	
	protected static class CleanTask extends AsyncTask<File, Void, Void> {
		private final long maxBytes;
		
		CleanTask(long maxBytes) {
			this.maxBytes = maxBytes;
		}
		
		protected Void cleanFiles(File... dirs) {
			long totalSize = 0;
			for(File dir : dirs) {
				try {
					synchronized(dir) {
						File[] files = dir.listFiles();
						if(files == null || files.length == 0) {
							continue;
						}
						
						// The comparator sorts the newest files first, so the oldest files are the
						// ones deleted.
						Arrays.sort(files, new ModifiedTimeComparator());
						
						for(File file : files) {
							// The check comes before the add, so the kept files can exceed
							// maxBytes by one file. Example: with maxBytes 1000 and sizes 600,
							// 600, 100 newest first, the total reaches 1200 after two files and
							// the third is deleted.
							if(totalSize > maxBytes) {
								if(file.exists()) {
									if(!file.delete()) {
										file.deleteOnExit();
									}
								}
							}
							else {
								totalSize += file.length();
							}
						}
					}
				}
				catch(Exception e) {
					if (DebugFlags.isEnabled()) {
						Log.w("r2core", "CleanTask", e);
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected Void doInBackground(File... dirs) {
			return cleanFiles(dirs);
		}
		
		private static final class ModifiedTimeComparator implements Serializable, Comparator<File> {
			private static final long serialVersionUID = 1L;

			/**
			 * It returns 1 when f1 is older, which reverses the natural order; equal times compare
			 * as 0.
			 */
			public int compareFiles(File f1, File f2) {
				long f1Modified = f1.lastModified();
				long f2Modified = f2.lastModified();

				if (f1Modified < f2Modified) {
					return 1;
				} 
				else {
					if (f1Modified > f2Modified) {
						return -1;
					} 
					else {
						return 0;
					}
				}
			}
			
			public int compare(File f1, File f2) {
				return compareFiles(f1, f2);
			}
		}
	}
}
