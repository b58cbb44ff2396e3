/*
 * Reads and writes one long key through a SharedPreferenceHelper, returning the default (-1 unless
 * given) when the key is missing.
 */
package com.evvetia.library.preferences.types;

import com.evvetia.library.preferences.SharedPreferenceHelper;

public class LongPreference {
	private long defaultValue = -1;
	private String name;
	
	SharedPreferenceHelper mSharedPreferences;

	public LongPreference(SharedPreferenceHelper preferences, String property) {
		name = property;
		mSharedPreferences = preferences;
	}

	public LongPreference(SharedPreferenceHelper preferences, String property, long defaultValue) {
		name = property;
		mSharedPreferences = preferences;
		this.defaultValue = defaultValue;
	}

	/**
	 * There is no getter here, unlike the int and boolean types, so the stored value is returned
	 * as is.
	 */
	public long get() {
		return mSharedPreferences.getLong(name, defaultValue);
	}

	public long getDefault() {
		return defaultValue;
	}

	public void set(long value) {
		mSharedPreferences.putLong(name, value);
	}
}
