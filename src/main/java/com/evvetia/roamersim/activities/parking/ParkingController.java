/*
 * Static helpers for the parking flow, all reading state from User.getInstance() preferences.
 * showParkingBundles fetches packages for the user's country. A lone package with id 0 counts as
 * free: the helper requests a park with package_id 0, stores the returned park model and opens
 * ParkTestActivity; otherwise it opens ParkPurchaseActivity with the country and the whole package
 * model. enableForwarding and disableForwarding place ACTION_CALL intents with GSM call-forwarding
 * dial strings. cancelParking and cancelForwarding show dialogs whose buttons delete the park on
 * the server or dial the disabling code, unless the device holds the app's own SIM.
 */
package com.evvetia.roamersim.activities.parking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Park;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;
import com.evvetia.roamersim.user.User;

import java.util.List;

public class ParkingController {
    public static void showParkingBundles(final RoamerActivity activity) {
        final APIObject data = new APIObject(1);
        data.put("country", User.getInstance().Preferences.COUNTRY.get());

        // The package request sends only the user's current country, and a spinner is shown while
        // it runs.
        APIController.getInstance().makeRequest(Park.PACKAGES, data, new APICallback<Park.ParkPackagesModel>(activity, R.string.spinner_top_up_getting_packages) {
            @Override
            public void onSuccess(APIRequest request, APIResponse<Park.ParkPackagesModel> response) {
                super.onSuccess(request, response);

                // Each branch sends its own purchase intention event.
                final List<Park.ParkPackagesModel.Package> packages = response.getModel().packages;
                // Free parking needs exactly one package and its id must be 0. A null list, an
                // empty list or several packages (for example ids 0 and 5) all go to the purchase
                // screen.
                if (packages != null && packages.size() == 1 && packages.get(0).id == 0) {
                    AnalyticsHelper.trackLocalytics("Number Purchase Intention (Free)", "Number Purchase Funnel");
                    final APIObject data = new APIObject(2);
                    data.put("country", User.getInstance().Preferences.COUNTRY.get());
                    data.put("package_id", 0);

                    APIController.getInstance().makeRequest(Park.REQUEST, data, new APICallback<StatusRequest.StatusModel>(activity, R.string.spinner_parking_request_proxy) {
                        @Override
                        public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                            super.onSuccess(request, response);

                            // The returned park model is stored before the test screen opens.
                            User.getInstance().updateParkModel(response.getModel().park);
                            activity.launchActivity(ParkTestActivity.class);
                        }
                    });
                } else {
                    AnalyticsHelper.trackLocalytics("Number Purchase Intention", "Number Purchase Funnel");
                    CountriesDatabaseModule countriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
                    Country currentCountry = countriesDB.getCountryByIso(User.getInstance().Preferences.COUNTRY.get());
                    Bundle parameters = new Bundle();
                    // The selection item is built from the current country, with its ISO code in
                    // both the first and third fields and its name as the label.
                    parameters.putSerializable("item", new SelectionActivityAdapter.Item(currentCountry.getIso(), currentCountry.getName(), currentCountry.getIso()));
                    // The whole packages model is passed on, so the purchase screen needs no
                    // second request.
                    parameters.putSerializable("packages", response.getModel());
                    activity.launchActivity(ParkPurchaseActivity.class, parameters);
                }
            }
        });
    }

    /**
     * Places a call to the GSM unconditional-forwarding code with the "+"-prefixed proxy, for
     * example proxy 123 dials **21*+123#. ACTION_CALL dials without user confirmation and needs
     * the CALL_PHONE permission.
     */
    public static void enableForwarding(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Uri.fromParts encodes the scheme-specific part, so the '#' characters are sent as dial
        // characters and not read as a URI fragment.
        Uri uri = Uri.fromParts("tel", "**21*+" + User.getInstance().Preferences.PARK_PROXY.get() + "#", "#");
        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK lets the dialer start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Dials the GSM code that cancels unconditional forwarding; it needs no stored number.
     */
    public static void disableForwarding(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri uri = Uri.fromParts("tel", "#21#", "#");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * autoDismiss(false) lets each button decide whether the dialog closes. Positive and negative
     * dismiss it, while neutral leaves it open so the SIM error can be read or the user can still
     * pick another option.
     */
    public static void cancelParking(final RoamerActivity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder
                .title(R.string.remove_forwarding_action)
                .content(activity.getString(R.string.dialog_cancel_parking_body, "+" + User.getInstance().Preferences.HOME_NUMBER.get()))
                .positiveText(R.string.dialog_button_proceed)
                .negativeText(R.string.dialog_button_cancel)
                .neutralText(R.string.dialog_button_Automatic)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();

                        // The delete request carries no body; only a success clears the user's
                        // park model through updateParkModel(null, true).
                        APIController.getInstance().makeRequest(Park.DELETE, new APICallback(activity, R.string.spinner_loading) {
                            @Override
                            public void onSuccess(APIRequest request, APIResponse response) {
                                super.onSuccess(request, response);

                                User.getInstance().updateParkModel(null, true);
                            }
                        });
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);

                        boolean canCancelForward = true;

                        User user = User.getInstance();
                        String simSerial = SimUtils.getSimSerial(activity);

                        // This is the same own-SIM check as the automatic forwarding in
                        // ParkTestActivity: if the device serial contains the stored ICCID, an
                        // error naming the home number replaces the dial.
                        if (!TextUtils.isStringEmpty(simSerial) && simSerial.contains(user.Preferences.ICCID.get())) {
                            ErrorUtils.showErrorMessage(activity.getString(R.string.unforward_auto_wrong_sim_error, "+" + user.Preferences.HOME_NUMBER.get()), activity);
                            canCancelForward = false;
                        }

                        if (canCancelForward) {
                            disableForwarding(activity);
                        }

                    }
                })
                .show();
    }

    /**
     * Uses the same button handling as cancelParking with the dialog_cancel_forwarding_body text
     * and no positive label.
     */
    public static void cancelForwarding(final RoamerActivity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder
                .content(activity.getString(R.string.dialog_cancel_forwarding_body, "+" + User.getInstance().Preferences.HOME_NUMBER.get()))
                .title(R.string.remove_forwarding_action)
                .negativeText(R.string.dialog_button_cancel)
                .neutralText(R.string.dialog_button_Automatic)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();

                        APIController.getInstance().makeRequest(Park.DELETE, new APICallback(activity, R.string.spinner_loading) {
                            @Override
                            public void onSuccess(APIRequest request, APIResponse response) {
                                super.onSuccess(request, response);

                                User.getInstance().updateParkModel(null, true);
                            }
                        });
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);

                        boolean canCancelForward = true;

                        User user = User.getInstance();
                        String simSerial = SimUtils.getSimSerial(activity);

                        // An empty SIM serial skips the check, so the disabling code is dialed.
                        if (!TextUtils.isStringEmpty(simSerial) && simSerial.contains(user.Preferences.ICCID.get())) {
                            ErrorUtils.showErrorMessage(activity.getString(R.string.unforward_auto_wrong_sim_error, "+" + user.Preferences.HOME_NUMBER.get()), activity);
                            canCancelForward = false;
                        }

                        if (canCancelForward) {
                            disableForwarding(activity);
                        }
                    }
                })
                .show();
    }
}
