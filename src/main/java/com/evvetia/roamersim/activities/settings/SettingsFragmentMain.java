/*
 * Builds the main settings screen as a list of rows, each pairing a getter that renders the row's
 * current value with a click handler that opens a dialog or another activity. onCreate creates
 * every row object and fills the shared language tables, and onCreateView then adds the rows to
 * the list in a fixed order and draws them, so it depends on onCreate having run first. Choices
 * are written to preferences, sent to the server (email) or passed to user actions (unlink,
 * logout). Currency and language choices end with refreshActivity(true). enteredEmail is shared
 * state between the email dialog's input callback, its positive button and the request's success
 * callback. onResume and onActivityUpdate ask the list to update so its values follow the stored
 * state.
 */
package com.evvetia.roamersim.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.application.ApplicationPreferences;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.classes.BiMap;
import com.evvetia.library.currencies.CurrencyDatabaseModule;
import com.evvetia.library.currencies.CurrencyPreferences;
import com.evvetia.library.currencies.models.Currency;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.dialogs.AlertDialogBuilder;
import com.evvetia.library.payments.TopUpPreferences;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.settings.SettingsItemWithIcon;
import com.evvetia.library.views.settings.SettingsItemWithValue;
import com.evvetia.library.views.settings.SettingsList;
import com.evvetia.library.views.settings.SettingsShadowDivider;
import com.evvetia.roamersim.AppConfig;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.UpdateReasons;
import com.evvetia.roamersim.api.Account;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.framework.activity.RoamerFragment;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import java.util.Locale;

/**
 * Main settings list: language (only with several languages), email, country, currency, card
 * reset, and for authorised users SIM unlink and logout.
 */
public class SettingsFragmentMain extends RoamerFragment {

    /**
     * Keyed by position in AppConfig.LANGUAGES with the code as value. inverse() turns the saved
     * locale code back into that position, which both the row value and the dialog's checked item
     * use.
     */
    BiMap<Integer, String> languageCodes = new BiMap<>();
    /**
     * Built by setupLanguages(). Index i holds the display name of AppConfig.LANGUAGES[i], and
     * languageCodes maps the same i to that code, so the two must stay index-aligned.
     */
    String[] languageNamesArray = new String[AppConfig.LANGUAGES.length];

    /**
     * Created in onCreate and only placed into the list in onCreateView. mSettingLanguage stays
     * null when there is a single language, and is then neither added nor reachable.
     */
    SettingsList mSettingsList;
    SettingsItemWithValue mSettingLanguage, mSettingEmail, mSettingCurrency, mSettingCountry;
    SettingsItemWithIcon mSettingLogout, mSettingUnlinkRoamerSim;

    TopUpPreferences mTopUpPreferences;
    CurrencyPreferences mCurrencyPreferences;
    ApplicationPreferences mApplicationPreferences;
    /**
     * Taken by casting getActivity(), so the hosting activity must be a SettingsActivity or
     * onCreate fails with a ClassCastException. The currency chooser reads its
     * mCurrencyController.
     */
    SettingsActivity mSettingsActivity;

    /**
     * Draft address for the email dialog. It is overwritten on every keystroke, read by the
     * positive handler and the success callback, and used as the dialog's prefill, so text typed
     * but not saved reappears on the next open.
     */
    String enteredEmail;

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTopUpPreferences = new TopUpPreferences(mActivity);
        mSettingsActivity = ((SettingsActivity) getActivity());
        mCurrencyPreferences = new CurrencyPreferences(mSettingsActivity);
        mApplicationPreferences = new ApplicationPreferences(mSettingsActivity);

