/*
 * Holds stored API settings: a single long value, SERVER_TIME_OFFSET, kept under the key
 * "time_offset" and starting at 0 until written; the constructor hands its helper to the
 * superclass.
 */
package com.evvetia.library.api;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.LongPreference;

/**
 * API SharedPreference
 */
public class APIPreferences extends SharedPreferenceInitializer {
    /**
     * Server time offset
     */
    public LongPreference SERVER_TIME_OFFSET = LongPreference("time_offset", 0L);

    /**
     * Constructor
     *
     * @param sharedPreferenceHelper {@link SharedPreferenceHelper} instance
     */
    public APIPreferences(SharedPreferenceHelper sharedPreferenceHelper) {
        // Field initializers such as SERVER_TIME_OFFSET run only after this call returns, so the
        // superclass already holds the helper when that preference is created.
        super(sharedPreferenceHelper);
    }
}
