/*
 * Asks whether the user is travelling now and, if so, starts pairing. When the current SIM is a
 * Roamer SIM, it offers automatic pairing with the SIM's serial number or a manual scan; otherwise
 * it goes straight to SIMScanActivity. Each path stores the ICCID in ROAMERSIM_PAIR_ICCID before
 * calling loginAutomatically, which reads it back from there.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class WhenTravellingWarningActivity extends RoamerMenuActivity {
  /**
   * Holds the ICCID from the SIM serial or from the scan result before it is stored in
   * preferences.
   */
  String mCCID;

  protected void onCreate(Bundle savedInstanceState) {
    setAccessLevel(RoamerActivity.AccessLevel.NO_ICCID);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remember_when_travel);

    findViewById(R.id.button_start_pairing).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        mAnalyticsHelper.track("Travelling");
        if (SimUtils.isRoamerSIM(mActivity)) {
          MaterialDialog.Builder dialog = SIMPairController.roamerSIMPairTypeDialog(mActivity);
          dialog.content(R.string.rsim_pair_welcome_dialog_sim_detected_body);
          dialog.title(R.string.rsim_pair_welcome_dialog_sim_detected_title);
          // Positive pairs automatically from the SIM's own serial number; negative falls back to
          // scanning.
          dialog.callback(new MaterialDialog.ButtonCallback()
          {
            public void onPositive(MaterialDialog dialog) {
              mCCID = SimUtils.getSimSerial(mActivity);
              // An empty serial means nothing happens: the dialog closes and no login is tried.
              if (!TextUtils.isStringEmpty(mCCID)) {
                mUser.Preferences.ROAMERSIM_PAIR_ICCID.set(mCCID);
                // The ICCID is stored first because loginAutomatically reads it from preferences,
                // not from a parameter.
                SIMPairController.loginAutomatically(mActivity, mUser);
              }
            }

            public void onNegative(MaterialDialog dialog)
            {
              startSIMScan();
            }
          });
          dialog.show();
        } else {
          startSIMScan();
        }
      }
    });
    findViewById(R.id.button_not_yet).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        mAnalyticsHelper.track("Not Travelling");
        finish();
      }
    });
  }

  private void startSIMScan() {
    Intent scanIntent = new Intent(mActivity, SIMScanActivity.class);
    // The request code is not checked in onActivityResult.
    startActivityForResult(scanIntent, 0);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // SIMScanActivity returns an intent only after a successful check; closing or backing out
    // finishes without a result, so data is null and no login is attempted.
    if (data != null) {
      mCCID = data.getStringExtra("code");
      mUser.Preferences.ROAMERSIM_PAIR_ICCID.set(mCCID);
      SIMPairController.loginAutomatically(mActivity, mUser);
    }
  }

  public void onResume() {
    super.onResume();
    mAnalyticsHelper.setScreenName("Sim Arrived", "Onboarding");
  }
}
