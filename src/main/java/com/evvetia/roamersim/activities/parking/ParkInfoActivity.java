/*
 * Shows the user's active parked number and the actions that go with it. onCreate reads the parked
 * country, proxy number and expiry from the user's stored preferences, builds a header view and
 * settings rows, and hands them to a SettingsList. checkFreePark then switches the header and the
 * auto-recharge row between the free-test layout (package id 0) and the paid layout. Row actions
 * go to ParkingController; the auto-recharge switch posts to the API, stores the returned park
 * model and broadcasts a status update. Each resume asks for a fresh status, and onActivityUpdate
 * either closes the screen once parking is no longer ACTIVE or re-syncs the switch and layout from
 * preferences.
 */
package com.evvetia.roamersim.activities.parking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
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
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.settings.SettingsCustomView;
import com.evvetia.library.views.settings.SettingsItemWithIcon;
import com.evvetia.library.views.settings.SettingsItemWithSwitch;
import com.evvetia.library.views.settings.SettingsList;
import com.evvetia.library.views.settings.SettingsShadowDivider;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.UpdateReasons;
import com.evvetia.roamersim.api.Park;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.user.User;

import java.util.Date;

public class ParkInfoActivity extends RoamerMenuActivity {

    int mParkDuration;
    Country mParkCountry;
    String mParkCountryPrefix;
    SettingsList mSettingsList;
    View mNumberContainerFree;
    View mNumberContainer;

    TextView mDescription;
    TextView mProxy;
    View mValidUntilContainer;
    TextView mProxyNumber;
    TextView mExpiresIn;

    SettingsItemWithSwitch mSettingsAutoRecharge;
    SettingsItemWithIcon mSettingsSetupForwarding;
    SettingsItemWithIcon mSettingsCancelForwarding;
    SettingsItemWithIcon mSettingsUnpark;

