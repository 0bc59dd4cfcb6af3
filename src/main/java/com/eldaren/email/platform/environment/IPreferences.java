/*
 * Keyed string and long values with put, get, hasKey and remove, plus state checks; Configurations
 * hands out the instance given to init through getPreferences.
 */
package com.eldaren.email.platform.environment;

/**
 * Interface for all persisted configurations.
 */
public interface IPreferences {
	boolean isEnabled();

	boolean isExpired(long timestamp);

	boolean hasKey(String key);

	String getString(String key);

	void putString(String key, String value);

	long getLong(String key);

	void putLong(String key, long value);

	void putRange(Long key, Long start, Long end);

	boolean isLocked();

	boolean isDirty();

	Long getLongWithDefault(Long key, Long markedAsCanDelete);

	void remove(String key);

	String getUserId();

	boolean isLoggedIn();
}