        // Seeds the draft with the saved address so the first dialog opens prefilled with the
        // current email.
        enteredEmail = mUser.Preferences.EMAIL.get();
        setupLanguages();
        // The same length check in onCreateView decides whether this row is added, so the row
        // exists exactly when it will be shown.
        if (AppConfig.LANGUAGES.length > 1) {
            mSettingLanguage = new SettingsItemWithValue(R.drawable.ic_sl_locale, getString(R.string.settings_language), null,
                new SettingsItemWithValue.Getter() {
                    @Override public String generate () {
                        // Maps the saved locale code to its index, then takes the display name at
                        // that index. For example, with LANGUAGES {"en","fr"} and a saved "fr",
                        // the index is 1 and the row shows "Français".
                        return languageNamesArray[languageCodes.inverse().get(mApplicationPreferences.LOCALE.get())].toString();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick (final View v) {
                        mAnalyticsHelper.track("Language");
                        showLocaleChooserDialog();
                    }
                }
            );
        }

        mSettingEmail = new SettingsItemWithValue(R.drawable.ic_settings_mail, getString(R.string.email_noun), null,
            new SettingsItemWithValue.Getter() {
                @Override public String generate () {
                    return mUser.Preferences.EMAIL.get();
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick (final View v) {
                    mAnalyticsHelper.track("Email");
                    // Built with the input type set for email addresses and the current draft as
                    // prefill, with empty input not allowed. alwaysCallInputCallback makes the
                    // callback below run on every text change rather than only on submit, which is
                    // what keeps the positive button's state in step with the text.
                    final MaterialDialog emailDialog = new MaterialDialog.Builder(mActivity)
                        .title(R.string.enter_email_title)
                        .negativeText(R.string.dialog_button_cancel)
                        .positiveText(R.string.change_email_action)
                        .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .input(getString(R.string.email_noun), enteredEmail, false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Stores the text before validating it, so the draft follows the
                                // field even while the text is invalid.
                                enteredEmail = input.toString();
                                if (!TextUtils.isStringEmpty(input.toString()) && Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                } else {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                }
                            }
                        })
                        .alwaysCallInputCallback()
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // The request body carries only the "email" key, with the draft as
                                // it stood when the button was pressed.
                                APIObject data = new APIObject(1);
                                data.put("email", enteredEmail);
                                APIController.getInstance().makeRequest(Account.CHANGE_EMAIL, data,
                                        new APICallback(mActivity, R.string.spinner_setting_update) {
                                            @Override
                                            public void onSuccess(APIRequest request, APIResponse response) {
                                                super.onSuccess(request, response);
                                                // The address is stored locally only after the
                                                // server accepts it. The broadcast then tells
                                                // listeners that user data changed. The fragment
                                                // may have left its activity by then.
                                                mUser.Preferences.EMAIL.set(enteredEmail);
                                                ((BaseApplication) mActivity.getApplicationContext()).sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
                                            }
                                        });
                            }
                        })
                        .build();
                    // The input field exists only after build(), so the extra padding is applied
                    // between build() and show().
                    final EditText editText = emailDialog.getInputEditText();
                    // One density-independent pixel in device pixels, for example 2 px on a screen
                    // where 1 dp is 2 px. It is added to all four sides of the field.
                    int extraPixels = ScreenUtils.convertDIPToPixels(mActivity, 1);
                    editText.setPadding(editText.getPaddingLeft() + extraPixels, editText.getPaddingTop() + extraPixels, editText.getPaddingRight() + extraPixels, editText.getPaddingBottom() + extraPixels);
                    emailDialog.show();
                }
            }
        );

        mSettingCountry = new SettingsItemWithValue(R.drawable.ic_sl_flag, getString(R.string.menu_country_of_residence), null,
            new SettingsItemWithValue.Getter() {
                @Override public String generate () {
                    // Stays null unless the lookup succeeds. Any exception, such as an unknown ISO
                    // code yielding no country, is swallowed and the row gets a null value.
                    String country = null;
                    try {
                        CountriesDatabaseModule countriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
                        country = countriesDB.getCountryByIso(mUser.Preferences.COUNTRY.get()).getName();
                    } catch (Exception e) {}
                    return country;
                }
            },
            new View.OnClickListener() {
                @Override public void onClick (View v) {
                    Bundle extras = new Bundle();
                    // Passes the saved country ISO code under the "country" key, wrapped in a
                    // SelectionActivityAdapter.Item with empty second and third fields.
                    extras.putSerializable("country", new SelectionActivityAdapter.Item(mUser.Preferences.COUNTRY.get(),"",""));
                    mActivity.launchActivity(CountryChangeActivity.class, extras);
                }
            }
        );

        mSettingCurrency = new SettingsItemWithValue(R.drawable.ic_sl_currency, getString(R.string.settings_currency), null,
            new SettingsItemWithValue.Getter() {
                @Override public String generate () {
                    // Shows the stored currency code itself, not a currency name.
                    return mCurrencyPreferences.CURRENT_CURRENCY.get();
                }
            },
            new View.OnClickListener() {
                @Override public void onClick (View v) {
                    mAnalyticsHelper.track("Currency");
                    // When the warning flag is set, a warning dialog with a checkbox comes first,
                    // and only its proceed button opens the chooser. When the flag is clear, the
                    // chooser opens directly.
                    if (mCurrencyPreferences.CHANGE_WARNING.get()) {
                        View dialogLayout = LayoutInflater.from(mSettingsActivity).inflate(R.layout.dialog_with_checkbox, null);
                        final CheckBox checkbox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);
                        checkbox.setOnClickListener(new View.OnClickListener() {
                            // Writes the opposite of the checkbox state at once, so ticking it
                            // suppresses future warnings even if the user then cancels this
                            // dialog.
                            @Override public void onClick(View v) {
                                if (checkbox.isChecked()) {
                                    mCurrencyPreferences.CHANGE_WARNING.set(false);
                                } else {
                                    mCurrencyPreferences.CHANGE_WARNING.set(true);
                                }
                            }
                        });
                        ((TextView) dialogLayout.findViewById(R.id.content)).setText(R.string.dialog_currency_warning_body);
                        AlertDialogBuilder builder = new AlertDialogBuilder(mSettingsActivity);
                        builder.setTitle(R.string.dialog_currency_warning_title)
                               .setView(dialogLayout)
                               .setPositiveButton(R.string.dialog_button_proceed, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick (DialogInterface dialog, int which) {
                                       showCurrencyChooserDialog();
                                   }
                               })
                               .setNegativeButton(R.string.dialog_button_cancel, null);
                        builder.showOnUIThread();
                    } else {
                        showCurrencyChooserDialog();
                    }
                }
            }
        );



        mSettingUnlinkRoamerSim = new SettingsItemWithIcon(R.drawable.ic_sl_unlink_sim, getString(R.string.more_disconnect_sim), null, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The SIM is unlinked only on the positive button; cancelling just closes the
                // dialog.
                new MaterialDialog.Builder(mActivity).title(R.string.disconnect_sim_title).content(R.string.disconnect_sim_description).positiveText(R.string.disconnect_sim_action).negativeText(R.string.dialog_button_cancel).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                        mUser.unLinkRoamerSIM(mActivity);
                    }
                }).show();
            }
        });

        mSettingLogout = new SettingsItemWithIcon(R.drawable.ic_sl_logout, getString(R.string.logout), null, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Logout runs only after the user confirms with the positive button.
                new MaterialDialog.Builder(mActivity).title(R.string.logout).content(R.string.logout_sim_description).positiveText(R.string.dialog_button_yes).negativeText(R.string.dialog_button_cancel).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);
                        mUser.logOut(mActivity);
                    }
                }).show();
            }
        });
    }

    /**
     * Adds the rows in display order and draws them once all are added. Account rows sit below a
     * divider and appear only for authorised users. The unlink row also needs a non-empty stored
     * ICCID.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mView = mLayoutInflater.inflate(R.layout.settings_fragment_main, container, false);
        mSettingsList = (SettingsList) mView.findViewById(R.id.settings_list);
        if (AppConfig.LANGUAGES.length > 1) {
            mSettingsList.addItem(mSettingLanguage);
        }
        mSettingsList.addItem(mSettingEmail);
        mSettingsList.addItem(mSettingCountry);
        mSettingsList.addItem(mSettingCurrency);
        // This row is built by TopUpPreferences rather than here; the fragment only places it in
        // the list.
        mSettingsList.addItem(mTopUpPreferences.SETTING_RESET_CARD);
        if (mUser.isAuthorized()) {
            mSettingsList.addItem(new SettingsShadowDivider());
            if(!TextUtils.isStringEmpty(mUser.Preferences.ICCID.get())) mSettingsList.addItem(mSettingUnlinkRoamerSim);
            mSettingsList.addItem(mSettingLogout);
        }
        mSettingsList.drawItems();
        return mView;
    }

    /**
     * Lists every currency from the database by ISO code and checks the current one. The current
     * code comes from the activity's currency controller, not directly from preferences. If no
     * code matches, index 0 is checked. For example, with [EUR, GBP, USD] and current GBP, index 1
     * is checked. Picking an item saves its code, updates the row, dismisses the dialog and
     * refreshes the activity.
     */
    public void showCurrencyChooserDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mSettingsActivity);

        CurrencyDatabaseModule currencyDatabaseModule = MainDatabase.getModule(CurrencyDatabaseModule.class);
        Currency[] currencies = currencyDatabaseModule.getAll();
        final String[] currencyCodes = new String[currencies.length];
        int currentCurrencyIndex = 0;
        String currentISO = mSettingsActivity.mCurrencyController.getCurrentCurrency().iso;
        // currencyCodes stays index-aligned with currencies, so the click position which maps
        // straight back to a code.
        for (int i = 0; i < currencies.length; i++) {
            currencyCodes[i] = currencies[i].iso;
            if (currencies[i].iso.equals(currentISO)) currentCurrencyIndex = i;
        }

        builder.setTitle(R.string.dialog_choose_currency_title);
        builder.setSingleChoiceItems(currencyCodes, currentCurrencyIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                mCurrencyPreferences.CURRENT_CURRENCY.set(currencyCodes[which]);
                mSettingCurrency.update();
                dialog.dismiss();
                refreshActivity(true);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.showOnUIThread();
    }

    /**
     * Fills both language tables by position. Each name is the language's name in its own locale
     * with its first character upper-cased. For example, "fr" gives "français", which becomes
     * "Français". The upper-casing uses the device's default locale.
     */
    private void setupLanguages() {
        for (int i = 0; i < AppConfig.LANGUAGES.length; i++) {
            languageCodes.put(i, AppConfig.LANGUAGES[i]);
            Locale locale = new Locale(AppConfig.LANGUAGES[i]);
            String languageName = locale.getDisplayName(locale);
            languageNamesArray[i] = languageName.substring(0,1).toUpperCase() + languageName.substring(1);
        }
    }

    /**
     * The checked item is the position of the saved locale code. Choosing another language passes
     * its code to BaseApplication.setLanguage together with the application context, then updates
     * the row, dismisses the dialog and refreshes the activity.
     */
    public void showLocaleChooserDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mSettingsActivity);
        int currentLocaleIndex = languageCodes.inverse().get(mApplicationPreferences.LOCALE.get());

        builder.setTitle(R.string.dialog_choose_language_title);
        builder.setSingleChoiceItems(languageNamesArray, currentLocaleIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                ((BaseApplication) mSettingsActivity.getApplicationContext()).setLanguage(getContext().getApplicationContext(), languageCodes.get(which));
                mSettingLanguage.update();
                dialog.dismiss();
                refreshActivity(true);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.showOnUIThread();
    }

    /**
     * Asks the list to update its rows, so values changed while the screen was hidden, such as a
     * new country chosen in CountryChangeActivity, can show on return.
     */
    @Override
    public void onResume () {
        super.onResume();
        mSettingsList.update();
        mAnalyticsHelper.setScreenName("Profile", "General");
    }

    /**
     * Runs the same list update as onResume, through the base fragment's update hook.
     */
    @Override
    protected void onActivityUpdate (Context context, Intent intent) {
        mSettingsList.update();
    }
}
