/*
 * Runs the parking setup screen: the user turns on call forwarding to a proxy number, has the
 * server confirm it, and then either opens the park details (free parking) or pays through the
 * Stripe top-up screen. onCreate reads the park country, duration and home number from the user
 * preferences and builds the header and numbered settings items, and redrawMenu decides which of
 * them are listed. Both step-2 items lead to checkForwardingDialog, which sends
 * Park.CONFIRM_FORWARDING and then either opens ParkInfoActivity or offers proceedWithPayment.
 * proceedWithPayment starts the payment screen for a result, and onActivityResult refreshes the
 * user status before opening ParkInfoActivity. The back key and the Cancel item both go to
 * ParkingController.cancelParking, and each update from the base activity either closes the screen
 * or rebuilds the list.
 */
package com.evvetia.roamersim.activities.parking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.payments.stripe.TopUpStripeActivity;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.settings.SettingsCustomView;
import com.evvetia.library.views.settings.SettingsItemWithIcon;
import com.evvetia.library.views.settings.SettingsItemWithSwitch;
import com.evvetia.library.views.settings.SettingsList;
import com.evvetia.library.views.settings.SettingsShadowDivider;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.api.Park;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.api.Stripe;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.user.User;

public class ParkTestActivity extends RoamerMenuActivity {
    /**
     * Request code that onActivityResult matches to recognise the result of the Stripe payment
     * screen started in proceedWithPayment.
     */
    private static int REQUEST_CODE_STRIPE_CHARGE = 10;
    TextView mDescription, mProxy;
    View mSettingsHeaderView;
    SettingsItemWithSwitch mSettingsAutoRecharge;
    SettingsCustomView mSettingsHeader;
    SettingsItemWithIcon mSettingsConfirm;
    SettingsList mSettingsList;
    SettingsItemWithIcon mSettingsCheckForwarding;
    SettingsItemWithIcon mSettingsConfirmForwarding;
    SettingsItemWithIcon mSettingsSetupForwarding;
    SettingsItemWithIcon mSettingsUnpark;

