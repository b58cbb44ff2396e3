/*
 * Drives the PIN step of caller ID validation: a four-digit code, typed in or filled from an
 * incoming SMS, is sent with the stored validation id to the CALLER_ID_VALIDATE call. onCreate
 * builds the SMS receiver, and onCreateView wires the buttons and a TextWatcher that routes every
 * edit through pinChanged. onResume and onPause register and unregister that receiver around the
 * visible period. Both the SMS fill and the watcher lead into sendPinValidation. On success it
 * hands the returned caller ids to the user object and ends the parent activity's flow with
 * RESULT_OK.
 */
package com.evvetia.roamersim.activities.dids;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.telephony.SMSReceiver;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Calls;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

import java.util.Timer;
import java.util.TimerTask;

public class DidValidationPinFragment extends RoamerFragment {

    /* Parent */
    private DidValidationActivity mParent;

    /* Views */
    private View mView;
    private TextView mPinDescription;
    private View mButtonContainer, mButtonVerify, mButtonChange;
    private EditText mPin;

    // Countries database
    CountriesDatabaseModule mCountriesDB;
    Country selectedCountry;

    // SMS receiver
    SMSReceiver mSMSReceiver;

    // pin
    private int mLastPinLength = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by getCurrentFullNumber to turn the stored validation country ISO into a Country
        // and its dialling code.
        mCountriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);

        // Create SMS receiver
        mSMSReceiver = new SMSReceiver(new SMSReceiver.SMSCallback() {
            @Override
            public void onReceived(String message, String sender) {
                // Only messages containing "Roamer code:" are used, and that marker alone is
                // twelve characters, so any accepted message is long enough for the four-character
                // substring below.
                if(TextUtils.isStringEmpty(message) ||
                        !message.contains("Roamer code:"))
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the last length to 4 before setText means the TextWatcher's
                        // pinChanged sees 4 > 4 as false and does not send too, leaving the
                        // explicit call below as the single request.
                        mLastPinLength = 4;
                        // The code is taken as the message's last four characters, e.g. "Roamer
                        // code: 5821" gives "5821".
                        mPin.setText(message.substring(message.length() - 4));
                        sendPinValidation();
                    }
                });
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = (DidValidationActivity) getActivity();

        mView = inflater.inflate(R.layout.fragment_did_validation_pin, container, false);

        // Views
        mPinDescription = (TextView) mView.findViewById(R.id.pin_description);
        mButtonContainer = mView.findViewById(R.id.next_button_container);

        // buttons
        mButtonVerify = mView.findViewById(R.id.button_verify);
        mButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPinValidation();
            }
        });

        mButtonChange = mView.findViewById(R.id.button_change);
        mButtonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.showValidateNumber(true);
            }
        });

        // pin
        mPin = (EditText) mView.findViewById(R.id.pin_code);
        mPin.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override public void afterTextChanged(Editable editable) {
                pinChanged();
            }
        });
        // Run once on the empty field so the verify button starts disabled and mLastPinLength
        // matches the field's starting length.
        pinChanged();

        // Keeps the keyboard from opening on its own and resizes the window when it does appear;
        // hideSoftKeyboard reapplies the same mode.
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Timer tasks run off the UI thread, so the focus request is posted back to it. The 100 ms
        // delay lets the view finish attaching first. The timer's thread ends after its one task.
        final Timer focusTimer = new Timer();
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                focusTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPin.requestFocus();
                    }
                });
            }
        }, 100);


        return mView;
    }

    public String getCurrentFullNumber() {
        // Both the country ISO and the local number come from user preferences; the result is the
        // dialling code followed by the number, with no plus sign, and selectedCountry is updated
        // as a side effect.
        String authCountry = mUser.Preferences.CALLER_ID_VALIDATION_COUNTRY.get();
        selectedCountry = mCountriesDB.getCountryByIso(authCountry);
        return selectedCountry.getCode() + mUser.Preferences.CALLER_ID_VALIDATION_NUMBER.get();
    }

    private void updatePhoneNumber() {
        // Called from onResume, so the description is rebuilt from preferences each time the
        // fragment returns to the front; the "+" is added here because getCurrentFullNumber leaves
        // it out.
        mPinDescription.setText(mParent.getString(R.string.validation_pin_description, "+" + getCurrentFullNumber()));
    }

    private void sendPinValidation() {
        APIObject data = new APIObject(2);
        // A tap on verify reaches here only with four characters, because pinChanged disables the
        // button at any other length; the SMS path always supplies four.
        data.put("id", mUser.Preferences.CALLER_ID_VALIDATION_ID.get());
        data.put("code", mPin.getText().toString());

        APIController.getInstance().makeRequest(Calls.CALLER_ID_VALIDATE, data,
                new APICallback<StatusRequest.StatusModel>(mActivity, R.string.spinner_validation_authenticating) {
                    @Override
                    public void onStart(APIRequest request) {
                        // The keyboard is hidden as the request starts, before the base callback's
                        // own start handling.
                        hideSoftKeyboard();
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                        super.onSuccess(request, response);

                        // Update user caller ids
                        mUser.updateCallerIds(response.getModel().caller_ids);

                        Intent intent = new Intent();
                        // RESULT_OK with an empty intent reports success to whoever started the
                        // parent activity, before finishValidating is called.
                        mParent.setResult(Activity.RESULT_OK, intent);
                        mParent.finishValidating();
                    }
                });
    }

    @Override
    public void onResume() {
        // Records step 1 in preferences before the base onResume runs.
        mUser.Preferences.CALLER_ID_VALIDATION_STEP.set(1);

        super.onResume();

        // register receiver
        mParent.registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // update
        updatePhoneNumber();
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume; keeping the two paired matters because
        // unregistering a receiver that is not registered throws.
        mParent.unregisterReceiver(mSMSReceiver);

        super.onPause();
    }

    private void pinChanged() {
        int pinLength = mPin.getText().length();

        // Verify is enabled only at exactly four characters; any shorter or longer length disables
        // it.
        if(pinLength == 4) {
            mButtonVerify.setEnabled(true);

            // Auto-send fires only when the field grows to four, e.g. typing the fourth digit (3
            // to 4) sends, while deleting from five to four (5 to 4) or an edit that keeps the
            // length at four does not.
            if(pinLength > mLastPinLength) {
                sendPinValidation();
            }
        } else {
            mButtonVerify.setEnabled(false);
        }

        // Remembered for the next call; the SMS path presets this to 4 so its own setText does not
        // trigger a send.
        mLastPinLength = pinLength;
    }

    private void hideSoftKeyboard() {
        // The parent's runOnUiThread runs the block at once when already on the UI thread and
        // otherwise queues it there.
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                // mPin's window token identifies the window whose keyboard is hidden.
                imm.hideSoftInputFromWindow(mPin.getWindowToken(), 0);

                mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }
}
