/*
 * Collects the phone number for registration. The country comes from the country selection screen
 * or from a typed dialing code that is looked up in the countries database. Next is enabled only
 * when the number has more than four characters and the code matches a country. After the user
 * confirms in a dialog, a register request is sent with the code and number joined. On success the
 * user id, token, country ISO, number and step 1 are stored, the activity switches to the PIN
 * screen, and the push connect service is started. A global layout listener hides labels when the
 * keyboard leaves too little height.
 */
package com.evvetia.roamersim.activities.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melvirex.PushIntents;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Registration;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

import java.util.Calendar;

public class RegistrationNumberFragment extends RoamerFragment {

    /**
     * Corresponding Activity
     */
    private RegistrationActivity mParent;

    /**
     * A main view of this fragment
     */
    private View mView;

    /**
     * Enabled or disabled only by numberChanged.
     */
    private View mButtonNext;

    private View mButtonContainer;

    /**
     * Hides labels while the keyboard is open; removed with the view that added it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    
    /**
     * Country label. Disappearing on small screen.
     */
    TextView mCountryLabel;
    TextView mNumberDescription;


    public boolean countrySelected = false;
    private boolean onCreate = true;
    /**
     * Source of the dialing code sent to the server and of the ISO saved after success. It can
     * come from the saved registration, the network country, the fallback "US", a selection
     * result, or a prefix lookup.
     */
    Country selectedCountry;
    /**
     * True while the typed code is empty or matches no country. This keeps Next disabled.
     */
    boolean wrongCountryCode = false;

    /**
     * Countries database used to get country codes and names
     */
    CountriesDatabaseModule mCountriesDB;

    /**
     * Country code text label
     */
    private TextView mPhoneCode;

