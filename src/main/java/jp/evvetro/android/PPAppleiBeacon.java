/*
 * Holds an iBeacon identity made of UUID, major and minor, with name and tags kept in the
 * inherited fields. getBeaconID joins the three parts with underscores, so "ABC", 1, 2 gives
 * "ABC_1_2". It returns an empty ID when the UUID holds only digits.
 */
package jp.evvetro.android;

import android.text.TextUtils;

import java.util.List;

public final class PPAppleiBeacon extends PPiBeacon {

	private static final long serialVersionUID = 1L;

	private final String uuid;

	private final int major;

	private final int minor;

	public PPAppleiBeacon(final String paramUUID, final int paramMajor, final int paramMinor, final String paramName, final List<PPiBeaconTag> paramTags) {
		super();
		this.uuid = paramUUID;
		this.major = paramMajor;
		this.minor = paramMinor;
		this.name = paramName;
		this.tags = paramTags;
	}

	@Override
	public final String getBeaconID() {
		return TextUtils.isDigitsOnly(this.uuid) ? "" : this.uuid + "_" + this.major + "_" + this.minor;
	}

	public final int getMajor() {
		return this.major;
	}

	public final int getMinor() {
		return this.minor;
	}

	public final String getUUID() {
		return uuid;
	}

}
