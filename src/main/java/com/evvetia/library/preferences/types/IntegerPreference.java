/*
 * Reads and writes one int key through a SharedPreferenceHelper, with a default of -1 unless given
 * and an optional Getter applied to each value read. get() uses the stored default, while get(int)
 * lets a caller give another fallback for a single read.
 */
package com.evvetia.library.preferences.types;

import com.evvetia.library.preferences.SharedPreferenceHelper;

public class IntegerPreference {
	private Integer defaultValue = -1;
	private Getter getter;
	private String name;
	
	SharedPreferenceHelper mSharedPreferences;

	public IntegerPreference(SharedPreferenceHelper preferences, String property) {
		name = property;
		mSharedPreferences = preferences;
	}

	public IntegerPreference(SharedPreferenceHelper preferences, String property, int defaultValue) {
		name = property;
		mSharedPreferences = preferences;
		this.defaultValue = defaultValue;
	}

	public IntegerPreference(SharedPreferenceHelper preferences, String property, int defaultValue, Getter getter) {
		name = property;
		mSharedPreferences = preferences;
		this.defaultValue = defaultValue;
		this.getter = getter;
	}

	public IntegerPreference(SharedPreferenceHelper preferences, String property, Getter getter) {
		name = property;
		mSharedPreferences = preferences;
		this.getter = getter;
	}

	public int get() {
		return get(defaultValue);
	}

	/**
	 * The getter sees the stored value or the given fallback; for example, with no stored key,
	 * get(7) passes 7 to the getter. If the getter throws, the unmodified value is returned.
	 */
	public int get(int defaultValue) {
		int result = mSharedPreferences.getInteger(name, defaultValue);
		if (getter != null) {
			try {
				result = getter.generate(result);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public int getDefault() {
		return defaultValue;
	}

	public void set(int value) {
		mSharedPreferences.putInteger(name, value);
	}

	public static interface Getter {
		int generate(int value);
	}

}
