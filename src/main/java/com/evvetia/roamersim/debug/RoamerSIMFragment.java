/*
 * Debug screen that binds two checkboxes to the two boolean switches in RoamerSIMDebugPreferences.
 * The preferences are created in onCreate, so they exist before onCreateView attaches listeners
 * that write each toggle straight through to storage. onResume then reads the stored values back
 * into the checkboxes, so the screen shows the current state each time it returns to the
 * foreground.
 */
package com.evvetia.roamersim.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evvetia.library.activities.BaseFragment;
import com.evvetia.roamersim.R;

public class RoamerSIMFragment extends BaseFragment {
    CheckBox mDisableICCIDCheckCheckbox;
    CheckBox mDisableMDataCheckCheckbox;
    RoamerSIMDebugPreferences mDebugPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDebugPreferences = new RoamerSIMDebugPreferences(mActivity);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        mView = inflater.inflate(R.layout.debug_fragment_roamer_sim, container, false);

        mDisableICCIDCheckCheckbox = (CheckBox) mView.findViewById(R.id.disable_iccid_check);
        mDisableICCIDCheckCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDebugPreferences.DISABLE_ICCID_CHECK.set(isChecked);
            }
        });

        mDisableMDataCheckCheckbox = (CheckBox) mView.findViewById(R.id.disable_mdata_check);
        mDisableMDataCheckCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDebugPreferences.DISABLE_MDATA_CHECK.set(isChecked);
            }
        });


        return mView;
    }

    /**
     * Copies each stored switch into its checkbox. The listeners are already attached when this
     * runs, so a changed setChecked fires them and writes the same value back, which leaves the
     * stored state unchanged.
     */
    private void updateCheckboxes() {
        if (mDebugPreferences.DISABLE_ICCID_CHECK.get()) {
            mDisableICCIDCheckCheckbox.setChecked(true);
        } else {
            mDisableICCIDCheckCheckbox.setChecked(false);
        }

        if (mDebugPreferences.DISABLE_MDATA_CHECK.get()) {
            mDisableMDataCheckCheckbox.setChecked(true);
        } else {
            mDisableMDataCheckCheckbox.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so both checkbox fields are set before updateCheckboxes touches
        // them.
        updateCheckboxes();
    }
}
