/*
 * Keeps currency settings in a preference file named "currencies": the chosen currency code,
 * whether to show a change warning, and the version of the currency data last loaded into the
 * database.
 */
package com.evvetia.library.currencies;

import android.content.Context;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.BooleanPreference;
import com.evvetia.library.preferences.types.LongPreference;
import com.evvetia.library.preferences.types.StringPreference;
import com.evvetia.library.utils.TextUtils;

public class CurrencyPreferences extends SharedPreferenceInitializer {
    public StringPreference CURRENT_CURRENCY = StringPreference("current_currency", new StringPreference.Getter() {
        @Override
        public String generate(String value) {
            // An unset or empty value reads as "EUR".
            return TextUtils.isStringEmpty(value) ? "EUR" : value;
        }
    });
    public BooleanPreference CHANGE_WARNING = BooleanPreference("change_warning", true);

    /**
     * -1 means no data load has completed; CurrencyDatabaseModule writes the asset's version here
     * after filling its table.
     */
    public LongPreference VERSION = LongPreference("version", -1L);


    public CurrencyPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }


    public static final String PREFERENCE_NAME = "currencies";
}
