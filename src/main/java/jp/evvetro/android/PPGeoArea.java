/*
 * Holds the fields shared by both geo-area shapes and writes them first in the parcel. Each
 * subclass's parcel constructor must call super(src) before reading its own fields, in the same
 * order as its writeToParcel.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A geo-area: its id, name and tags. PPGeoAreaCircle and PPGeoAreaPolygon add the shape.
 */
public abstract class PPGeoArea implements PPElementInf, Parcelable {

	private final String geoAreaID;

	private final String geoAreaName;

	private final List<PPGeoAreaTag> tags;

	protected PPGeoArea(final String geoAreaID, final String geoAreaName, final List<PPGeoAreaTag> tags) {
		this.geoAreaID = geoAreaID;
		this.geoAreaName = geoAreaName;
		this.tags = tags;
	}

	protected PPGeoArea(final Parcel src) {
		this.geoAreaID = src.readString();
		this.geoAreaName = src.readString();
		this.tags = new ArrayList<>();
		// The tags are read into a fresh ArrayList, so after a parcel round trip the list is
		// mutable whatever list the other constructor received.
		src.readTypedList(this.tags, PPGeoAreaTag.CREATOR);
	}

	public String getGeoAreaID() {
		return geoAreaID;
	}

	public String getGeoAreaName() {
		return geoAreaName;
	}

	public List<PPGeoAreaTag> getTags() {
		return tags;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(geoAreaID);
		dest.writeString(geoAreaName);
		dest.writeTypedList(tags);
	}
}
