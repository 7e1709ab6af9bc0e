package jp.evvetro.android;

import java.io.Serializable;

/**
 * One arrive, sighting or depart event handed to an app listener.
 */
public class PPWifiVisit implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public PPWifiVisit(final String value) {
		this.value = value;
	}

	public String getWifiID() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
