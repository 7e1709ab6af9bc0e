/*
 * Writes capture metadata into an existing image file through ExifInterface: date and time, device
 * maker and model, orientation, an optional flash flag, and an optional GPS position plus GPS
 * date. A null date, flash or location leaves those tags unwritten, and the changes reach the file
 * only when saveAttributes runs at the end.
 */
package com.sybevia.android.media;

import android.annotation.TargetApi;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@TargetApi(5)
public final class ExifWriter {

	/**
	 * Turns a nonnegative decimal degree value into EXIF rational degrees, minutes and seconds,
	 * with the seconds kept in thousandths and truncated; for example 10.25 gives
	 * 10/1,15/1,0/1000.
	 */
	private static String toExifCoordinate(double coordinate) {
		final double d = Math.floor(coordinate);
		final double u = (coordinate - d) * 60.0;
		final double m = Math.floor(u);
		final double s = (coordinate - d - m / 60.0) * 3600.0;
		final String degrees = String.valueOf((int) d);
		final String minutes = String.valueOf((int) m);
		final String seconds = String.valueOf((int) (s * 1000));
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}

	public static void writeExif(String filePath, Date datetaken, int orientation, Boolean flash, Location location) throws IOException {
		final ExifInterface exif = new ExifInterface(filePath);
		if (datetaken != null) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
			exif.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(datetaken));
		}
		exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
		exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		if (flash != null) {
			exif.setAttribute(ExifInterface.TAG_FLASH, String.valueOf(flash.booleanValue() ? 1 : 0));
		}
		if (location != null) {
			// Coordinates are passed as absolute values and the hemisphere goes into the reference
			// tag, so a latitude of -10.25 becomes S with 10/1,15/1,0/1000.
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(Math.abs(location.getLatitude())));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(Math.abs(location.getLongitude())));
			if (datetaken != null) {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd", Locale.ENGLISH);
				exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, sdf.format(datetaken));
			}
		}
		exif.saveAttributes();
	}

}
