package calvizo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import calvizo.core.exception.CoreException;
import calvizo.core.net.BitmapUtils;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.FileUtils;
import calvizo.core.net.StringUtils;

/**
 * A {@link Cache} implementation which is suitable for caching
 * bitmaps.
 * 
 * Values put into this cache are image files or bitmap holders, which are written
 * to a file. Decoded bitmaps are kept in memory as well.
 * 
 * If any image processing is required, use {@code setDecoder} to replace
 * {@link BitmapFactory} and implement the desired processing in {@code decode}.
 * 
 * By default {@code get} decodes images with the RGB_565 configuration. To use the
 * default configuration of the decoder, call {@code loadBitmap(key, false)}.
 *
 * The key can also contain a sample size of a bitmap, encoded to the beginning
 * of the actual key:
 *
 *      String imageKey = ImageCache.buildKey(baseKey, sampleSize);
 *      cache.getBitmap(imageKey);
 */
public class ImageCache extends HybridCache<Object> {
	
	private static class ImageKey {
	    String imageKey;
	    String cacheKey;
	    int sampleSize;
	}

	public static String buildKey(String baseKey, int sampleSize)
	{
	    if (sampleSize > 0) {
	        baseKey = sampleSize + "@" + baseKey;
	    }
	    if (DebugFlags.isEnabled()) {
	        Log.d("r2core", "Generated image cache key : " + baseKey);
	    }
	    return baseKey;
	}
	
	private static ImageKey parseKey(String imageKey)
	{
	    ImageKey key = new ImageKey();
	    // Limit 2 keeps any later '@' in the base key: "2@x@y" gives 2 and "x@y". Text before the
	    // first '@' must be an integer, or parseInt throws NumberFormatException.
	    String[] parts = imageKey.split("@", 2);
	    if (parts.length < 2) {
	        key.sampleSize = 0;
	        key.imageKey = imageKey;
	    }
	    else {
	        key.sampleSize = Integer.parseInt(parts[0]);
	        key.imageKey = parts[1];
	    }
	    // Memory entries are kept per sample size, but disk uses imageKey only. All sample sizes
	    // share one file and each is decoded from it separately. "0@a" maps to "a".
	    if (key.sampleSize < 1) {
	        key.cacheKey = key.imageKey;
	    }
	    else {
	        key.cacheKey = imageKey;
	    }
	    
	    return key;
	}
	
	public ImageCache(Context context) {
		this(context, new BitmapCodec());
	}
	
	public ImageCache(Context context, BitmapCodec codec) {
		super(context, codec);
	}

	@Override
	public Object get(String key) {
		return getBitmap(key);
	}
	
	public HybridCache.BitmapHolder getBitmap(String key) {
	    return loadBitmap(key, true);
	}
	
	public HybridCache.BitmapHolder loadBitmap(String key, boolean preferredConfigRGB565) {
		HybridCache.BitmapHolder value = null;
		
		// Keys rejected by StringUtils.isEmpty give null.
		if (!StringUtils.isEmpty(key)) {
			if (DebugFlags.isEnabled()) {
				Log.d("r2core", "ImageCache#get key:" + key + " usePreferredConfig:" + Boolean.toString(preferredConfigRGB565));
			}
			
			ImageKey imageKey = parseKey(key);
			HybridCache.BitmapHolder cachedValue = getFromMemory(imageKey.cacheKey);

			if(cachedValue != null) {
				value = cachedValue;
			}
			else {
				File file = getFromDisk(imageKey.imageKey);
				if (file != null) {
					BitmapCodec codec = (BitmapCodec) this.codec;
                    if (imageKey.sampleSize > 0) {
                        value = codec.decodeFileSampled(file, imageKey.sampleSize, preferredConfigRGB565);
                    }
                    else {
                        value = codec.decodeFile(file, preferredConfigRGB565);
                    }
					// The decoded bitmap is kept in memory under the sample-specific key and
					// expires with the file.
					cacheFileEntry(imageKey.cacheKey, file, file.lastModified(), value);
				}
			}
		}
		
		return value;
	}
	
	protected HybridCache.BitmapHolder getFromMemory(String key) {
		HybridCache.MemoryEntry<Object> mc = memoryCache.getEntry(key);
		HybridCache.BitmapHolder value = null;

		if (isStale(key, mc)) {
		} else {
			if (DebugFlags.isEnabled()) {
				Log.d("r2core", "HybridCache: Return from memory. key= " + key);
			}
			value = (HybridCache.BitmapHolder) mc.value;
		}
		
		return value;
	}
	
	protected File getFromDisk(String key) {
		File value = null;
		File cacheFile = getFile(key);
		if (cacheFile.exists()) {
			long now = System.currentTimeMillis();
			long validTill = cacheFile.lastModified();
			long ttlTill = validTill - (now - ONE_YEAR_MILLIS);
			if (ttlTill > 0) {
				value = cacheFile;
			} 
			else if (!cacheFile.delete() && DebugFlags.isEnabled()) {
				Log.w("r2core", "Failed to delete " + cacheFile.getAbsolutePath());
			}
		}
		return value;
	}
	
	/**
	 * Checks disk only, and deletes the file if it has expired.
	 */
	public boolean isCached(String key) {
		return getFromDisk(key) != null;
	}
	
	public void setDecoder(BitmapDecoder decoder) {
		// Wraps the public interface for the codec. The cast relies on both constructors
		// installing a BitmapCodec.
		BitmapCodec.Decoder adapter = new DecoderAdapter(decoder);
		((BitmapCodec) this.codec).setDecoder(adapter);
	}
	
