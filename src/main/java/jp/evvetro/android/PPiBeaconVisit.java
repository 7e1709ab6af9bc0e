package jp.evvetro.android;

import java.io.Serializable;

/**
 * One arrive, sighting or depart event handed to an app listener.
 */
public class PPiBeaconVisit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PPiBeacon value;

	public PPiBeaconVisit(final PPiBeacon value) {
		this.value = value;
	}

	public PPiBeacon getPPiBeacon() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
