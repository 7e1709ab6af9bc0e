/*
 * Loads bitmaps on a shared pool of three threads and hands each one to an ImageViewHandler as a
 * Message. load queues a task. run then optionally downloads bytes from the handler's tag through
 * one shared HTTP client and writes them to the given file if that file does not yet exist. It
 * decodes either the downloaded bytes or, when the layout params give a positive width and height,
 * a subsampled decode of the file. Every decode takes a static lock, so only one decode runs at a
 * time across all workers.
 */
package jp.co.solnevan.android.apps.nailap.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.solnevan.android.apps.nailap.preferences.AppLog;
import jp.co.solnevan.android.apps.nailap.preferences.BitmapConfig;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public final class ImageLoader implements Runnable {

	/**
	 * newFixedThreadPool uses an unbounded queue, so extra requests wait rather than being
	 * rejected.
	 */
	private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

	private static final DefaultHttpClient httpClient;

	static {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Timeouts are 7 s to connect, 30 s for socket reads and 30 s to obtain a pooled
		// connection. Only two connections are allowed in total, so with three workers one can
		// wait for a free connection.
		HttpConnectionParams.setConnectionTimeout(params, 7000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(2));
		ConnManagerParams.setMaxTotalConnections(params, 2);
		ConnManagerParams.setTimeout(params, 30000);
		final SchemeRegistry schemeReg = new SchemeRegistry();
		schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe connection manager lets all pool workers share this single client.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeReg), params);
	}

	/**
	 * Guards decodePath and decodeBytes so bitmap decodes never overlap.
	 */
	private static final Object lock = new Object();

	private ImageViewHandler target;
	private File file;
	private final boolean remote;
	private final boolean cached;
	private final int width;
	private final int height;

	/**
	 * MATCH_PARENT and WRAP_CONTENT are negative, so params using them give non-positive sizes and
	 * turn scaling off in run.
	 */
	private ImageLoader(ImageViewHandler target, File file, boolean remote, boolean cached, ViewGroup.LayoutParams params) {
		this.target = target;
		this.file = file;
		this.remote = remote;
		this.cached = cached;
		this.width = params.width;
		this.height = params.height;
	}

	/**
	 * Reads the whole file into memory, then decodes it through decodeBytes; any error, including
	 * a missing file, is logged and gives null.
	 */
	public static Bitmap decodeFile(File file) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file), 1024 * 8);
			bitmap = decodeBytes(readFully(in));
		} catch (Throwable e) {
			AppLog.debug("ImageLoader", e.getMessage(), e);
		} finally {
			closeQuietly(in);
		}
		return bitmap;
	}

	/**
	 * When BitmapConfig is enabled it overwrites the caller's inPurgeable and inPreferredConfig.
	 * With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
	 */
	public static Bitmap decodePath(String path, BitmapFactory.Options options) {
		synchronized (lock) {
			Bitmap bitmap = null;
			try {
				if (BitmapConfig.isEnabled()) {
					options.inPurgeable = BitmapConfig.isPurgeable();
					options.inPreferredConfig = BitmapConfig.getPreferredConfig();
					bitmap = BitmapFactory.decodeFile(path, options);
				} else {
					bitmap = BitmapFactory.decodeFile(path, options);
				}
			} catch (Throwable e) {
				AppLog.debug("ImageLoader", e.getMessage(), e);
			}
			return bitmap;
		}
	}

	/**
	 * A null array throws inside the try on data.length, so it is logged and null is returned.
	 */
	public static Bitmap decodeBytes(byte[] data) {
		synchronized (lock) {
			Bitmap bitmap = null;
			try {
				if (BitmapConfig.isEnabled()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = BitmapConfig.isPurgeable();
					options.inPreferredConfig = BitmapConfig.getPreferredConfig();
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} else {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} catch (Throwable e) {
				AppLog.debug("ImageLoader", e.getMessage(), e);
			}
			return bitmap;
		}
	}

	/**
	 * Returns the response body as text, or null on RestClientException; other runtime exceptions
	 * reach the caller.
	 */
	private String fetchString(String url) {
		RestTemplate restTemplate = new RestTemplate(false, new HttpComponentsClientHttpRequestFactory(httpClient));
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

		String result = null;
		try {
			result = restTemplate.getForObject(url, String.class);
		} catch (RestClientException e) {
		}
		return result;
	}

	private void deliver(Bitmap bitmap) {
		// This key and message.what 0 must match what ImageViewHandler.handleMessage reads; the
		// bitmap may be null.
		final String name = "com.sybevia.android.commons.bitmap";

		Bundle bundle = new Bundle();
		bundle.putParcelable(name, bitmap);

		Message message = new Message();
		message.what = 0;
		message.setData(bundle);
		// The message is handled on the thread whose Looper the handler is bound to, not on this
		// worker.
		target.sendMessage(message);
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	public static void load(ImageViewHandler target, File file, boolean remote, ViewGroup.LayoutParams params) {
		// Tasks queued here always have cached set to false.
		executor.execute(new ImageLoader(target, file, remote, false, params));
	}

	/**
	 * Copies the stream to its end in 8 KB chunks; the caller stays responsible for closing the
	 * input.
	 */
	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024 * 8);
		try {
			byte[] buffer = new byte[1024 * 8];
			int len;
			while ((len = in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
			return os.toByteArray();
		} finally {
			closeQuietly(os);
		}
	}

	/**
	 * The bytes are written only if createNewFile creates the file, so an existing file is kept as
	 * it is. A failed write deletes the partial file. The decoded bitmap is returned only when
	 * scaling is off; otherwise run decodes from the file. Any exception yields null.
	 */
	private Bitmap fetchBitmap(String url) {
		Bitmap bitmap = null;
		try {
			byte[] bytes = download(url);
			if (bytes != null && file.createNewFile()) {
				file.deleteOnExit();
				BufferedOutputStream os = null;
				boolean written = false;
				try {
					os = new BufferedOutputStream(new FileOutputStream(file), 1024 * 8);
					os.write(bytes);
					os.flush();
					written = true;
				} finally {
					closeQuietly(os);
					if (!written) {
						file.delete();
					}
				}
			}
			if (!(width > 0 && height > 0)) {
				bitmap = decodeBytes(bytes);
			}
		} catch (Throwable e) {
		}
		return bitmap;
	}

	private byte[] download(String url) throws IOException {
		final HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			AppLog.debug("ImageLoader", "[" + httpResponse.getStatusLine().getStatusCode() + "] " + url);
			// On a non-200 status the entity is consumed so its pooled connection is released
			// before null is returned.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || httpResponse.getEntity() == null) {
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
				return null;
			}
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(httpResponse.getEntity());
			try {
				InputStream in = bufferedEntity.getContent();
				try {
					return readFully(in);
				} finally {
					closeQuietly(in);
				}
			} finally {
				bufferedEntity.consumeContent();
			}
		} catch (Throwable e) {
			// Aborting releases the connection after any failure, and the caller sees null rather
			// than an exception.
			httpGet.abort();
			return null;
		}
	}

	/**
	 * First reads only the bounds, then picks the smaller of the width and height ratios as the
	 * sample size. For an 800x600 image into 200x200, the ratios are 4 and 3, so the size is 3. A
	 * ratio is computed only when the width is too large, and a height ratio of 0 cancels it. So
	 * 100x900 and 800x100 both decode at full size.
	 */
	private Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodePath(path, options);

		if (options.outWidth > width || options.outHeight > height) {
			int sample = 0;
			if (options.outWidth > width) {
				sample = options.outWidth / width;
			}
			if (sample > 0) {
				int s = options.outHeight / height;
				if (sample > s) {
					sample = s;
				}
			}
			if (sample != 0) {
				options.inDither = true;
				options.inSampleSize = sample;
			}
		}

		options.inJustDecodeBounds = false;

		Bitmap bitmap = null;
		try {
			bitmap = decodePath(path, options);
		} catch (Throwable e) {
			AppLog.debug("ImageLoader", e.getMessage(), e);
		}
		return bitmap;
	}

	@Override
	public void run() {
		// Scaling applies only when both sizes from the layout params are positive.
		boolean scaled = width > 0 && height > 0;

		Bitmap bitmap = null;
		if (remote) {
			if (cached) {
				String information = fetchString(target.tag);
				bitmap = fetchBitmap(information);
			} else {
				bitmap = fetchBitmap(target.tag);
			}
		}

		// When scaling, the downloaded bitmap is null anyway and the file is decoded instead. A
		// non-remote load with scaling off delivers null.
		bitmap = scaled ? decodeScaled(file.getAbsolutePath()) : bitmap;

		deliver(bitmap);
		// Dropping the references after delivery keeps the finished task from holding the handler,
		// its view or the file.
		target = null;
		file = null;
	}

}
