/*
 * Reads and writes one boolean key through a SharedPreferenceHelper, with a fixed default (false
 * unless given) and an optional Getter that can rewrite the value on each read.
 */
package com.evvetia.library.preferences.types;

import com.evvetia.library.preferences.SharedPreferenceHelper;

public class BooleanPreference {
	private Boolean defaultValue = false;
	private Getter getter;
	private String name;
	
	SharedPreferenceHelper mSharedPreferences;

	public BooleanPreference(SharedPreferenceHelper preferences, String property) {
		name = property;
		mSharedPreferences = preferences;
	}

	public BooleanPreference(SharedPreferenceHelper preferences, String property, boolean defaultValue) {
		this(preferences, property);
		this.defaultValue = defaultValue;
	}

	public BooleanPreference(SharedPreferenceHelper preferences, String property, Getter getter) {
		this(preferences, property);
		this.getter = getter;
	}

	public boolean get() {
		boolean result = mSharedPreferences.getBoolean(name, defaultValue);
		if (getter != null) {
			try {
				// If the getter throws, the stored or default value is returned unchanged.
				result = getter.generate(result);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public boolean getDefault() {
		return defaultValue;
	}

	public void set(boolean value) {
		mSharedPreferences.putBoolean(name, value);
	}

	public static interface Getter {
		/**
		 * Receives the stored value, or the default when the key is missing, and returns what
		 * get() hands back.
		 */
		boolean generate(boolean value);
	}
	
}