    /**
     * Country selection text view
     */
    private TextView mCountrySelect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance, because onCreateView needs it for the initial
        // country lookup.
        mCountriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
    }
    
    
    private TextView mPhoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = (RegistrationActivity) getActivity();
        mView = inflater.inflate(R.layout.fragment_registration_number, container, false);


        mCountryLabel = (TextView) mView.findViewById(R.id.label_country);
        mNumberDescription = (TextView) mView.findViewById(R.id.label_number_description);
        mButtonNext = mView.findViewById(R.id.button_next);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuth();
            }
        });
        
        mPhoneNumber = (TextView) mView.findViewById(R.id.phone_number);

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                numberChanged();
            }
        });

        mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Focus on the number forces the keyboard visible. This undoes the
                            // ALWAYS_HIDDEN mode that hideSoftKeyboard sets when the view is
                            // created.
                            mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                             );
                        }
            }
        });

        mPhoneCode = (TextView) mView.findViewById(R.id.phone_code);
        mPhoneCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The country lookup runs first so that wrongCountryCode is up to date when
                // numberChanged decides the button state.
                updateCountryByCode(s.toString());
                numberChanged();
            }
        });
        mCountrySelect = (TextView) mView.findViewById(R.id.country_select);

        mButtonContainer = mView.findViewById(R.id.next_button_container);

        mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // In resize mode the keyboard shrinks this view, so the gap between root and view
                // grows. For example, with a 300 dp gap and a 280 dp view, the gap exceeds 150 and
                // the country label is hidden, while the description stays because 280 is not
                // below 245.
                int heightDiff =mView.getRootView().getHeight() - mView.getHeight();
                float heightDiffDP = ScreenUtils.convertPixelsToDIP(mActivity,heightDiff);
                float heightDP = ScreenUtils.convertPixelsToDIP(mActivity,mView.getHeight());


                if (heightDiffDP > 150) { // if more than 150 dp, its probably a keyboard...
                    if( heightDP < 290) {
                        mCountryLabel.setVisibility(View.GONE);
                    }
                    if(heightDP < 245) {
                        mNumberDescription.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Once the gap drops back to 150 dp or less, every label and the button
                    // container are shown again.
                    mCountryLabel.setVisibility(View.VISIBLE);
                    mButtonContainer.setVisibility(View.VISIBLE);
                    mNumberDescription.setVisibility(View.VISIBLE);
                }
            }
        });

        mView.findViewById(R.id.country_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                // A default country is suggested only when the SIM is not a roamer SIM, using the
                // network's country ISO.
                if( !SimUtils.isRoamerSIM(mActivity)) {
                    countrySelectionIntent.putExtra("default_country",
                            SimUtils.getNetCountryISO(mActivity));
                }
                countrySelectionIntent.putExtra("screen_name", "Home Country");
                countrySelectionIntent.putExtra("screen_category", "Onboarding");
                mAnalyticsHelper.track("Change Country");
                // onActivityResult does not check this request code or the result code. It acts on
                // any non-null data.
                startActivityForResult(countrySelectionIntent, 1);
            }
        });

        String authCountry = mUser.Preferences.REGISTRATION_COUNTRY.get();
        if( !TextUtils.isStringEmpty(authCountry) ) {
            selectedCountry = mCountriesDB.getCountryByIso(authCountry);
        }

        if( selectedCountry == null) {
            selectedCountry = mCountriesDB.getCountryByIso(SimUtils.getNetCountryISO(mActivity));
        }
        if( selectedCountry == null) {
            selectedCountry = mCountriesDB.getCountryByIso("US");
        }

        setCountryCodeText(selectedCountry.getCode(), selectedCountry.getName());

        // Restores a previously saved number. Setting the text fires the watcher, which already
        // runs numberChanged.
        mPhoneNumber.setText(mUser.Preferences.REGISTRATION_NUMBER.get());
        /**
         * Disable button if number is 4 characters or shorter
         */
        numberChanged();

        // Posted so that it runs after the view is attached and the field has a window token to
        // hide the keyboard from.
        mPhoneNumber.post(new Runnable() {
            @Override
            public void run() {
                hideSoftKeyboard();
            }
        });

        return mView;
    }

    private void updateCountryByCode(String prefix) {
        // The chosen country stays while its code is the one typed, though others share it.
        Country country = selectedCountry != null && prefix.equals(selectedCountry.getCode()) ? selectedCountry : mCountriesDB.getCountryByPrefix(prefix);
        wrongCountryCode = true;
        if(prefix.isEmpty()) {
            mCountrySelect.setText(R.string.validation_number_choose_country);
        } else if( country != null ) {
            selectedCountry = country;
            mCountrySelect.setText(country.getName());
            wrongCountryCode = false;
        } else {
            mCountrySelect.setText(R.string.validation_number_wrong_code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( data != null ) {
            countrySelected = true;
            // Reads the "country" extra without a null check, so any returned data is expected to
            // carry it.
            selectedCountry = (Country)data.getSerializableExtra("country");
            setCountryCodeText(selectedCountry.getCode(), selectedCountry.getName());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        mView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to 0 here means that leaving from this screen reopens the number screen, until
        // a successful register sets the step to 1.
        mUser.Preferences.REGISTRATION_STEP.set(0);
        onCreate = false;
        mPhoneNumber.requestFocus();
        mAnalyticsHelper.setScreenName("Number Verification", "Onboarding");
    }

    /**
     * Phone number input handler
     */
    private void numberChanged() {
        // For example, "12345" has length 5 and enables Next when the code is valid, while "1234"
        // keeps it disabled.
        if(mPhoneNumber.getText().length() > 4 && !wrongCountryCode ) {
            mButtonNext.setEnabled(true);
        } else {
            mButtonNext.setEnabled(false);
        }
    }

    /**
     * Hide soft keyboard
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);
        // ADJUST_RESIZE is kept alongside the hidden state so the layout listener still sees the
        // view resize when the keyboard opens.
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
    }

    /**
     * Sends auth request
     */
    private void sendAuth() {
        mAnalyticsHelper.track("Done");
        // The dialog shows the code and number joined with no separator, which is the same string
        // sent as phone_number.
        new MaterialDialog.Builder(mActivity)
                .title(R.string.confirm_number_alert_title)
                .content(getString(R.string.confirm_number_alert_message_format, selectedCountry.getCode() + mPhoneNumber.getText().toString()))
                .positiveText(R.string.dialog_button_yes)
                .negativeText(R.string.edit_verb)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        mAnalyticsHelper.track("Edit", "Number Popup");

                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        mAnalyticsHelper.track("Yes", "Number Popup");
                        // Holds the single phone_number entry for the REGISTER request.
                        final APIObject data = new APIObject(2);
                        data.put("phone_number", selectedCountry.getCode() + mPhoneNumber.getText().toString());
                        APIController.getInstance().makeRequest(
                                Registration.REGISTER,
                                data,
                                new APICallback<Registration.RegisterModel>(mActivity, R.string.spinner_checking_number) {
                                    @Override
                                    public void onSuccess(APIRequest request, APIResponse<Registration.RegisterModel> response) {
                                        super.onSuccess(request, response);

                                        // Saved only on success, together with the id, token,
                                        // country ISO and number, so the next screen and any
                                        // relaunch can use them.
                                        mUser.Preferences.AUTH_TIME.set(Calendar.getInstance().getTimeInMillis());
                                        mUser.Preferences.ID.set(response.getModel().user_id);
                                        mUser.Preferences.AUTH_TOKEN.set(response.getModel().token);
                                        mUser.Preferences.REGISTRATION_COUNTRY.set(selectedCountry.getIso());
                                        mUser.Preferences.REGISTRATION_NUMBER.set(mPhoneNumber.getText().toString());
                                        // Step 1 makes RegistrationActivity open the PIN screen if
                                        // it is recreated later.
                                        mUser.Preferences.REGISTRATION_STEP.set(1);

                                        // Animated switch to the PIN screen, committed on the UI
                                        // thread by the activity.
                                        mParent.showValidatePin(true);

                                        RegistrationNumberFragment.this.mActivity.startService(PushIntents.getIntent(RegistrationNumberFragment.this.mActivity, PushIntents.Action.CONNECT));
                                    }
                                });
                    }
                })
                .show();

    }

    private void setCountryCodeText(String code, String name) {
        mCountrySelect.setText(name);
        // Setting the code runs the code field's watcher at once, which keeps the chosen country
        // for its own code. The reset below runs afterwards, so a country set through here always
        // counts as valid.
        mPhoneCode.setText(code);
        wrongCountryCode = false;
    }
    
}
