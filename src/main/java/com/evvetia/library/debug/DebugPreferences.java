package com.evvetia.library.debug;

import android.content.Context;

import com.evvetia.library.api.APIController;
import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.BooleanPreference;
import com.evvetia.library.preferences.types.StringPreference;
import com.evvetia.library.utils.TextUtils;

/**
 * Switches of the debug screen, kept in the "debug" preference file.
 */
public class DebugPreferences extends SharedPreferenceInitializer {
    public static final String PREFERENCE_NAME = "debug";

    /**
     * An environment name, or "Custom" for API_ENVIRONMENT_CUSTOM. Never null: with nothing saved
     * it reads as the first environment APIController lists, the one its URL fallback uses, or ""
     * before APIController is initialised.
     */
    public StringPreference API_ENVIRONMENT = StringPreference("api_environment", "", new StringPreference.Getter() {
        @Override
        public String generate(String value) {
            return TextUtils.isStringEmpty(value) ? APIController.getInstance().getEnvironments().keyAt(0) : value;
        }
    });
    public StringPreference API_ENVIRONMENT_CUSTOM = StringPreference("api_environment_custom");
    public BooleanPreference API_LOG = BooleanPreference("api_log");

    /**
     * When enabled, SimUtils reports the value (an upper-case ISO-2 code) instead of the phone's.
     */
    public BooleanPreference NETWORK_COUNTRY_ENABLED = BooleanPreference("network_country_enabled");
    public StringPreference NETWORK_COUNTRY_VALUE = StringPreference("network_country_value");
    public BooleanPreference SIM_COUNTRY_ENABLED = BooleanPreference("sim_country_enabled");
    public StringPreference SIM_COUNTRY_VALUE = StringPreference("sim_country_value");

    public DebugPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }
}
