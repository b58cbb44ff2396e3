/*
 * Holds the application-wide preference store named by PREFERENCE_NAME and exposes its locale
 * setting, created by the inherited StringPreference method with key "locale" and value "EN".
 */
package com.evvetia.library.application;

import android.content.Context;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.StringPreference;

public class ApplicationPreferences extends SharedPreferenceInitializer {
    public static final String PREFERENCE_NAME = "application";

    public ApplicationPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }

    public StringPreference LOCALE = StringPreference("locale", "EN");
}
