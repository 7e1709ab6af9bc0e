package org.springframework.social.twitter.connect;

import org.springframework.social.ApiException;
import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionValues;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UserProfileBuilder;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.social.twitter.api.TwitterProfile;

/**
 * Twitter ApiAdapter implementation.
 */
public class TwitterAdapter implements ApiAdapter<Twitter> {
	
	/**
	 * Tests if the remote service is available by fetching the user's profile.
	 * If the service is not available, this call will result in a ApiException being thrown which indicates the service provider is indisposed.
	 * @param twitter the Twitter service API binding
	 * @return true if the service is available, false if it is indisposed
	 */
	@Override
	public boolean test(Twitter twitter) {
		// Only ApiException is reported as unavailable; any other runtime exception from the
		// profile call reaches the caller.
		try {
			twitter.userOperations().getUserProfile();
			return true;
		} catch (ApiException e) {
			return false;
		}
	}

	/**
	 * Updates information about the connected provider user's profile.
	 * Retrieves the user's profile data from the service provider API.
	 * @param twitter the Twitter service API binding
	 * @param values an instance of ConnectionValues to set the values on 
	 */
	@Override
	public void setConnectionValues(Twitter twitter, ConnectionValues values) {
		TwitterProfile profile = twitter.userOperations().getUserProfile();
		// The numeric id, not the screen name, is stored as the provider user id; an id of 12345
		// is stored as "12345".
		values.setProviderUserId(Long.toString(profile.getId()));
		// A screen name "alice" is displayed as "@alice".
		values.setDisplayName("@" + profile.getScreenName());
		values.setProfileUrl(profile.getProfileUrl());
		values.setImageUrl(profile.getProfileImageUrl());
	}

	/**
	 * Fetch an object representing the user's profile on the provider.
	 * @param twitter the Twitter service API binding
	 * @return the user's profile on the provider.
	 */
	@Override
	public UserProfile fetchUserProfile(Twitter twitter) {
		// Only name and username are filled in; every other profile field keeps the builder's
		// default.
		TwitterProfile profile = twitter.userOperations().getUserProfile();
		return new UserProfileBuilder()
			.setName(profile.getName())
			.setUsername(profile.getScreenName()).build();
	}

	/**
	 * Update the user's status on the service provider.
	 * @param twitter the Twitter service API binding
	 * @param message the message to set as the user's status
	 */
	@Override
	public void updateStatus(Twitter twitter, String message) {
		twitter.timelineOperations().updateStatus(message);
	}

}
