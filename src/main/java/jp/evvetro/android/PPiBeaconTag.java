package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a beacon.
 */
public class PPiBeaconTag implements PPTagInf, Serializable {

	private static final long serialVersionUID = 1L;

	private final String tagId;

	private final String tagName;

	public PPiBeaconTag(final String tagId, final String tagName) {
		this.tagId = tagId;
		this.tagName = tagName;
	}

	/** The beacon list gives tags apart from their beacon, so there is none. */
	@Override
	public PPElementInf getElement() {
		return null;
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
