/*
 * Holds a search position as latitude and longitude strings plus a location type, all set by the
 * constructor.
 */
package jp.co.solnevan.android.apps.nailap.model;

public class SalonSearchLocation {
	public String mLatitude;
	public String mLongitude;
	public String mLocationType;
	
	public SalonSearchLocation(String aLatitude, String aLongitude, String aLocationType) {
		mLatitude = aLatitude;
		mLongitude = aLongitude;
		mLocationType = aLocationType;
	}
}
