/*
 * Declares typed preferences stored in the top_up file, and builds one settings entry that reads
 * two of them and clears them. The entry's visibility follows STRIPE_CUSTOMER_ID and its text
 * follows STRIPE_LAST_4_DIGITS. A tap clears both values and redraws the list, so the entry drops
 * out.
 */
package com.evvetia.library.payments;

import android.content.Context;
import android.view.View;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.BooleanPreference;
import com.evvetia.library.preferences.types.StringPreference;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.settings.SettingsItem;
import com.evvetia.library.views.settings.SettingsItemWithValue;
import com.evvetia.library.views.settings.SettingsList;

/**
 * The card payment's preferences, kept in the "top_up" preference file.
 */
public class TopUpPreferences extends SharedPreferenceInitializer {
    public static final String PREFERENCE_NAME = "top_up";

    public StringPreference STRIPE_CUSTOMER_ID = StringPreference("stripe_customer_id");
    public StringPreference STRIPE_LAST_4_DIGITS = StringPreference("stripe_last_4_digits");
    public StringPreference STRIPE_PAYMENT_UID = StringPreference("stripe_payment_uid");
    public BooleanPreference PAYMENT_SANDBOX = BooleanPreference("payment_sandbox");

    /**
     * The remembered card ("**** 1234"), listed only while one is remembered. A tap forgets it and
     * redraws the list.
     */
    public SettingsItem SETTING_RESET_CARD;

    public TopUpPreferences(Context context) {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
        // Built in the constructor because its label needs the context's string resources, and its
        // callbacks read the preference fields declared above.
        SETTING_RESET_CARD = new SettingsItemWithValue(0, context.getString(R.string.settings_reset_card), null,
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        // Read each time the text is generated, so it shows the digits saved at
                        // that moment.
                        return "**** " + STRIPE_LAST_4_DIGITS.get();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the customer id is what turns isVisible false. The digits are
                        // cleared with it so no old card number lingers. STRIPE_PAYMENT_UID is
                        // left unchanged.
                        STRIPE_CUSTOMER_ID.set(null);
                        STRIPE_LAST_4_DIGITS.set(null);
                        ((SettingsList) v.getParent()).drawItems();
                    }
                }) {
            @Override
            public boolean isVisible() {
                // A missing or empty customer id hides the entry, whatever the saved digits are.
                return !TextUtils.isStringEmpty(STRIPE_CUSTOMER_ID.get());
            }
        };
    }
}
