/*
 * Debug settings for the API layer: choose an environment from the controller's named list or a
 * "Custom" free-text URL, toggle request logging, and open the log browser. Each widget writes
 * straight into mDebugPreferences on change, and onResume reads those preferences back through
 * updateCheckboxes to set the spinner and checkbox. Spinner positions map to mEnvironmentNames,
 * which holds the controller's names in order with "Custom" appended, so any position at or past
 * the environment count means custom.
 */
package com.evvetia.library.api.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvetia.library.activities.BaseFragment;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.R;
import com.evvetia.library.utils.PackageUtils;

import java.util.ArrayList;

public class APIFragment extends BaseFragment {
	APIController mAPIController;
	CheckBox mSaveRequestLogsCheckbox;
	Spinner mApiEnvSpinner;
	View mApiEnvCustomContainer;
	EditText mApiEnvCustomAPI;
	View mApiLogsButton;
	/**
	 * Names in the ArrayMap's index order, then "Custom" as the last entry.
	 */
	ArrayList<String> mEnvironmentNames;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_debug_fragment_api, container, false);

		mAPIController = APIController.getInstance();

		String versionInfo = PackageUtils.getApplicationVersionName(mActivity) + " (" + PackageUtils.getApplicationVersionCode(mActivity) + ")";
		((TextView) mView.findViewById(R.id.version)).setText(getString(R.string.version_info, versionInfo));

		final ArrayMap<String, String> apiEnvironments = mAPIController.getEnvironments();

		// Only sets initial capacity; the loop below fills the list.
		mEnvironmentNames = new ArrayList<String>(apiEnvironments.size());
		for (int i = 0; i < apiEnvironments.size(); i++) {
			mEnvironmentNames.add(i, apiEnvironments.keyAt(i));
		}
		mEnvironmentNames.add("Custom");

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, mEnvironmentNames);

		mApiEnvSpinner = (Spinner) mView.findViewById(R.id.api_env_spinner);
		mApiEnvSpinner.setAdapter(spinnerArrayAdapter);
		mApiEnvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// With three environments, positions 0 to 2 are named ones and position 3 is
				// "Custom", which reveals the URL field. The field is assigned later in
				// onCreateView, before any selection callback can run.
				if (position < apiEnvironments.size()) {
					mApiEnvCustomContainer.setVisibility(View.GONE);
				} else {
					mApiEnvCustomContainer.setVisibility(View.VISIBLE);
				}
				// Stores the name itself, "Custom" included, which updateCheckboxes matches when
				// the screen resumes.
				mDebugPreferences.API_ENVIRONMENT.set(mEnvironmentNames.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mApiEnvCustomContainer = mView.findViewById(R.id.url_custom_container);

		mApiEnvCustomAPI = (EditText) mView.findViewById(R.id.url_custom);
		// The first environment's value serves as the placeholder for the custom URL.
		mApiEnvCustomAPI.setHint(apiEnvironments.valueAt(0));
		mApiEnvCustomAPI.setText(mDebugPreferences.API_ENVIRONMENT_CUSTOM.get());
		mApiEnvCustomAPI.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Saves on every edit, so no separate save step is needed.
				mDebugPreferences.API_ENVIRONMENT_CUSTOM.set(s.toString());
			}
		});

		mSaveRequestLogsCheckbox = (CheckBox) mView.findViewById(R.id.log_api);
		mSaveRequestLogsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Also fires when updateCheckboxes calls setChecked, writing the same value back.
				mDebugPreferences.API_LOG.set(isChecked);
			}
		});

		mApiLogsButton = mView.findViewById(R.id.log_api_button);
		mApiLogsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.launchActivity(APILogsActivity.class);
			}
		});

		return mView;
	}

	private void updateCheckboxes() {
		String currentValue = mDebugPreferences.API_ENVIRONMENT.get();
		if (currentValue.equals("Custom")) {
			mApiEnvSpinner.setSelection(mEnvironmentNames.size() - 1);
			mApiEnvCustomContainer.setVisibility(View.VISIBLE);
		} else {
			// A stored name no longer offered by the controller is not in the list, so it falls
			// back to the first environment.
			int lastIndex = mEnvironmentNames.indexOf(currentValue);
			if (lastIndex == -1) {
				lastIndex = 0;
			}
			mApiEnvSpinner.setSelection(lastIndex);
			mApiEnvCustomContainer.setVisibility(View.GONE);
		}

		if (mDebugPreferences.API_LOG.get()) {
			mSaveRequestLogsCheckbox.setChecked(true);
		} else {
			mSaveRequestLogsCheckbox.setChecked(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads preferences on each resume so the widgets match values changed while away.
		updateCheckboxes();
	}
}
