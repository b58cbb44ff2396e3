/*
 * Stores the country data version as a long in the "countries" shared preferences, defaulting to
 * 0, which CountriesDatabaseModule reads to decide whether to reload and sets after each load.
 */
package com.evvetia.roamersim.countries;

import android.content.Context;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.LongPreference;

public class CountryPreferences extends SharedPreferenceInitializer {

    public static final String PREFERENCE_NAME = "countries";

    public LongPreference DATA_VERSION;

    public CountryPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
        DATA_VERSION = LongPreference("data_version", 0L);
    }
}
