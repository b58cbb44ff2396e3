/*
 * Runs a two-step phone registration in one fragment container, first a number-entry screen and
 * then a PIN screen, and swaps between them with fragment transactions. onCreate opens the PIN
 * screen when the stored registration step is 1 and the number screen otherwise. Each show method
 * commits its transaction on the UI thread and only then records the current screen, which the
 * next switch uses to choose its animation. finishValidating clears the stored registration
 * progress, marks authentication as successful, opens SIM pairing when no ICCID is stored, and
 * then closes this activity.
 */
package com.evvetia.roamersim.activities.registration;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.roamersim.pairing.SIMPairActivity;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class RegistrationActivity extends RoamerMenuActivity {

    RegistrationNumberFragment mFragmentValidateNumber;
    RegistrationPinFragment mFragmentValidatePin;
    /**
     * Starts at NUMBER and changes only inside the posted runnables, once the replacing
     * transaction has been committed.
     */
    ValidationScreen mCurrentScreen = ValidationScreen.NUMBER;

    enum ValidationScreen {
        NUMBER,
        PIN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already held while the base activity's
        // creation runs.
        setAccessLevel(RoamerActivity.AccessLevel.NOT_AUTHORIZED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mFragmentValidateNumber = new RegistrationNumberFragment();
        mFragmentValidatePin = new RegistrationPinFragment();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The number fragment sets this step to 0 when it resumes and to 1 after a successful
        // register request, so a relaunch resumes where the user left off.
        if (mUser.Preferences.REGISTRATION_STEP.get() == 1) {
            showValidatePin(false);
        } else {
            showValidateNumber(false);
        }
    }

    public void showValidateNumber(boolean animated) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The slide-back animation is used only when returning from the PIN screen with animation
        // requested. The initial unanimated show from onCreate skips it.
        if( mCurrentScreen == ValidationScreen.PIN && animated) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_right_fast,
                    R.anim.slide_out_right_fast);
            mFragmentValidateNumber.countrySelected = true;
        }

        transaction.replace(R.id.fragment_container, mFragmentValidateNumber, "validate_number");

        // commitAllowingStateLoss lets the switch go through even if the activity state has
        // already been saved.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();
                mCurrentScreen = ValidationScreen.NUMBER;
            }
        });
    }

    public void showValidatePin(boolean animated) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if( animated ) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_left_fast,
                    R.anim.slide_out_left_fast
            );
        }
        transaction.replace(R.id.fragment_container, mFragmentValidatePin, "validate_pin");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();
                mCurrentScreen = ValidationScreen.PIN;
            }
        });
    }

    public void finishValidating() {
        mUser.Preferences.REGISTRATION_STEP.set(0);
        mUser.Preferences.REGISTRATION_COUNTRY.set(null);
        mUser.Preferences.REGISTRATION_NUMBER.set(null);
        mUser.Preferences.AUTH_SUCCESS.set(true);

        // SIM pairing is launched only when no ICCID is stored. The activity finishes in both
        // cases.
        if(TextUtils.isStringEmpty(mUser.Preferences.ICCID.get())) {
            launchActivity(SIMPairActivity.class);
        }

        finish();
    }

}
