package jp.evvetro.android;

import java.io.Serializable;

/**
 * One arrive, sighting or depart event handed to an app listener.
 */
public class PPWifiTagVisit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PPWifiTag value;

	public PPWifiTagVisit(final PPWifiTag value) {
		this.value = value;
	}

	public PPWifiTag getPPWifiTag() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
