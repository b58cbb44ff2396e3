/*
 * Declares each stored user setting as a typed preference field bound to a string key and, where
 * one is given, a default that is read back before anything is written. The fields are instance
 * initializers, so they run in declaration order after super(helper) returns. User reads and
 * writes them through get and set to persist server status and local flow state.
 */
package com.evvetia.roamersim.user;

import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.library.preferences.SharedPreferenceInitializer;
import com.evvetia.library.preferences.types.BooleanPreference;
import com.evvetia.library.preferences.types.DoublePreference;
import com.evvetia.library.preferences.types.IntegerPreference;
import com.evvetia.library.preferences.types.LongPreference;
import com.evvetia.library.preferences.types.StringPreference;

public class UserPreferences extends SharedPreferenceInitializer {
    /**
     * Session credentials. User signs API requests and push authentication with them, and
     * clearUserData sets both to null.
     */
    public StringPreference AUTH_TOKEN              = StringPreference          ("auth_token"),
                            AUTH_SECRET             = StringPreference          ("auth_secret");

    /**
     * AUTH_SUCCESS has no explicit default, while the setup prompts default to true so they show
     * until set otherwise. clearUserData restores SHOW_INTERNET_SETUP and KEEP_YOUR_NUMBER_PROMPT
     * to true and the two result flags to false.
     */
    public BooleanPreference AUTH_SUCCESS           = BooleanPreference         ("auth_success"),
                             WAS_CHAT_OPENED        = BooleanPreference         ("was_chat_opened"),
                             SUPPORT_CHAT_ENABLED   = BooleanPreference         ("support_chat_enabled", false),
                             DISABLE_ICCID_CHECK    = BooleanPreference         ("disable_iccid_check", false),
                             SHOW_INTERNET_SETUP    = BooleanPreference         ("show_internet_setup", true),
                             KEEP_YOUR_NUMBER_PROMPT= BooleanPreference         ("keep_your_number_prompt", true),
                             INTERNET_SETUP_OK      = BooleanPreference         ("internet_setup_ok", false),
                             TOP_UP_CREDIT_SUCCESS  = BooleanPreference         ("top_up_credit_success", false),
                             FIRST_LAUNCH           = BooleanPreference         ("first_launch", true),
                             FIRST_MAIN_SCREEN      = BooleanPreference         ("first_main_screen", true);

    public LongPreference    AUTH_TIME              = LongPreference            ("auth_time", 0L);

    /**
     * User treats -1 as "no id" when setting crash-report identity.
     */
    public LongPreference    ID                     = LongPreference            ("id");

    public DoublePreference   BALANCE               = DoublePreference         ("balance"),
            BALANCE_MAX             = DoublePreference         ("balance_max");

    /**
     * Raw JSON lists written by updateUserFromStatus and parsed again by the getters on each read.
     * Unlike CALLER_IDS and DIDS, they declare no default.
     */
    public StringPreference  BUNDLES                = StringPreference          ("bundles"),
            PROMO_CODES            = StringPreference          ("promo_codes");

    public BooleanPreference  ADMIN                 = BooleanPreference         ("admin");

    /**
     * CALLER_IDS and DIDS default to an empty JSON array, so reading them before the first status
     * update gives an empty list instead of no data.
     */
    public StringPreference   EMAIL                 = StringPreference          ("email"),

                            CALLER_IDS             = StringPreference          ("caller_ids", "[]"),

                            DIDS                    = StringPreference          ("dids", "[]"),

                            ICCID                   = StringPreference          ("iccid"),

                            LOCATION                = StringPreference          ("location"),
                            COUNTRY                 = StringPreference          ("country"),
                            PHONE_NUMBER            = StringPreference          ("phone_number"),
                            HOME_NUMBER             = StringPreference          ("home_number");

    public DoublePreference   VAT                   = DoublePreference          ("vat", 0.0);

    public IntegerPreference ROAMERSIM_PAIR_STEP    = IntegerPreference         ("roamersim_pair_step", 0);

    /**
     * The stored key is roamersim_pair_ccid; renaming it would orphan values already saved under
     * it. clearUserData sets this to null.
     */
    public StringPreference  ROAMERSIM_PAIR_ICCID   = StringPreference          ("roamersim_pair_ccid");
    public IntegerPreference PARK_VALIDATION_STEP   = IntegerPreference         ("park_validation_step", 0);

    public StringPreference  PARK_VALIDATION_COUNTRY= StringPreference          ("park_validation_country");

    public StringPreference  PARK_VALIDATION_NUMBER = StringPreference          ("park_validation_number");

    /**
     * Integer step counters that start at 0 until written.
     */
    public IntegerPreference CALLER_ID_VALIDATION_STEP      = IntegerPreference ("caller_id_validation_step", 0),
                             REGISTRATION_STEP              = IntegerPreference ("registration_step", 0);

    public StringPreference  CALLER_ID_VALIDATION_COUNTRY   = StringPreference  ("caller_id_validation_country"),
                             CALLER_ID_VALIDATION_NUMBER    = StringPreference  ("caller_id_validation_number"),
                             CALLER_ID_VALIDATION_ID        = StringPreference  ("caller_id_validation_id"),
                             REGISTRATION_COUNTRY           = StringPreference  ("registration_country"),
                             REGISTRATION_NUMBER            = StringPreference  ("registration_number");

    public StringPreference  SIM_ORDER_ID                   = StringPreference  ("sim_order_id");

    public BooleanPreference SIM_TRACKING_STATUS            = BooleanPreference ("sim_tracking_status", false);
    /**
     * The park fields are overwritten as a group by User.updateParkModel. Where a default is
     * declared, it matches the value that method writes when the server sends no park, e.g.
     * package id -1, status 0 and expiry 0.
     */
    public IntegerPreference PARK_AUTO_RECHARGE     = IntegerPreference ("park_auto_recharge", 0);
    public LongPreference PARK_EXPIRES_AT           = LongPreference    ("park_expires_at", 0L);
    public IntegerPreference PARK_STATUS            = IntegerPreference ("park_status", 0);

    public StringPreference PARK_PROXY                      = StringPreference  ("park_proxy");
    public DoublePreference PARK_PRICE                      = DoublePreference  ("park_price");
    public IntegerPreference PARK_PACKAGE_ID                = IntegerPreference ("park_package_id", -1);
    public IntegerPreference PARK_DURATION                  = IntegerPreference ("park_duration");
    public StringPreference PARK_COUNTRY                    = StringPreference  ("park_country");
    /**
     * Never set from the server park model; only the null-park branch of updateParkModel writes
     * it, setting it to false.
     */
    public BooleanPreference PARK_CONFIRMED                 = BooleanPreference ("park_confirmed");

    /**
     * Takes the helper for the "user" preferences file that User builds and passes it to the base
     * class.
     */
    public UserPreferences(SharedPreferenceHelper helper) {
        super(helper);
    }
}
