/*
 * Builds the yes/no dialogs used while pairing a Roamer SIM and runs the automatic login that
 * checks a stored ICCID with the server. The dialog methods return unshown builders, so each
 * caller sets its own callback and calls show. loginAutomatically reads the country and the ICCID
 * from the user's preferences, so the caller must store the ICCID first, as
 * WhenTravellingWarningActivity does. A successful login clears the pairing state and moves to
 * MainActivity.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.roamersim.internetsetup.InternetSetupActivity;
import com.evvetia.roamersim.api.Registration;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.user.User;

public class SIMPairController {
  /**
   * Returns a builder with no button callback; the caller decides what Yes and No do.
   */
  public static MaterialDialog.Builder unPairDialog(Activity activity) {
    return new MaterialDialog.Builder(activity).title("Cancel")
        .content("Are you sure you want to cancel Roamer SIM pairing process?")
        .positiveText(R.string.dialog_button_yes)
        .negativeText(R.string.dialog_button_no);
  }

  /**
   * Positive means automatic pairing and negative means scanning manually;
   * WhenTravellingWarningActivity maps these to a SIM-serial login and to SIMScanActivity.
   */
  public static MaterialDialog.Builder roamerSIMPairTypeDialog(RoamerActivity activity) {
    return new MaterialDialog.Builder(activity).title(R.string.rsim_pair_welcome_dialog_sim_detected_title)
        .content(R.string.rsim_pair_welcome_dialog_sim_detected_body)
        .positiveText(R.string.dialog_button_Automatic)
        .negativeText(R.string.dialog_button_scan_manual);
  }

  public static MaterialDialog.Builder roamerSIMDetectedDialog(RoamerActivity activity) {
    return new MaterialDialog.Builder(activity).title(R.string.dialog_rsim_detected_title)
      .content(R.string.dialog_rsim_detected_body)
      .positiveText(R.string.dialog_button_yes)
      .negativeText(R.string.dialog_button_no);
  }

  public static void loginAutomatically(final BaseActivity activity, final User user) {
    APIObject requestData = new APIObject(3);
    // All three values come from preferences set earlier; both ICCID fields get the same stored
    // pairing ICCID.
    requestData.put("country", user.Preferences.COUNTRY.get());
    requestData.put("iccid", user.Preferences.ROAMERSIM_PAIR_ICCID.get());
    requestData.put("iccid_second", user.Preferences.ROAMERSIM_PAIR_ICCID.get());

    APIController.getInstance().makeRequest(Registration.VALIDATE_NO_PIN, requestData, new APICallback<Registration.ValidateSIMModel>(activity, "Authenticating...") {
      public void onSuccess(APIRequest request, APIResponse <Registration.ValidateSIMModel> response)
      {
        Registration.ValidateSIMModel responseModel = response.getModel();
        // Marks auth as successful and updates the user from the returned status, then clears the
        // pairing ICCID and resets the step to 0. It then opens MainActivity and finishes the
        // caller so that back does not return to pairing.
        user.Preferences.AUTH_SUCCESS.set(true);
        user.updateUserFromStatus(responseModel.status);
        user.Preferences.ROAMERSIM_PAIR_ICCID.set(null);
        user.Preferences.ROAMERSIM_PAIR_STEP.set(0);
        activity.launchActivity(MainActivity.class);
        activity.finish();
      }

      public void onFail(APIRequest request, int errorCode)
      {
        // Error code 499 gets its own help dialog; runOnUiThread makes sure the dialog is built on
        // the UI thread whatever thread the callback runs on.
        if (errorCode == 499) {
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              new MaterialDialog.Builder(activity).title(R.string.dialog_internet_help_title).content(R.string.dialog_internet_help_body).positiveText(R.string.dialog_button_show_apn_guide).negativeText(R.string.dialog_button_cancel).callback(new MaterialDialog.ButtonCallback()
              {
                public void onPositive(MaterialDialog dialog)
                {
                  super.onPositive(dialog);
                  // Only the positive button opens the APN guide; the negative button just closes
                  // the dialog.
                  activity.launchActivity(InternetSetupActivity.class);
                }
              })
              .show();
            }
          });
        }
        else {
          // Every other error code is left to the base callback's handling.
          super.onFail(request, errorCode);
        }
      }
    });
  }
}
