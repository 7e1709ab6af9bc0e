/*
 * Extends the geo-area parcel layout with a centre Location and an integer radius, appended after
 * the base fields. CREATOR rebuilds the object through the private parcel constructor.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A circular geo-area: a centre and a radius in metres.
 */
public class PPGeoAreaCircle extends PPGeoArea {

	private final Location center;

	private final int radius;

	public PPGeoAreaCircle(final String geoAreaID, final String geoAreaName, final List<PPGeoAreaTag> tags, final Location center, final int radius) {
		super(geoAreaID, geoAreaName, tags);
		this.center = center;
		this.radius = radius;
	}

	private PPGeoAreaCircle(final Parcel src) {
		super(src);
		// The read order must match writeToParcel below: base fields via super, then the centre,
		// then the radius.
		this.center = src.readParcelable(Location.class.getClassLoader());
		this.radius = src.readInt();
	}

	public static final Parcelable.Creator<PPGeoAreaCircle> CREATOR = new Parcelable.Creator<PPGeoAreaCircle>() {
		@Override
		public PPGeoAreaCircle createFromParcel(final Parcel source) {
			return new PPGeoAreaCircle(source);
		}

		@Override
		public PPGeoAreaCircle[] newArray(final int size) {
			return new PPGeoAreaCircle[size];
		}
	};

	public Location getCenter() {
		return center;
	}

	public int getRadius() {
		return radius;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The base fields go first so that super(src) in the parcel constructor reads them back
		// before the centre and radius.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(center, flags);
		dest.writeInt(radius);
	}
}
