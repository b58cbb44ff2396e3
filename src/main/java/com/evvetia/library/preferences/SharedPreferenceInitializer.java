/*
 * Factory base for declaring preference objects that all share the one SharedPreferenceHelper
 * given to the constructor. Each protected method is named after the type it builds and forwards
 * its name, default, getter or default generator to the matching constructor of that type. A
 * subclass can then declare fields such as IntegerPreference("key", 5) without passing the helper
 * each time. The returned objects keep only the helper reference, so reads and writes go straight
 * through it.
 */
package com.evvetia.library.preferences;

import com.evvetia.library.preferences.types.BooleanPreference;
import com.evvetia.library.preferences.types.DoublePreference;
import com.evvetia.library.preferences.types.IntegerPreference;
import com.evvetia.library.preferences.types.LongPreference;
import com.evvetia.library.preferences.types.StringPreference;

public class SharedPreferenceInitializer {
	private SharedPreferenceHelper mPreferenceHelper;
	
	public SharedPreferenceInitializer(SharedPreferenceHelper helper) {
		mPreferenceHelper = helper;
	}
	
	/**
	 * The getter runs on each read, after the stored value or this default has been chosen.
	 */
	protected IntegerPreference IntegerPreference(String name, int defaultValue, IntegerPreference.Getter getter) {
		return new IntegerPreference(mPreferenceHelper, name, defaultValue, getter);
	}

	/**
	 * Without a default, a read of a missing key passes -1 to the getter.
	 */
	protected IntegerPreference IntegerPreference(String name, IntegerPreference.Getter getter) {
		return new IntegerPreference(mPreferenceHelper, name, getter);
	}

	protected IntegerPreference IntegerPreference(String name, int defaultValue) {
		return new IntegerPreference(mPreferenceHelper, name, defaultValue);
	}

	protected IntegerPreference IntegerPreference(String name) {
		return new IntegerPreference(mPreferenceHelper, name);
	}

	protected LongPreference LongPreference(String name, long defaultValue) {
		return new LongPreference(mPreferenceHelper, name, defaultValue);
	}

	/**
	 * A missing key reads as -1.
	 */
	protected LongPreference LongPreference(String name) {
		return new LongPreference(mPreferenceHelper, name);
	}

	protected StringPreference StringPreference(String name, StringPreference.Getter getter) {
		return new StringPreference(mPreferenceHelper, name, getter);
	}

	/**
	 * The generator is called on every get() to produce the default, in place of a fixed value.
	 */
	protected StringPreference StringPreference(String name, StringPreference.DefaultGenerator defaultGenerator) {
		return new StringPreference(mPreferenceHelper, name, defaultGenerator);
	}

	/**
	 * A read that falls outside allowedValues returns defaultValue; an empty array turns the check
	 * off.
	 */
	protected StringPreference StringPreference(String name, String[] allowedValues, String defaultValue) {
		return new StringPreference(mPreferenceHelper, name, allowedValues, defaultValue);
	}

	protected StringPreference StringPreference(String name, String defaultValue) {
		return new StringPreference(mPreferenceHelper, name, defaultValue);
	}

	protected StringPreference StringPreference(String name, String defaultValue, StringPreference.Getter getter) {
		return new StringPreference(mPreferenceHelper, name, defaultValue, getter);
	}

	/**
	 * A missing key reads as null.
	 */
	protected StringPreference StringPreference(String name) {
		return new StringPreference(mPreferenceHelper, name);
	}

	protected DoublePreference DoublePreference(String name, Double defaultValue) {
		return new DoublePreference(mPreferenceHelper, name, defaultValue);
	}

	/**
	 * A missing key reads as 0.
	 */
	protected DoublePreference DoublePreference(String name) {
		return new DoublePreference(mPreferenceHelper, name);
	}

	protected BooleanPreference BooleanPreference(String name, BooleanPreference.Getter getter) {
		return new BooleanPreference(mPreferenceHelper, name, getter);
	}
	
	protected BooleanPreference BooleanPreference(String name, boolean defaultValue) {
		return new BooleanPreference(mPreferenceHelper, name, defaultValue);
	}

	/**
	 * A missing key reads as false.
	 */
	protected BooleanPreference BooleanPreference(String name) {
		return new BooleanPreference(mPreferenceHelper, name);
	}
	
}
