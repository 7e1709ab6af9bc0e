/*
 * Holds a tag ID and its message as an immutable Serializable value; toString joins them with a
 * colon, so tag "t1" with message "hi" prints "t1:hi".
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A notification that belongs to a tag.
 */
public class PPNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tagId;

	private final String message;

	public PPNotification(final String tagId, final String message) {
		this.tagId = tagId;
		this.message = message;
	}

	public String getTagId() {
		return tagId;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return tagId + ":" + message;
	}
}
