package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a beacon.
 */
public class PPiBeaconTag implements PPTagInf, Serializable {

	private static final long serialVersionUID = 1L;

	private final String tagId;

	private final String tagName;

	private PPiBeacon beacon;

	public PPiBeaconTag(final String tagId, final String tagName) {
		this.tagId = tagId;
		this.tagName = tagName;
	}

	public void setBeacon(final PPiBeacon beacon) {
		this.beacon = beacon;
	}

	@Override
	public PPElementInf getElement() {
		return beacon;
	}

	@Override
	public String getTagId() {
		return tagId;
	}

	public String getTagName() {
		return tagName;
	}

	@Override
	public String getTargetTagDir() {
		return "beacon_tag_id";
	}
}
