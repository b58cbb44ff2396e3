/*
 * Collects a phone number for caller-ID validation as a country dial code plus a local number. The
 * code field is matched to a country through the countries database, and the country picker fills
 * both fields. The next button is enabled only for more than four digits and a recognised code.
 * Sending posts code plus number to the register call; on success the id, country ISO, number and
 * step 1 are stored and the host activity is asked to show the PIN step. A global layout listener
 * guesses when the keyboard is open and hides labels to make room.
 */
package com.evvetia.roamersim.activities.dids;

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
import com.evvetia.roamersim.api.Calls;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

public class DidValidationNumberFragment extends RoamerFragment {

    CountriesDatabaseModule mCountriesDB;
    public boolean countrySelected = false;
    Country selectedCountry;
    private View mView;
    private DidValidationActivity mParent;

    TextView mCountryLabel;
    TextView mNumberLabel;
    TextView mNumberDescription;
    private View mButtonNext;
    private TextView mPhoneNumber;
    private boolean onCreate = true;
    /**
     * True while the typed code matches no country or is empty; numberChanged keeps the next
     * button disabled while it is set.
     */
    boolean wrongCountryCode = false;
    private TextView mPhoneCode;
    private TextView mCountrySelect;
    private View mButtonContainer;
    /**
     * Hides labels while the keyboard is open; removed with the view that added it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCountriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The host activity must be a DidValidationActivity, because the cast would fail otherwise
        // and its step methods are called later.
        mParent = (DidValidationActivity) getActivity();
        mView = inflater.inflate(R.layout.fragment_did_validation_number, container, false);
        mCountryLabel = (TextView) mView.findViewById(R.id.label_country);
        mNumberLabel = (TextView) mView.findViewById(R.id.label_number);
        mNumberDescription = (TextView) mView.findViewById(R.id.label_number_description);
        mButtonNext = (View) mView.findViewById(R.id.button_next);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuth();
            }
        });
        mPhoneNumber = (TextView) mView.findViewById(R.id.phone_number);
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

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
                    // While the number field is focused, the window asks for the keyboard to stay
                    // visible and keeps resizing the layout.
                    mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });
        mPhoneCode = (TextView) mView.findViewById(R.id.phone_code);
        mPhoneCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The country is resolved before numberChanged runs, because numberChanged reads
                // the wrongCountryCode flag that this lookup sets.
                updateCountryByCode(s.toString());
                numberChanged();
            }
        });
        mCountrySelect = (TextView) mView.findViewById(R.id.country_select);
        mButtonContainer = mView.findViewById(R.id.next_button_container);

        mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a height gap of 300 dp counts as a keyboard; a remaining view of 260 dp
                // hides the number label (under 290) but keeps the country label (not under 245).
                int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
                float heightDiffDP = ScreenUtils.convertPixelsToDIP(mActivity, heightDiff);
                float heightDP = ScreenUtils.convertPixelsToDIP(mActivity, mView.getHeight());
                if (heightDiffDP > 150) { // if more than 150 dp, it's probably the keyboard
                    mView.findViewById(R.id.margin_layout).setVisibility(View.GONE);
                    if (heightDP < 290){
                        mNumberLabel.setVisibility(View.GONE);
                    }
                    if (heightDP < 245){
                        mCountryLabel.setVisibility(View.GONE);
                    }
                } else {
                    mView.findViewById(R.id.margin_layout).setVisibility(View.VISIBLE);
                    mNumberLabel.setVisibility(View.VISIBLE);
                    mCountryLabel.setVisibility(View.VISIBLE);
                    mButtonContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        mView.findViewById(R.id.country_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("default_country", SimUtils.getNetCountryISO(mActivity));
                // Request code 1 is used here, but onActivityResult ignores both the request code
                // and the result code and acts on any returned data.
                startActivityForResult(countrySelectionIntent, 1);
            }
        });

        // Country choice falls back in order: the country saved with a pending validation, then
        // the network country, then the US.
        String authCountry = mUser.Preferences.CALLER_ID_VALIDATION_COUNTRY.get();
        if (!TextUtils.isStringEmpty(authCountry)) {
            selectedCountry = mCountriesDB.getCountryByIso(authCountry);
        }

        // falling back to the network country
        if (selectedCountry == null) {
            selectedCountry = mCountriesDB.getCountryByIso(SimUtils.getNetCountryISO(mActivity));
        }

        // defaulting to United States
        if (selectedCountry == null) {
            selectedCountry = mCountriesDB.getCountryByIso("US");
        }

        // Setting the code fires the code watcher, which keeps selectedCountry for its own code.
        setCountryCodeText(selectedCountry.getCode(), selectedCountry.getName());
        // Restores the number saved by an earlier successful send, then updates the button state
        // for it.
        mPhoneNumber.setText(mUser.Preferences.CALLER_ID_VALIDATION_NUMBER.get());
        numberChanged();
        // Posting delays the call until the view is attached, since hiding the keyboard needs the
        // field's window token.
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
        // The code starts out marked as wrong and is cleared only when a country is found; an
        // empty prefix shows the choose-country text and stays wrong.
        wrongCountryCode = true;
        if (prefix.isEmpty()) {
            mCountrySelect.setText(R.string.validation_number_choose_country);
        } else if (country != null) {
            selectedCountry = country;
            mCountrySelect.setText(country.getName());
            wrongCountryCode = false;
        } else {
            mCountrySelect.setText(R.string.validation_number_wrong_code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned data is taken as a Country under the "country" extra, and the picker's
        // choice replaces the code and the name.
        if (data != null) {
            countrySelected = true;
            selectedCountry = (Country) data.getSerializableExtra("country");
            setCountryCodeText(selectedCountry.getCode(), selectedCountry.getName());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // The listener is removed from the same view that registered it so it does not outlive
        // this fragment's view.
        mView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Showing the number screen resets the stored step to 0, so a restart opens here until a
        // new send succeeds.
        mUser.Preferences.CALLER_ID_VALIDATION_STEP.set(0);
        onCreate = false;
        mPhoneNumber.requestFocus();
    }

    private void numberChanged(){
        // Example: "12345" has length 5 and enables next when the code is valid; "1234" keeps it
        // disabled.
        int length = mPhoneNumber.getText().length();
        if (length > 4 && !wrongCountryCode){
            mButtonNext.setEnabled(true);
        } else {
            mButtonNext.setEnabled(false);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);
        // The always-hidden mode stops the keyboard from reopening until the number field gains
        // focus and sets always-visible again.
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void sendAuth() {
        APIObject data = new APIObject(2);
        // The code and the typed number are joined with no separator; code "1" and number
        // "5550100" are sent as "15550100".
        data.put("number", selectedCountry.getCode() + mPhoneNumber.getText().toString());
        APIController.getInstance().makeRequest(Calls.CALLER_ID_REGISTER, data, new APICallback<Calls.CallerIdValidate>(mActivity, R.string.spinner_checking_number) {
            @Override
            public void onSuccess(APIRequest request, APIResponse<Calls.CallerIdValidate> response) {
                super.onSuccess(request, response);
                // Saving the id, ISO, number and step 1 lets the activity resume at the PIN step
                // with this number after a restart.
                mUser.Preferences.CALLER_ID_VALIDATION_ID.set(response.getModel().id);
                mUser.Preferences.CALLER_ID_VALIDATION_COUNTRY.set(selectedCountry.getIso());
                mUser.Preferences.CALLER_ID_VALIDATION_NUMBER.set(mPhoneNumber.getText().toString());
                mUser.Preferences.CALLER_ID_VALIDATION_STEP.set(1);
                mParent.showValidatePin(true);
            }
        });
    }

    /**
     * Setting the code fires the code watcher, which may rewrite the country text; the flag is
     * then forced to false, so a picked country's code always counts as valid.
     */
    private void setCountryCodeText(String code, String name) {
        mCountrySelect.setText(name);
        mPhoneCode.setText(code);
        wrongCountryCode = false;
    }
}
