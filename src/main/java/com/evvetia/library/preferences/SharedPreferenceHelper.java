/*
 * Wraps one named SharedPreferences file, opened with MODE_MULTI_PROCESS, behind typed get and put
 * calls keyed by property name. Each call fetches the preferences and a fresh editor again, and
 * every write is committed synchronously before the method returns.
 */
package com.evvetia.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferenceHelper {
	private Context mContext;
	private String mName;

	public SharedPreferenceHelper(Context context, String name) {
		// Keeps the application context so the helper does not hold on to a shorter-lived context
		// that was passed in.
		mContext = context.getApplicationContext();
		mName = name;
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(mName, Context.MODE_MULTI_PROCESS);
	}

	private Editor getEditor() {
		return getPrefs().edit();
	}

	public String getString(String property, String defaultValue) {
		try {
			// Any exception, such as a stored value of another type, leaves the caller's default
			// as the result.
			defaultValue = getPrefs().getString(property, defaultValue);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public void putString(String property, String value) {
		Editor editor = getEditor();
		// A null value removes the key, so later reads fall back to the caller's default.
		if (value == null)
			editor.remove(property).commit();
		else
			editor.putString(property, value).commit();
	}

	public int getInteger(String property, int defaultValue) {
		return getPrefs().getInt(property, defaultValue);
	}

	public void putInteger(String property, int value) {
		getEditor().putInt(property, value).commit();
	}

	public long getLong(String property, long defaultValue) {
		return getPrefs().getLong(property, defaultValue);
	}

	public void putLong(String property, long value) {
		getEditor().putLong(property, value).commit();
	}

	public boolean getBoolean(String property, boolean defaultValue) {
		return getPrefs().getBoolean(property, defaultValue);
	}

	public void putBoolean(String property, boolean value) {
		getEditor().putBoolean(property, value).commit();
	}
}
