/*
 * Extends the geo-area parcel layout with a list of vertex Locations written after the base
 * fields. CREATOR rebuilds the object through the private parcel constructor.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygonal geo-area: its vertices in order.
 */
public class PPGeoAreaPolygon extends PPGeoArea {

	private final List<Location> locations;

	public PPGeoAreaPolygon(final String geoAreaID, final String geoAreaName, final List<PPGeoAreaTag> tags, final List<Location> locations) {
		super(geoAreaID, geoAreaName, tags);
		this.locations = locations;
	}

	private PPGeoAreaPolygon(final Parcel src) {
		super(src);
		this.locations = new ArrayList<>();
		// Vertices are read into a fresh ArrayList with Location.CREATOR, matching writeTypedList
		// below; the base fields and this list must keep the same order on both sides.
		src.readTypedList(this.locations, Location.CREATOR);
	}

	public static final Parcelable.Creator<PPGeoAreaPolygon> CREATOR = new Parcelable.Creator<PPGeoAreaPolygon>() {
		@Override
		public PPGeoAreaPolygon createFromParcel(final Parcel source) {
			return new PPGeoAreaPolygon(source);
		}

		@Override
		public PPGeoAreaPolygon[] newArray(final int size) {
			return new PPGeoAreaPolygon[size];
		}
	};

	public List<Location> getLocations() {
		return locations;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(locations);
	}
}