	@Override
	public void put(String key, Object value, long ttlMillis) {
		if(value == null){
			return;
		}

		HybridCache.BitmapHolder valueBitmap = null;
		// A File value is only stamped, and only if it already is getFile(key). Values of other
		// types are ignored.
		if(value instanceof File) {
			putToFile(key, value, ttlMillis);
		}
		else if(value instanceof HybridCache.BitmapHolder){
			// The file is named after the part past any sample prefix, as loadBitmap reads it.
			String fileKey = parseKey(key).imageKey;
			File cacheFile = getFile(fileKey);
			valueBitmap = (HybridCache.BitmapHolder) value;
			BitmapUtils.saveBitmap(valueBitmap, cacheFile);
			// putToFile does not touch memory, so the old memory entry for this key is dropped and the
			// next load decodes from the file.
			putToFile(fileKey, cacheFile, ttlMillis);
			memoryCache.removeEntry(parseKey(key).cacheKey);
		}

	}
	
	/**
	 * @param key the key of the bytes
	 * @param bytes the byte array out of which to create the Bitmap
	 * @param preferredConfigRGB565 If true, use RGB565, otherwise the default configuration
	 * @return the holder of the decoded Bitmap
	 */
	public HybridCache.BitmapHolder putBytes(String key, byte[] bytes, boolean preferredConfigRGB565) {
        ImageKey imageKey = parseKey(key);
		BitmapCodec codec = (BitmapCodec) this.codec;
		
		HybridCache.BitmapHolder bitmapHolder = null;
        if (imageKey.sampleSize > 0) {
            bitmapHolder = codec.decodeBytesSampled(bytes, imageKey.sampleSize, preferredConfigRGB565);
        }
        else {
            bitmapHolder = codec.decodeBytes(bytes, preferredConfigRGB565);
        }
		
		long byteSize = BitmapUtils.getByteSize(bitmapHolder.bitmap);
		// Nothing is written to disk. The expiry is the current time, which the one-year shift
		// keeps valid in memory for about a year.
		long lastModified = Calendar.getInstance().getTimeInMillis();
		storeEntry(imageKey.cacheKey, byteSize, lastModified, bitmapHolder);
		
		return bitmapHolder;
	}
	
	private static class BitmapCodec implements HybridCache.FileCodec<Object> {
		private Decoder decoder = null;
		
		/**
		 * Returns null when the file cannot be read.
		 */
		private HybridCache.BitmapHolder decodeFileSampled(File file, int sampleSize, boolean preferredConfigRGB565) {
			HybridCache.BitmapHolder value = null;
		    
			byte[] bytes;
            try {
                bytes = FileUtils.readFileBytes(file);
            }
            catch (CoreException e) {
                if (DebugFlags.isEnabled()) {
                    Log.w("r2core", "Failed to read from " + file.getAbsolutePath(), e);
                }
                return value;
            }

            value = decodeBytesSampled(bytes, sampleSize, preferredConfigRGB565);
			return value;
		}
		
		private HybridCache.BitmapHolder decodeFile(File file, boolean preferredConfigRGB565) {
		    return decodeFileSampled(file, -1, preferredConfigRGB565);
		}
		
		
		private HybridCache.BitmapHolder decodeBytesSampled(byte[] bytes, int sampleSize, boolean preferredConfigRGB565) {
			HybridCache.BitmapHolder value = new HybridCache.BitmapHolder();
			
			// A custom decoder ignores both the sample size and the RGB_565 preference.
			if (decoder != null) {
				value.bitmap = decoder.decode(bytes);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = BitmapUtils.calculateSampleSize(bytes, sampleSize);
				if(preferredConfigRGB565) {
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				}

				options.inPurgeable = true;
				value.bitmap = BitmapUtils.decodeSafely(bytes, options);
			}
			
			return value;
		}
		
		private HybridCache.BitmapHolder decodeBytes(byte[] bytes, boolean preferredConfigRGB565) {
	        return decodeBytesSampled(bytes, -1, preferredConfigRGB565);
		}

		private static interface Decoder {
			public Bitmap decode(byte[] bitmapData);
		}
		
		private BitmapCodec setDecoder(Decoder decoder) {
			this.decoder = decoder;
			return this;
		}
	
		public Object read(File file) {
			return readBitmap(file);
		}
		
		public HybridCache.BitmapHolder readBitmap(File file) {
			// Plain reads always prefer RGB_565 and use no sample size.
			return decodeFileSampled(file, -1, true);
		}

		@Override
		public boolean write(File file, Object bitmapHolder) {
			// Writes nothing. It reports success only when the value is a File at the target path,
			// so put just stamps that file. A non-File value throws ClassCastException.
			return bitmapHolder != null 
					&& file != null
					&& StringUtils.nullSafeEquals(file.getAbsolutePath(), ((File)bitmapHolder).getAbsolutePath());
		}
	}
	
	private static class DecoderAdapter implements BitmapCodec.Decoder {

		BitmapDecoder decoder;
		
		private DecoderAdapter(BitmapDecoder decoder) {
			this.decoder = decoder;
		}
		
		@Override
		public Bitmap decode(byte[] bitmapData) {
			return decoder.decode(bitmapData);
		}
		
	}
	
	public static interface BitmapDecoder {
		public Bitmap decode(byte[] bitmapData);
	}

}
