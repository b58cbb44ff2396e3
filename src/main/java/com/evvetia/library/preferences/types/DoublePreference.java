/*
 * Keeps a double under one key as its string form, since the helper has no double accessor; get()
 * parses it back and falls back to the default (0 unless given) when the key is missing.
 */
package com.evvetia.library.preferences.types;

import com.evvetia.library.preferences.SharedPreferenceHelper;

public class DoublePreference {
	private Double defaultValue = 0D;
	private String name;
	
	SharedPreferenceHelper mSharedPreferences;

	public DoublePreference(SharedPreferenceHelper preferences, String property) {
		name = property;
		mSharedPreferences = preferences;
	}

	public DoublePreference(SharedPreferenceHelper preferences, String property, double defaultValue) {
		name = property;
		mSharedPreferences = preferences;
		this.defaultValue = defaultValue;
	}

	public Double get() {
		Double result = defaultValue;
		String storedValue = mSharedPreferences.getString(name, null);
		
		if (storedValue != null)
			result = Double.parseDouble(storedValue);

		return result;
	}

	public Double getDefault() {
		return defaultValue;
	}

	public void set(Double value) {
		// Stored through Double.toString, so 1.5 becomes "1.5", which parseDouble in get() reads
		// back.
		mSharedPreferences.putString(name, value.toString());
	}
}
