/*
 * Hosts the two caller-ID validation steps, number entry and PIN entry, swapping them in one
 * fragment container. The starting step comes from the stored validation step, where 1 means the
 * PIN screen. The number fragment moves forward by calling showValidatePin after a successful
 * register request. finishValidating clears the stored validation state and closes the activity.
 */
package com.evvetia.roamersim.activities.dids;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class DidValidationActivity extends RoamerMenuActivity {

    enum ValidationScreen {
        NUMBER, PIN
    }

    DidValidationNumberFragment mFragmentValidateNumber;
    DidValidationPinFragment mFragmentValidatePin;
    /**
     * Tracks which step is shown; it is updated only inside the posted commit, after the replace
     * has been committed.
     */
    ValidationScreen mCurrentScreen = ValidationScreen.NUMBER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validation);

        mFragmentValidateNumber = new DidValidationNumberFragment();
        mFragmentValidatePin = new DidValidationPinFragment();

        // The adjust-resize mode lets the window shrink when the keyboard opens; the number
        // fragment's layout listener depends on that shrink to detect the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Step 1 is stored once a number has been registered, so reopening the activity goes
        // straight to the PIN entry.
        if (mUser.Preferences.CALLER_ID_VALIDATION_STEP.get() == 1) {
            showValidatePin(false);
        } else {
            showValidateNumber(false);
        }


    }

    public void showValidateNumber(boolean animated) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Sliding back to the right is used only when returning from the PIN screen with
        // animation; this path also sets the number fragment's countrySelected flag.
        if (mCurrentScreen == ValidationScreen.PIN && animated) {
            transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
            mFragmentValidateNumber.countrySelected = true;
        }
        transaction.replace(R.id.fragment_container, mFragmentValidateNumber, "validate_number");
        // commitAllowingStateLoss avoids the exception a plain commit would throw if the activity
        // state has already been saved.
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
        if (animated) {
            transaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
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

    /**
     * Clears the id, country and number and resets the step to 0, so the next start begins at the
     * number screen with no saved input.
     */
    public void finishValidating() {
        mUser.Preferences.CALLER_ID_VALIDATION_ID.set(null);
        mUser.Preferences.CALLER_ID_VALIDATION_STEP.set(0);
        mUser.Preferences.CALLER_ID_VALIDATION_COUNTRY.set(null);
        mUser.Preferences.CALLER_ID_VALIDATION_NUMBER.set(null);
        finish();
    }
}
