/*
 * Saves a Bitmap as an image in the shared MediaStore and returns its content Uri. For a new
 * image, saveTo builds column values (dates, orientation, title, optional name, description and
 * location, MIME type and a free file path in the app's pictures directory), inserts a row, then
 * compresses the bitmap into that Uri. For a given Uri it only writes the bitmap. When EXIF is
 * enabled, the file path is read back from the row and tagged through ExifWriter.
 */
package com.sybevia.android.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageSaver {

	private final ContentResolver resolver;

	/**
	 * Comes from getExternalFilesDir, which can be null when external storage is unavailable;
	 * buildValues then leaves out the file path.
	 */
	private final File directory;

	private boolean exifEnabled;

	private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

	private int quality = 100;

	private String dateFormat = "'IMG_'yyyyMMdd_HHmmss";

	private String title;

	private String description;

	private String displayName;

	private String fileName;

	private Location location;

	private Boolean flash;

	private int orientation;

	public ImageSaver(final Context context) {
		resolver = context.getContentResolver();
		directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	private ContentValues buildValues(final long timeMillis) {
		final ContentValues values = new ContentValues();
		// DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds, so 1500 ms stores 1
		// and 1500.
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeMillis / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeMillis);
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);

		// The formatted time names the file and is the fallback title when no title is set.
		final String date = new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(timeMillis));
		if (!TextUtils.isEmpty(title)) {
			values.put(MediaStore.Images.ImageColumns.TITLE, title);
		} else {
			values.put(MediaStore.Images.ImageColumns.TITLE, date);
		}
		if (!TextUtils.isEmpty(displayName)) {
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
		}
		if (!TextUtils.isEmpty(description)) {
			values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
		}
		if (location != null) {
			values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
		}

		String ext = "png";
		if (Bitmap.CompressFormat.PNG.equals(format)) {
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
			ext = "png";
		} else if (Bitmap.CompressFormat.JPEG.equals(format)) {
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			ext = "jpg";
		} else {
			// Formats other than PNG and JPEG are rejected here, before any row is inserted.
			throw new IllegalArgumentException();
		}

		if (directory != null && !TextUtils.isEmpty(directory.toString())) {
			// Two saves within the same second get a numbered suffix so their paths differ.
			File file = new File(directory, date + "." + ext);
			// Suffixes start at 1 and the first unused one wins: with name.png and name_1.png
			// present, the path becomes name_2.png.
			for (int n = 1; file.exists(); n++) {
				file = new File(directory, date + "_" + n + "." + ext);
			}
			values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		}

		return values;
	}

	private void writeBitmap(final Uri uri, final Bitmap bitmap, final long timeMillis) throws IOException {
		final OutputStream stream = resolver.openOutputStream(uri);
		try {
			if (!bitmap.compress(format, quality, stream)) {
				throw new IOException("Failed to compress the image");
			}
		} finally {
			// Close errors are swallowed so they cannot replace the IOException raised for a
			// failed compression.
			try {
				stream.close();
			} catch (final IOException e) {
			}
		}

		// EXIF is written only after the stream is closed, so ExifInterface reads the fully
		// written file; it needs API 5 or later.
		if (exifEnabled && Integer.parseInt(Build.VERSION.SDK) >= 5) {
			final Cursor c = resolver.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						final String path = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
						ExifWriter.writeExif(path, new Date(timeMillis), orientation, flash, location);
					}
				} finally {
					c.close();
				}
			}
		}
	}

	public Uri save(final Bitmap bitmap) throws IOException {
		return saveTo(null, bitmap);
	}

	public Uri saveTo(Uri uri, final Bitmap bitmap) throws IOException {
		// One timestamp feeds both the MediaStore dates and the EXIF date, so the two agree.
		final long timeMillis = System.currentTimeMillis();
		if (uri == null) {
			final ContentValues values = buildValues(timeMillis);
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			writeBitmap(uri, bitmap, timeMillis);
		} else {
			writeBitmap(uri, bitmap, timeMillis);
		}
		return uri;
	}

	public ImageSaver setFormat(final Bitmap.CompressFormat format) {
		this.format = format;
		return this;
	}

	public ImageSaver setFileName(final String fileName) {
		this.fileName = fileName;
		return this;
	}

}
