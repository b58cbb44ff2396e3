/*
 * Shared-preference store named by PREFERENCE_NAME, holding the push server URL with the config
 * default.
 */
package com.melvirex;

import android.content.Context;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.StringPreference;

public class PushPreferences extends SharedPreferenceInitializer {
    public static final String PREFERENCE_NAME = "psuh";
    /**
     * Field initializers run after super(...) returns, so the helper passed there exists before
     * this preference is created.
     */
    public StringPreference SERVER_URL = StringPreference("server_url", PushConfig.PUSH_NODE_DEFAULT_SERVER_SOCKET_URL);

    public PushPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }
}
