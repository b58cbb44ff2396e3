/*
 * Reads and writes one string key through a SharedPreferenceHelper. Each read applies optional
 * steps in order: a DefaultGenerator that replaces the fixed default, a Getter that rewrites the
 * value read, and an allowedValues list that sends anything outside it back to the default.
 * Writing null removes the key.
 */
package com.evvetia.library.preferences.types;

import com.evvetia.library.preferences.SharedPreferenceHelper;

import java.util.Arrays;

public class StringPreference {
	public static Getter UpperCaseGetter = new Getter() {
		public String generate(String value) {
			return (value != null)? value.toUpperCase() : value;
		}
	};

	public static Getter LowerCaseGetter = new Getter() {
		public String generate(String value) {
			return (value != null)? value.toLowerCase() : value;
		}
	};
	
	private String defaultValue = null;
	private Getter getter;
	private DefaultGenerator defaultGenerator;
	private String name;
	
	private String[] allowedValues;
	
	SharedPreferenceHelper mSharedPreferences;
	
	public StringPreference(SharedPreferenceHelper preferences, String property) {
		name = property;
		mSharedPreferences = preferences;
	}
	
	/**
	 * Chains through the default-value constructor, so this also sets the name, helper and
	 * default.
	 */
	public StringPreference(SharedPreferenceHelper preferences, String property, String[] _allowedValues, String defaultValue) {
		this(preferences, property, defaultValue);
		
		allowedValues = _allowedValues;
	}

	public StringPreference(SharedPreferenceHelper preferences, String property, String defaultValue) {
		this(preferences, property);
		this.defaultValue = defaultValue;
	}

	public StringPreference(SharedPreferenceHelper preferences, String property, String defaultValue, Getter getter) {
		this(preferences, property, defaultValue);
		this.getter = getter;
	}
	
	public StringPreference(SharedPreferenceHelper preferences, String property, DefaultGenerator defaultValueGenerator) {
		this(preferences, property);
		defaultGenerator = defaultValueGenerator;
	}

	public StringPreference(SharedPreferenceHelper preferences, String property, Getter getter) {
		this(preferences, property);
		this.getter = getter;
	}
	
	public String get() {
		String defaultValue = this.defaultValue;
		
		if (defaultGenerator != null) { 
			try {
				// If the generator throws, the fixed defaultValue field is used instead.
				defaultValue = defaultGenerator.generate();
			} catch (Exception e) {}
		}
		
		return get(defaultValue);
	}
	
	public String get(String defaultValue) {
		String result = mSharedPreferences.getString(name, defaultValue);
		if (getter != null) {
			try {
				result = getter.generate(result);
			} catch (Exception e) {
			}
		}
		
		// Checked after the getter, so the transformed value must be in the list; e.g. with
		// allowed {"A","B"} and UpperCaseGetter, a stored "a" becomes "A" and passes, while "c"
		// becomes "C" and returns defaultValue.
		if (allowedValues != null && allowedValues.length > 0 && !Arrays.asList(allowedValues).contains(result)) 
			result = defaultValue;
		
		return result;
	}
	
	/**
	 * Returns only the fixed default; a DefaultGenerator is not consulted.
	 */
	public String getDefault() {
		return defaultValue;
	}
	
	public void set(String value) {
		mSharedPreferences.putString(name, value);
	}

	public static interface Getter {
		String generate(String value);
	}
	
	public static interface DefaultGenerator {
		String generate();
	}

}
