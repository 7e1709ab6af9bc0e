package jp.evvetro.android;

import java.io.Serializable;

/**
 * One arrive, sighting or depart event handed to an app listener.
 */
public class PPiBeaconTagVisit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PPiBeaconTag value;

	public PPiBeaconTagVisit(final PPiBeaconTag value) {
		this.value = value;
	}

	public PPiBeaconTag getPPiBeaconTag() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
