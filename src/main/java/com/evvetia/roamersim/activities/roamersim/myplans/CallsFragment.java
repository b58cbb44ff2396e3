/*
 * Shows the user's remaining call credit and opens the top-up flow. The stored balance is read and
 * formatted as a price on every resume, so a top-up made elsewhere appears when the fragment comes
 * back to the foreground.
 */
package com.evvetia.roamersim.activities.roamersim.myplans;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.topup.TopUpController;
import com.evvetia.roamersim.framework.activity.RoamerFragment;

public class CallsFragment extends RoamerFragment {

    TextView mCallCredit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_plans_fragment_calls, container, false);

        // Kept as a field because onResume writes the balance into it after the view already
        // exists.
        mCallCredit = (TextView) view.findViewById(R.id.credit_left);
        view.findViewById(R.id.purchase_bundle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the tap in analytics before handing off to the top-up flow.
                mAnalyticsHelper.track("Purchase Calls", "Add Call Credit", null);
                TopUpController.openTopUp(mActivity);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallCredit.setText(mActivity.mCurrencyController.formatPrice(mUser.Preferences.BALANCE.get()).formattedString);
    }
}
