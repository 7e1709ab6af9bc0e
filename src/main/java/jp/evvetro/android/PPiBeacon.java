package jp.evvetro.android;

import java.io.Serializable;
import java.util.List;

/**
 * A beacon with its name and tags; subclasses give its ID.
 */
public abstract class PPiBeacon implements PPElementInf, Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;

	protected List<PPiBeaconTag> tags;

	public PPiBeacon() {
	}

	public abstract String getBeaconID();

	public String getName() {
		return name;
	}

	public List<PPiBeaconTag> getTags() {
		return tags;
	}
}
