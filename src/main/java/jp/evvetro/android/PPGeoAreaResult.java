/*
 * Carries one geo-area entry or exit across a parcel, with the area nested as a parcelable. Null
 * times are written as -1 and read back as null, and the status travels as its enum ordinal.
 * writeToParcel and the parcel constructor must keep the same field order.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The outcome of entering (AT) or leaving (LEFT) a geo-area: the session, its times and the area.
 */
public class PPGeoAreaResult implements Parcelable {

	public enum PPGeoAreaResultStatus {
		PP_GEO_AREA_RESULT_STATUS_AT,
		PP_GEO_AREA_RESULT_STATUS_LEFT
	}

	private final String geoAreaSessionID;

	private final Date startTime;

	private final Date endTime;

	private final long dwellTime;

	private final PPGeoAreaResultStatus status;

	private final PPGeoArea ppGeoArea;

	public PPGeoAreaResult(final String geoAreaSessionID, final Date startTime, final Date endTime, final long dwellTime,
			final PPGeoAreaResultStatus status, final PPGeoArea ppGeoArea) {
		this.geoAreaSessionID = geoAreaSessionID;
		this.startTime = startTime;
		this.endTime = endTime;
		this.dwellTime = dwellTime;
		this.status = status;
		this.ppGeoArea = ppGeoArea;
	}

	private PPGeoAreaResult(final Parcel src) {
		this.geoAreaSessionID = src.readString();
		long start = src.readLong();
		// Any negative value reads as null. For example, a null start time is written as -1 and
		// comes back null, while 0 gives the epoch.
		this.startTime = start < 0 ? null : new Date(start);
		long end = src.readLong();
		this.endTime = end < 0 ? null : new Date(end);
		this.dwellTime = src.readLong();
		// The ordinal written below indexes values(), so both sides need the same order of enum
		// constants.
		this.status = PPGeoAreaResultStatus.values()[src.readInt()];
		// readParcelable reads the class name that writeParcelable stored, so a circle or polygon
		// area comes back as its own subclass.
		this.ppGeoArea = src.readParcelable(PPGeoArea.class.getClassLoader());
	}

	public static final Parcelable.Creator<PPGeoAreaResult> CREATOR = new Parcelable.Creator<PPGeoAreaResult>() {
		@Override
		public PPGeoAreaResult createFromParcel(final Parcel source) {
			return new PPGeoAreaResult(source);
		}

		@Override
		public PPGeoAreaResult[] newArray(final int size) {
			return new PPGeoAreaResult[size];
		}
	};

	public String getGeoAreaSessionID() {
		return geoAreaSessionID;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public long getDwellTime() {
		return dwellTime;
	}

	public PPGeoAreaResultStatus getStatus() {
		return status;
	}

	public PPGeoArea getPpGeoArea() {
		return ppGeoArea;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(geoAreaSessionID);
		dest.writeLong(startTime == null ? -1 : startTime.getTime());
		dest.writeLong(endTime == null ? -1 : endTime.getTime());
		dest.writeLong(dwellTime);
		// status must be non-null here, because its ordinal is written.
		dest.writeInt(status.ordinal());
		dest.writeParcelable(ppGeoArea, flags);
	}
}
