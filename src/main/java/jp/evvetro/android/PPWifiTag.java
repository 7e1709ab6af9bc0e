/*
 * Wi-Fi tag held as an immutable Serializable value. It reports no parent element, and its target
 * directory key is always "wifi_tag_id".
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a Wi-Fi spot.
 */
public class PPWifiTag implements PPTagInf, Serializable {

	private static final long serialVersionUID = 1L;

	private final String tagId;

	private final String tagName;

	public PPWifiTag(final String tagId, final String tagName) {
		this.tagId = tagId;
		this.tagName = tagName;
	}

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
		return "wifi_tag_id";
	}
}
