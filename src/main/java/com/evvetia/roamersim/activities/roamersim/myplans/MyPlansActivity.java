/*
 * Two buttons switch one container between two fragments created with the activity. Each tap marks
 * the tapped button selected, clears the other one, and replaces the container's content at once.
 */
package com.evvetia.roamersim.activities.roamersim.myplans;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

/**
 * Hosts the data and calls tabs of the user's plans, swapping one fragment into R.id.container as
 * RatesActivity does. The data tab is shown first.
 */
public class MyPlansActivity extends RoamerMenuActivity {

    Button mData, mCalls;
    /**
     * Created once and reused, so going back to a tab shows the same fragment instance. Replacing
     * still removes its view, which is built again when the fragment returns.
     */
    DataFragment mDataFragment = new DataFragment();
    CallsFragment mCallsFragment = new CallsFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plans);
        mData = (Button) findViewById(R.id.button_data);
        mCalls = (Button) findViewById(R.id.button_calls);
        mData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(true);
            }
        });
        mCalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(false);
            }
        });
        show(true);
    }

    private void show(boolean data) {
        mData.setSelected(data);
        mCalls.setSelected(!data);
        Fragment fragment = data ? mDataFragment : mCallsFragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        // Runs the replacement now rather than later on the main loop, so the chosen fragment's
        // view exists when show returns, the first call from onCreate included.
        getSupportFragmentManager().executePendingTransactions();
    }
}