    /**
     * Read once in onCreate from the user preferences; the duration picks the plural in the
     * payment description.
     */
    Country mParkCountry;
    int mParkDuration;
    /**
     * The home number with a "+" prefix, sent as phone_number when forwarding is confirmed.
     */
    String mParkingNumber;
    /**
     * Recomputed on every redrawMenu as "stored park package id is 0"; it decides which items are
     * listed and where a successful forwarding check leads.
     */
    boolean isFreeParking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_test);

        // Get user info
        CountriesDatabaseModule countriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
        // The country is resolved from the stored ISO code, and its name fills the header
        // description and the forwarding dialog text.
        mParkCountry = countriesDB.getCountryByIso(mUser.Preferences.PARK_COUNTRY.get());
        mParkDuration = mUser.Preferences.PARK_DURATION.get();
        mParkingNumber = "+" + mUser.Preferences.HOME_NUMBER.get();

        // Initialize settings list
        mSettingsList = (SettingsList) findViewById(R.id.settings_list);
        // The header is inflated against the list without attaching it, so that the list can host
        // it through the SettingsCustomView wrapper.
        mSettingsHeaderView = getLayoutInflater().inflate(R.layout.activity_parking_test_header, mSettingsList, false);

        mDescription = (TextView) mSettingsHeaderView.findViewById(R.id.description);
        mProxy = (TextView) mSettingsHeaderView.findViewById(R.id.proxy);

        mDescription.setText(getString(R.string.parking_test_description, mParkCountry.getName()));
        mProxy.setText("+" + mUser.Preferences.PARK_PROXY.get());
        mSettingsHeader = new SettingsCustomView(mSettingsHeaderView);
        // Step 1 opens a dialog with three choices: the positive button copies the proxy number,
        // the neutral "Automatic" button dials the forwarding code itself, and the negative button
        // only closes the dialog.
        mSettingsSetupForwarding = new SettingsItemWithIcon(0, "1. " + getString(R.string.setup_forwarding_action), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
                builder
                        .content(getString(R.string.ddialog_parking_forwarding_body, mParkCountry.getName()))
                        .positiveText(R.string.button_number_copy)
                        .negativeText(R.string.dialog_button_cancel)
                        .neutralText(R.string.dialog_button_Automatic)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                boolean canForward = true;

                                String simSerial = SimUtils.getSimSerial(mActivity);

                                // The automatic path is refused when the device's SIM serial
                                // contains the stored ICCID: an error naming the home number is
                                // shown and no call is placed. An empty serial skips this check.
                                if (!TextUtils.isStringEmpty(simSerial) && simSerial.contains(mUser.Preferences.ICCID.get())) {
                                    ErrorUtils.showErrorMessage(getString(R.string.error_forwarding_rsim_inserted, "+" + mUser.Preferences.HOME_NUMBER.get()), mActivity);
                                    canForward = false;
                                }

                                if (canForward) {
                                    // The dialog is dismissed only after the call is started, so
                                    // after a refusal it stays open for the copy or cancel choice.
                                    ParkingController.enableForwarding(mActivity);
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onNeutral(dialog);

                                // Set text to clipboard
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // The clipboard gets the proxy with a "+" prefix, while the
                                // message shows the stored value without it.
                                clipboard.setText("+" + mUser.Preferences.PARK_PROXY.get());

                                ErrorUtils.showErrorMessage(getString(R.string.foreign_number_copied_message, mUser.Preferences.PARK_PROXY.get()), mActivity);
                            }
                        })
                        .show();
            }
        });

        // The two step-2 items share checkForwardingDialog; redrawMenu shows this one, with its
        // footer, for paid packages and the confirm variant for free parking.
        mSettingsCheckForwarding = new SettingsItemWithIcon(0, "2. " + getString(R.string.button_check_forwarding), getString(R.string.setup_forward_check_forwarding_section_footer), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForwardingDialog();
            }
        });

        mSettingsConfirmForwarding = new SettingsItemWithIcon(0, "2. " + getString(R.string.button_confirm_forwarding), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForwardingDialog();
            }
        });

        // Starts checked. Its state is read only when proceedWithPayment builds auto_renew; the
        // listener only records the switch in analytics.
        mSettingsAutoRecharge = new SettingsItemWithSwitch(0, getString(R.string.did_info_auto_recharge), getString(R.string.auto_renew_section_footer), true, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAnalyticsHelper.track("Renew", "switched " + (isChecked ? "on" : "off"));
            }
        });

        mSettingsConfirm = new SettingsItemWithIcon(0, "3. " + getString(R.string.setup_forward_confirm_purchase), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If forwarding has not been confirmed, the user is asked whether to pay anyway:
                // yes goes to payment, no does nothing. A confirmed user goes straight to payment.
                if (!mUser.Preferences.PARK_CONFIRMED.get()) {
                    new MaterialDialog.Builder(mActivity)
                            .content(R.string.dialog_parking_test_fail_body)
                            .title(R.string.dialog_parking_test_fail_title)
                            .negativeText(R.string.dialog_button_no)
                            .positiveText(R.string.dialog_button_yes)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);

                                    proceedWithPayment();
                                }
                            })
                            .show();
                } else {
                    proceedWithPayment();
                }
            }
        });

        // Listed only in the free layout; it opens the shared cancel-parking dialog.
        mSettingsUnpark = new SettingsItemWithIcon(0, getString(R.string.dialog_button_cancel), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParkingController.cancelParking(mActivity);
            }
        });

        // Must run after every item above exists, because redrawMenu adds them to the list by
        // reference.
        redrawMenu();
    }

    /**
     * Clears and rebuilds the list, so it can be called again from onActivityUpdate. Free (package
     * id 0): header, divider, setup, confirm forwarding, divider, cancel. Paid (for example id 5):
     * header, divider, setup, check forwarding, divider, auto recharge, divider, confirm purchase.
     */
    private void redrawMenu() {
        isFreeParking = mUser.Preferences.PARK_PACKAGE_ID.get() == 0;
        mSettingsList.clearAllSettings();
        mSettingsList.addLastFooter = true;
        mSettingsList.setSecondary(true);
        mSettingsList.addItem(mSettingsHeader);
        mSettingsList.addItem(new SettingsShadowDivider());
        mSettingsList.addItem(mSettingsSetupForwarding);
        if(isFreeParking) {
            mSettingsList.addItem(mSettingsConfirmForwarding);
            mSettingsList.addItem(new SettingsShadowDivider());
            mSettingsList.addItem(mSettingsUnpark);
        } else {
            mSettingsList.addItem(mSettingsCheckForwarding);
            mSettingsList.addItem(new SettingsShadowDivider());
            mSettingsList.addItem(mSettingsAutoRecharge);
            mSettingsList.addItem(new SettingsShadowDivider());
            mSettingsList.addItem(mSettingsConfirm);
        }

        // Nothing is rendered until every item has been added.
        mSettingsList.drawItems();
    }

    /**
     * Explains the check and, on the positive button, asks the server to confirm forwarding for
     * mParkingNumber. Failures reopen this same dialog, so the user can keep retrying until they
     * cancel.
     */
    private void checkForwardingDialog() {
        new MaterialDialog.Builder(mActivity)
                .title(R.string.setup_forward_check_forwarding_alert_title)
                .content(R.string.setup_forward_check_forwarding_alert_message_android)
                .negativeText(R.string.dialog_button_cancel)
                .positiveText(R.string.button_check_forwarding)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // The request body carries only phone_number, the "+"-prefixed home
                        // number.
                        final APIObject data = new APIObject(1);
                        data.put("phone_number", mParkingNumber);

                        APIController.getInstance().makeRequest(Park.CONFIRM_FORWARDING, data, new APICallback<StatusRequest.StatusModel>(mActivity, R.string.spinner_parking_validating_forward) {
                            @Override
                            public void onStart(APIRequest request) {
                                super.onStart(request);

                                // The prompt closes as soon as the request starts; the callback's
                                // spinner, with the validating text, takes its place.
                                dialog.dismiss();
                            }

                            @Override
                            public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                                super.onSuccess(request, response);

                                // On success the confirmed flag is set before the user is updated
                                // from the returned status. Free parking then opens
                                // ParkInfoActivity directly, and paid parking offers payment.
                                mUser.Preferences.PARK_CONFIRMED.set(true);
                                mUser.updateUserFromStatus(response.getModel());
                                if (isFreeParking) {
                                    launchActivity(ParkInfoActivity.class);
                                } else {
                                    // The follow-up dialog is posted with runOnUiThread, so it is
                                    // built on the UI thread whichever thread delivers the
                                    // callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new MaterialDialog.Builder(mActivity)
                                                    .title(R.string.forwarding_success_alert_title)
                                                    .content(R.string.forwarding_success_alert_message)
                                                    .negativeText(R.string.dialog_button_cancel)
                                                    .positiveText(R.string.dialog_button_proceed)
                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                        @Override
                                                        public void onPositive(MaterialDialog dialog) {
                                                            super.onPositive(dialog);
                                                            proceedWithPayment();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail(APIRequest request, int errorCode) {
                                super.onFail(request, errorCode);

                                // Any error code except 499 clears PARK_CONFIRMED, while 499
                                // leaves the previous value. Every failure reopens the check
                                // prompt on the UI thread.
                                if (errorCode != 499) {
                                    mUser.Preferences.PARK_CONFIRMED.set(false);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkForwardingDialog();
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Bundles package_id, user_id, auto_renew (1 if the switch is on, else 0) and country as
     * payment_data, adds the price, description and Stripe.CHARGE_PARK request, and waits for the
     * result under REQUEST_CODE_STRIPE_CHARGE.
     */
    private void proceedWithPayment() {
        final Intent paymentIntent = new Intent(mActivity, TopUpStripeActivity.class);
        final APIObject paymentData = new APIObject(4);
        paymentData.put("package_id", mUser.Preferences.PARK_PACKAGE_ID.get());
        paymentData.put("user_id", mUser.Preferences.ID.get());
        paymentData.put("auto_renew", mSettingsAutoRecharge.isChecked() ? 1 : 0);
        paymentData.put("country", mUser.Preferences.PARK_COUNTRY.get());
        paymentIntent.putExtra("price", mUser.Preferences.PARK_PRICE.get());
        // The description is the parking_days_for text around the day count, which picks the
        // plural from mParkDuration and also uses it as the format argument, followed by a space
        // and the formatted price.
        paymentIntent.putExtra("item_description", getString(R.string.parking_days_for, getResources().getQuantityString(R.plurals.plural_days, mParkDuration, mParkDuration)) + " " + mCurrencyController.formatPrice(mUser.Preferences.PARK_PRICE.get(), true));
        paymentIntent.putExtra("payment_data", paymentData);
        paymentIntent.putExtra("payment_request", Stripe.CHARGE_PARK);

        startActivityForResult(paymentIntent, REQUEST_CODE_STRIPE_CHARGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this screen's payment request is handled here; every result, matched or not, still
        // reaches super below.
        if (requestCode == REQUEST_CODE_STRIPE_CHARGE) {
            if (resultCode == RESULT_OK) {
                mAnalyticsHelper.track("Confirmed");
                AnalyticsHelper.trackLocalytics("Number Purchase Successful", "Number Purchase Funnel");
                ErrorUtils.showErrorMessage(getString(R.string.toast_payment_successfull), mActivity);
                // After a successful charge the status is refreshed first, and ParkInfoActivity
                // opens only when that refresh succeeds.
                mUser.requestStatusUpdate(new APICallback(mActivity, R.string.spinner_loading) {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse response) {
                        super.onSuccess(request, response);

                        launchActivity(ParkInfoActivity.class);
                    }
                });
            } else if (resultCode == RESULT_CANCELED) {
                // Results other than OK or CANCELED are ignored apart from the super call.
                mAnalyticsHelper.track("Cancel");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests a fresh user status every time the screen returns to the foreground.
        mUser.requestStatusUpdate();

        mAnalyticsHelper.setScreenName("Number Checkout", "Purchase Number");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);

        // The screen closes once the park status is no longer NUMBER_VALIDATED; otherwise the list
        // is rebuilt, because the package id may have changed.
        if (mUser.Preferences.PARK_STATUS.get() != User.ParkStatus.NUMBER_VALIDATED) finish();
        else redrawMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not simply close the screen: it opens the cancel-parking dialog and consumes
        // the key. The default back handling runs only if opening that dialog throws.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ParkingController.cancelParking(mActivity);
                return true;
            } catch (Exception e) {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
