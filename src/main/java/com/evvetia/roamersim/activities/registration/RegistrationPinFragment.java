/*
 * Collects a four-digit PIN for phone registration and sends it to the server with the stored auth
 * token. A send can start in three ways: the verify button, the field growing to four characters,
 * or an incoming SMS carrying the code marker, whose last four characters are copied into the
 * field. A countdown measured from a stored auth time shows a timer and then reveals a call-me
 * action; a successful call request restarts the countdown. A global layout listener compares root
 * and view heights to tell whether the keyboard is open and hides labels to make room. The SMS
 * receiver is registered only between onResume and onPause, and the timer and layout listener are
 * released in onDestroyView.
 */
package com.evvetia.roamersim.activities.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Registration;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RegistrationPinFragment extends RoamerFragment {
    private RegistrationActivity mParent;
    private View mView;

    View mPinCallContainer;
    TextView mPinTimer;
    TextView mPinTimerLabel;
    View mLabel;
    View mLabelReplacement;

    View mPinCall;

    CountriesDatabaseModule mCountriesDB;
    Country selectedCountry;

    private CountDownTimer mTimer;
    /**
     * Length of the countdown window. It is multiplied by 1000 and added to the stored AUTH_TIME,
     * so 120 gives a window of 120000 ms.
     */
    int pinTimeSeconds = 120;
    /**
     * Field length seen on the previous text change. pinChanged compares against it so that only a
     * rise to four characters sends the PIN.
     */
    private int mLastPinLength = 0;

    /**
     * Created in onCreate but listening only while resumed; see onResume and onPause.
     */
    SMSReceiver mSMSReceiver;

    private View mButtonContainer;
    /**
     * Hides labels while the keyboard is open; removed with the view that added it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private View mButtonVerify;
    private View mButtonChange;

    private EditText mPin;
    private TextView mPinDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCountriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
        mSMSReceiver = new SMSReceiver(new SMSReceiver.SMSCallback() {
            @Override
            public void onReceived(final String message, final String sender) {
                // Only messages that are non-empty and contain the marker text are taken as a PIN
                // SMS; any other message is ignored.
                if(TextUtils.isStringEmpty(message) == false && message.contains("Roamer SIM code:")) {
                    // The callback may arrive off the UI thread, and the field and the request
                    // spinner must be touched on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set before setText so that the watcher's pinChanged sees no growth
                            // (4 is not greater than 4) and does not send a second time; the
                            // explicit send below is the only one.
                            mLastPinLength = 4;
                            // For a message ending in "code: 1234", the last four characters give
                            // "1234".
                            mPin.setText(message.substring(message.length() - 4));

                            sendPinValidation();
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = (RegistrationActivity) getActivity();
        mView = inflater.inflate(R.layout.fragment_registration_pin, container, false);

        mLabelReplacement = mView.findViewById(R.id.label_replacement);

        mPinDescription = (TextView) mView.findViewById(R.id.pin_description);

        //Deal with pin call.
        mPinCallContainer = mView.findViewById(R.id.pin_call_container);
        mPinTimer = (TextView) mView.findViewById(R.id.pin_timer);
        mPinTimerLabel = (TextView) mView.findViewById(R.id.pin_timer_label);
        mPinCall = mView.findViewById(R.id.pin_call);
        mPinCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Call me");

                APIObject data = new APIObject(1);
                data.put("token", mUser.Preferences.AUTH_TOKEN.get());

                // On success, startPinTimer(true) stamps the current time as AUTH_TIME, so a fresh
                // full countdown starts and the call button is hidden again.
                APIController.getInstance().makeRequest(Registration.PIN_CALL, data, new APICallback(mActivity, R.string.spinner_validation_call) {
                    @Override
                    public void onFail(APIRequest request, int errorCode) {
                        super.onFail(request, errorCode);
                    }

                    @Override
                    public void onSuccess(APIRequest request, APIResponse response) {
                        super.onSuccess(request, response);

                        startPinTimer(true);
                    }
                });
            }
        });

        //Deal with button for validation
        mButtonContainer = mView.findViewById(R.id.next_button_container);
        mLabel = mView.findViewById(R.id.label_code);
        // Kept in a field so onDestroyView can remove this exact listener from the view's
        // observer.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With SOFT_INPUT_ADJUST_RESIZE set below, an open keyboard shrinks the fragment
                // view while the root keeps its height, so this difference grows.
                int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
                float heightDiffDP = ScreenUtils.convertPixelsToDIP(mActivity, heightDiff);
                float heightDP = ScreenUtils.convertPixelsToDIP(mActivity, mView.getHeight());

                // A gap over 150 dp is taken as an open keyboard. For example, a root of 640 dp
                // and a view of 300 dp give a gap of 340 dp; the height of 300 dp is not under 245
                // dp, so only the call container is hidden.
                if (heightDiffDP > 150) {
                    mPinCallContainer.setVisibility(View.GONE);

                    // On a short view the label and change button also go. The replacement stays
                    // INVISIBLE rather than GONE, so it still takes up its layout space.
                    if(heightDP < 245) {
                        mLabel.setVisibility(View.GONE);
                        mButtonChange.setVisibility(View.GONE);
                        mLabelReplacement.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // The keyboard is taken as closed, so every element hidden above is restored.
                    // This runs on layout passes after onCreateView returns, by which time
                    // mButtonChange is assigned.
                    mLabel.setVisibility(View.VISIBLE);
                    mButtonChange.setVisibility(View.VISIBLE);
                    mPinCallContainer.setVisibility(View.VISIBLE);
                    mLabelReplacement.setVisibility(View.GONE);
                }
            }
        });


        mButtonVerify = mView.findViewById(R.id.button_verify);
        mButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPinValidation();
            }
        });

        mButtonChange = mView.findViewById(R.id.button_change);
        mButtonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Edit");

                mParent.showValidateNumber(true);
            }
        });

        mPin = (EditText) mView.findViewById(R.id.pin_code);
        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pinChanged();
            }
        });
        // Sets the verify button's enabled state for the text already in the field and records its
        // length before any typing.
        pinChanged();

        // Starts with the keyboard hidden and makes the window resize when the keyboard shows; the
        // layout listener's height test depends on that resize.
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // TimerTask runs off the UI thread, so focus is requested through runOnUiThread. The
        // timer's thread ends after its one task.
        final Timer focusTimer = new Timer();
        // A 100 ms delay puts the focus request after the view is attached.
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

        // No reset here, so a recreated view continues the time left from the stored AUTH_TIME
        // instead of restarting it.
        startPinTimer();
        return mView;
    }

    public void startPinTimer() {  startPinTimer(false); }
    public void startPinTimer(final boolean resetTimer) {
        // Runs on the UI thread because it changes view visibility and creates the CountDownTimer
        // there.
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels any running countdown so two timers never write to the same label.
                if(mTimer != null) {
                    mTimer.cancel();
                }

                if(resetTimer) {
                    mUser.Preferences.AUTH_TIME.set(Calendar.getInstance().getTimeInMillis());
                }

                // Time left = AUTH_TIME + 120000 − now. If AUTH_TIME was 30 s ago this is 90000
                // ms; once the window has passed it is zero or negative.
                long timerStartValue = (mUser.Preferences.AUTH_TIME.get() + (pinTimeSeconds * 1000)) - Calendar.getInstance().getTimeInMillis();

                if(timerStartValue <= 0) {
                    mPinTimer.setVisibility(View.GONE);
                    mPinTimerLabel.setVisibility(View.GONE);
                    mPinCall.setVisibility(View.VISIBLE);

                } else {
                    mPinTimer.setVisibility(View.VISIBLE);
                    mPinTimerLabel.setVisibility(View.VISIBLE);
                    mPinCall.setVisibility(View.GONE);

                    // Ticks every 500 ms, more often than the once-per-second display, so the
                    // shown seconds do not skip.
                    mTimer = new CountDownTimer(timerStartValue, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // For 90000 ms left, seconds = 90 % 60 = 30 and minutes = 1, which
                            // shows "01:30".
                            int seconds = (int) (millisUntilFinished / 1000) % 60;
                            int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);

                            String ss;
                            String mm;

                            // Both parts are zero-padded to two digits, so 5 seconds shows as
                            // "05".
                            if (seconds < 10) {
                                ss = "0" + seconds;
                            } else {
                                ss = seconds + "";
                            }

                            if (minutes < 10) {
                                mm = "0" + minutes;
                            } else {
                                mm = minutes + "";
                            }

                            mPinTimer.setText(mm + ":" + ss);
                        }

                        @Override
                        public void onFinish() {
                            // Leaves the same state as an already-expired window: the timer is
                            // hidden and the call option is shown.
                            mPinTimer.setVisibility(View.GONE);
                            mPinTimerLabel.setVisibility(View.GONE);
                            mPinCall.setVisibility(View.VISIBLE);
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Utility Methods
     */
    public String getCurrentFullNumber() {
        // Looks up the country by the stored ISO value and prefixes its code to the stored local
        // number, with no plus sign; selectedCountry is updated as a side effect.
        String authCountry = mUser.Preferences.REGISTRATION_COUNTRY.get();
        selectedCountry = mCountriesDB.getCountryByIso(authCountry);

        return selectedCountry.getCode() + mUser.Preferences.REGISTRATION_NUMBER.get();
    }

    private void updatePhoneNumber() {
        // Adds the plus sign for display only.
        mPinDescription.setText(mParent.getString(R.string.validation_pin_description, "+" + getCurrentFullNumber()));
    }

    private void sendPinValidation() {
        // Sends whatever the field holds at the moment; the four-character check lives in
        // pinChanged and in the enabled state of the verify button.
        APIObject data = new APIObject(2);
        data.put("token", mUser.Preferences.AUTH_TOKEN.get());
        data.put("code", mPin.getText().toString());

        mAnalyticsHelper.track("Entered Pin");

        APIController.getInstance().makeRequest(Registration.VALIDATE, data, new APICallback<Registration.ValidateModel>(mActivity, R.string.spinner_validation_authenticating) {
            @Override
            public void onStart(APIRequest request) {
                // Hides the keyboard before the base callback's start handling so it is closed
                // while the request runs.
                hideSoftKeyboard();
                super.onStart(request);
            }

            @Override
            public void onSuccess(APIRequest request, APIResponse<Registration.ValidateModel> response) {
                super.onSuccess(request, response);

                // Saves the returned secret and updates the user from the returned status before
                // reporting RESULT_OK to the activity and handing control back through
                // finishValidating.
                mUser.Preferences.AUTH_SECRET.set(response.getModel().secret);
                mUser.updateUserFromStatus(response.getModel().status);

                Intent intent = new Intent();
                mParent.setResult(Activity.RESULT_OK, intent);

                mParent.finishValidating();

                AnalyticsHelper.trackLocalytics("SMS Registration", "Onboarding Funnel");
            }
        });
    }

    /**
     * Overrides
     */
    @Override
    public void onResume() {
        // Records this screen as registration step 1 each time it is shown.
        mUser.Preferences.REGISTRATION_STEP.set(1);
        super.onResume();

        // Listens for SMS only while resumed; the matching unregister in onPause keeps register
        // and unregister calls paired.
        mParent.registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        // Rebuilt on each resume so the text reflects the stored country and number at that time.
        updatePhoneNumber();

        mAnalyticsHelper.setScreenName("SMS", "Onboarding");
    }

    @Override
    public void onPause() {
        mParent.unregisterReceiver(mSMSReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The countdown and the layout listener belong to this view; a new view starts its own.
        if (mTimer != null) {
            // Stops the countdown so it no longer updates the labels of the view being torn down.
            mTimer.cancel();
        }
        mView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDestroyView();
    }

    /**
     * Detected pin change.
     */
    private void pinChanged() {
        // Called after every edit and once from onCreateView.
        int pinLength = mPin.getText().length();

        if(pinLength == 4) {
            mButtonVerify.setEnabled(true);

            // A send happens only when the length rises to four, as when the fourth digit is
            // typed. Text that is already four long, or that is set after mLastPinLength was
            // preset to 4, does not send again.
            if(pinLength > mLastPinLength) {
                sendPinValidation();
            }
        } else {
            // Any length other than four disables verify, whether shorter or longer.
            mButtonVerify.setEnabled(false);
        }

        mLastPinLength = pinLength;
    }

    private void hideSoftKeyboard() {
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so it can be called from request callbacks. The soft
                // input mode is reapplied after hiding so the keyboard stays closed and the window
                // keeps resizing.
                InputMethodManager imm = (InputMethodManager)mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPin.getWindowToken(), 0);
                mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }
}
