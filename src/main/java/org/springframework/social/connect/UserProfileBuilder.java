/*
 * Collects profile fields through chained setters and build creates a UserProfile from them.
 * setName also sets the first and last names from the full name, so calling setFirstName or
 * setLastName afterwards overrides them.
 */
package org.springframework.social.connect;

public class UserProfileBuilder {

	private String name;

	private String firstName;

	private String lastName;

	private String email;

	private String username;

	private String[] EMPTY_FIRST_AND_LAST_NAME_ARRAY = new String[] { null, null };

	private String[] firstAndLastName(String name) {
		if (name == null) {
			return EMPTY_FIRST_AND_LAST_NAME_ARRAY;
		}
		// Splitting on runs of whitespace gives the first and last tokens, e.g. "Ada King
		// Lovelace" yields "Ada" and "Lovelace"; a single word such as "Ada" yields "Ada" and
		// null.
		String[] parts = name.split("\\s+");
		if (parts.length == 1) {
			return new String[] { parts[0], null };
		} else {
			return new String[] { parts[0], parts[parts.length - 1] };
		}
	}

	public UserProfile build() {
		return new UserProfile(name, firstName, lastName, email, username);
	}

	public UserProfileBuilder setEmail(String email) {
		this.email = email;
		return this;
	}

	public UserProfileBuilder setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public UserProfileBuilder setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public UserProfileBuilder setName(String name) {
		this.name = name;
		// A null name clears both first and last names.
		String[] parts = firstAndLastName(this.name);
		setFirstName(parts[0]);
		setLastName(parts[1]);
		return this;
	}

	public UserProfileBuilder setUsername(String username) {
		this.username = username;
		return this;
	}
}
