/*
 * Binds a shared-preference store named "parking" to the initializer by wrapping it in a
 * SharedPreferenceHelper built from the given context.
 */
package com.evvetia.roamersim.activities.parking;

import android.content.Context;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;

public class ParkingPreferences extends SharedPreferenceInitializer {
    public static final String PREFERENCE_NAME = "parking";

    public ParkingPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }
}
