/*
 * Stands in for a missing ApiAdapter: test always returns true, fetchUserProfile returns
 * UserProfile.EMPTY, and the other two methods do nothing.
 */
package org.springframework.social.connect;

final class NullApiAdapter implements ApiAdapter<Object> {
	
	public static final NullApiAdapter INSTANCE = new NullApiAdapter();
	
	@Override
	public boolean test(Object api) {
		return true;
	}

	@Override
	public void setConnectionValues(Object api, ConnectionValues values) {
	}

	@Override
	public UserProfile fetchUserProfile(Object api) {
		return UserProfile.EMPTY;
	}

	@Override
	public void updateStatus(Object api, String status) {
	}

	/**
	 * The private constructor keeps INSTANCE the only instance.
	 */
	private NullApiAdapter() {
	}

}