    SettingsCustomView mSettingsHeader;
    View mSettingsHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_test);
        CountriesDatabaseModule countriesDB = MainDatabase.getModule(CountriesDatabaseModule.class);
        // Looks up the country by the ISO code saved in preferences; its name fills the forwarding
        // dialog and the free-test description.
        mParkCountry = countriesDB.getCountryByIso(mUser.Preferences.PARK_COUNTRY.get());
        mParkDuration = mUser.Preferences.PARK_DURATION.get();
        mParkCountryPrefix = "+" + mParkCountry.getCode();
        mSettingsList = (SettingsList) findViewById(R.id.settings_list);
        // Inflating with mSettingsList as parent but attachToRoot false gives the header the
        // list's layout params without attaching it; it enters the list only when wrapped in
        // mSettingsHeader and passed to addItem.
        mSettingsHeaderView = getLayoutInflater().inflate(R.layout.activity_parking_info_header, mSettingsList, false);
        mNumberContainerFree = mSettingsHeaderView.findViewById(R.id.forwarding_number_container_free);
        mNumberContainer = mSettingsHeaderView.findViewById(R.id.forwarding_number_container);
        mDescription = (TextView) mSettingsHeaderView.findViewById(R.id.description);
        mProxy = (TextView) mSettingsHeaderView.findViewById(R.id.proxy);
        mValidUntilContainer = mSettingsHeaderView.findViewById(R.id.valid_until_container);
        mProxyNumber = (TextView) mSettingsHeaderView.findViewById(R.id.did_number);
        mExpiresIn = (TextView) mSettingsHeaderView.findViewById(R.id.expires_in);

        // A '+' is prefixed to the stored proxy here, in the clipboard copy and in the free-test
        // header; the copy-confirmation message passes the bare value instead.
        mProxyNumber.setText("+" + mUser.Preferences.PARK_PROXY.get());

        // PARK_EXPIRES_AT is stored in seconds
        Date date = new Date(mUser.Preferences.PARK_EXPIRES_AT.get() * 1000L);
        // The long literal 1000L makes the product a long, so for example 90 seconds becomes
        // 90,000 ms without int overflow on large second counts; date and time are formatted
        // separately with the application's system formats and joined with a space.
        String dateText = mApplication.mSystemDateFormat.format(date);
        String timeText = mApplication.mSystemTimeFormat.format(date);
        mExpiresIn.setText(dateText + " " + timeText);
        mSettingsHeader = new SettingsCustomView(mSettingsHeaderView);

        // Opens a three-button dialog whose neutral (Automatic) button tries to enable forwarding
        // and whose positive button copies the proxy number.
        mSettingsSetupForwarding = new SettingsItemWithIcon(0, getString(R.string.setup_forwarding_action), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(mActivity)
                        .content(getString(R.string.ddialog_parking_forwarding_body, mParkCountry.getName()))
                        .positiveText(R.string.button_number_copy)
                        .negativeText(R.string.dialog_button_cancel)
                        .neutralText(R.string.dialog_button_Automatic)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // Forwarding is enabled and dismiss is called only when the SIM
                                // check below leaves this flag true.
                                boolean canForward = true;

                                // Forwarding is refused while the roaming SIM itself is inserted
                                String simSerial = SimUtils.getSimSerial(mActivity);
                                // The check matches when the current SIM serial contains the
                                // stored ICCID; a serial that isStringEmpty reports as empty skips
                                // it, so forwarding then goes ahead.
                                if (!TextUtils.isStringEmpty(simSerial) && simSerial.contains(mUser.Preferences.ICCID.get())) {
                                    ErrorUtils.showErrorMessage(getString(R.string.error_forwarding_rsim_inserted, "+" + mUser.Preferences.HOME_NUMBER.get()), mActivity);
                                    canForward = false;
                                }

                                if (canForward) {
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
                                // Copies the proxy with its '+' prefix and confirms through
                                // showErrorMessage.
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard.setText("+" + mUser.Preferences.PARK_PROXY.get());
                                ErrorUtils.showErrorMessage(getString(R.string.foreign_number_copied_message, mUser.Preferences.PARK_PROXY.get()), mActivity);
                            }
                        })
                        .show();

            }
        });


        mSettingsCancelForwarding = new SettingsItemWithIcon(0, getString(R.string.remove_forwarding_action), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For the free test parking (package id 0) this row cancels the whole parking; for
                // paid ones it cancels only the forwarding.
                if (mUser.Preferences.PARK_PACKAGE_ID.get() == 0) {
                    ParkingController.cancelParking(mActivity);
                } else {
                    ParkingController.cancelForwarding(mActivity);
                }


            }
        });


        mSettingsUnpark = new SettingsItemWithIcon(0, getString(R.string.dialog_button_cancel), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ParkingController.cancelParking(mActivity);

            }
        });

        // The switch starts from the stored flag, where 1 means on and any other value off.
        mSettingsAutoRecharge = new SettingsItemWithSwitch(0, getString(R.string.did_info_auto_recharge), getString(R.string.auto_renew_section_footer), mUser.Preferences.PARK_AUTO_RECHARGE.get() == 1, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends the new switch state to the server as 1 or 0.
                APIObject data = new APIObject(1);
                data.put("state", isChecked ? 1 : 0);
                APIController.getInstance().makeRequest(Park.AUTORECHARGE, data, new APICallback<Park.ParkResponse>(mActivity, R.string.spinner_setting_update) {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse<Park.ParkResponse> response) {
                        super.onSuccess(request, response);

                        // Stores the park model returned by the server on the user.
                        mUser.updateParkModel(response.getModel().park);

                    }

                    @Override
                    public void onEnd(APIRequest request) {
                        super.onEnd(request);
                        // Broadcasts a status update once the request ends; on a later
                        // onActivityUpdate a switch that disagrees with the stored flag, for
                        // instance after a failed request, is set back to it.
                        mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
                    }
                });
            }
        });

        mSettingsList.addLastFooter = true;
        mSettingsList.setSecondary(true);
        mSettingsList.addItem(mSettingsHeader);
        mSettingsList.addItem(mSettingsAutoRecharge);
        mSettingsList.addItem(new SettingsShadowDivider());
        mSettingsList.addItem(mSettingsSetupForwarding);
        mSettingsList.addItem(mSettingsCancelForwarding);


        // Must run after the rows exist, since it toggles the auto-recharge row and redraws the
        // list.
        checkFreePark();
    }

    /**
     * Applies the free-or-paid layout from PARK_PACKAGE_ID; runOnUiThread runs the block at once
     * on the main thread and posts it otherwise, so this can be called from onActivityUpdate as
     * well as onCreate.
     */
    public void checkFreePark() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A package id of 0 means a free test parking
                if (mUser.Preferences.PARK_PACKAGE_ID.get() == 0) {
                    // Free test: hide auto-recharge and the expiry row, show the free number block
                    // and fill its description and proxy.
                    mSettingsAutoRecharge.setVisible(false);
                    mValidUntilContainer.setVisibility(View.GONE);
                    mNumberContainerFree.setVisibility(View.VISIBLE);
                    mNumberContainer.setVisibility(View.GONE);
                    mDescription.setText(getString(R.string.parking_test_description, mParkCountry.getName()));
                    mProxy.setText("+" + mUser.Preferences.PARK_PROXY.get());

                } else {
                    // Paid: the reverse visibility; the paid number and expiry texts were set in
                    // onCreate and are not refreshed here.
                    mSettingsAutoRecharge.setVisible(true);
                    mValidUntilContainer.setVisibility(View.VISIBLE);
                    mNumberContainerFree.setVisibility(View.GONE);
                    mNumberContainer.setVisibility(View.VISIBLE);
                }

                // Redraws the list so the auto-recharge row's new visibility is applied.
                mSettingsList.drawItems();

            }
        });


    }


    @Override
    public void onResume() {
        super.onResume();
        // Requests a fresh status on every resume, so the preferences read by onActivityUpdate and
        // checkFreePark follow the server.
        mUser.requestStatusUpdate();
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);

        // Any status other than ACTIVE closes the screen, since there is no parking left to show.
        if (mUser.Preferences.PARK_STATUS.get() != User.ParkStatus.ACTIVE) {
            finish();
        } else {

            // Compares the stored flag with the switch, e.g. stored 1 with the switch off, and
            // only then sets the switch on the main thread.
            if (mUser.Preferences.PARK_AUTO_RECHARGE.get() != (mSettingsAutoRecharge.isChecked() ? 1 : 0)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mSettingsAutoRecharge.setChecked(mUser.Preferences.PARK_AUTO_RECHARGE.get() == 1);

                    }
                });

            }

            checkFreePark();
        }

    }
}
