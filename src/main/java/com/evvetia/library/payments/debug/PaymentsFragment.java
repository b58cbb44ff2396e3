/*
 * A debug screen that adds one checkbox to the inherited currencies debug fragment, for the
 * payment sandbox preference in TopUpPreferences. Each change to the checkbox is written to the
 * preference at once, and onResume sets the box from the stored value, so the preference is the
 * source of truth.
 */
package com.evvetia.library.payments.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evvetia.library.currencies.debug.CurrenciesFragment;
import com.evvetia.library.payments.R;
import com.evvetia.library.payments.TopUpPreferences;

public class PaymentsFragment extends CurrenciesFragment {

    CheckBox mPaymentSandboxCheckbox;
    TopUpPreferences mTopUpPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned in onCreate, which the fragment lifecycle runs before onCreateView, where
        // super.onCreateView builds mView.
        mLayoutResource = R.layout.debug_fragment_payments;
        mTopUpPreferences = new TopUpPreferences(mActivity);
    }
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {

        mView = super.onCreateView(inflater, parent, savedInstanceState);

        mPaymentSandboxCheckbox = (CheckBox) mView.findViewById(R.id.payment_sandbox);
        // The preference is written on every toggle, so no save step is needed when the screen
        // closes.
        mPaymentSandboxCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTopUpPreferences.PAYMENT_SANDBOX.set(isChecked);
                }
            });
        return mView;
    }

    /**
     * Calling setChecked also fires the listener above, which writes the same value back to the
     * preference.
     */
    public void updateCheckboxes(){
        if (mTopUpPreferences.PAYMENT_SANDBOX.get())
            mPaymentSandboxCheckbox.setChecked(true);
        else
            mPaymentSandboxCheckbox.setChecked(false);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on resume keeps the box in step if the preference changed while this screen
        // was in the background.
        updateCheckboxes();
    }
}
