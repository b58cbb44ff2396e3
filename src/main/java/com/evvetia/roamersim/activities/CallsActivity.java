/*
 * Shows the call settings screen as a list of five rows in three sections. Each row pairs a
 * Getter, which computes the value shown beside it, with a click handler that logs an analytics
 * event and opens a dialog or another activity. The active caller ID and the caller ID list are
 * cached from mUser, and they are reloaded when an update arrives or when validation returns.
 * changeCallerId builds a selection dialog whose rows follow the order of mCallerIds, so row
 * positions index straight back into that list when sending change or delete requests.
 */
package com.evvetia.roamersim.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.settings.SettingsItemGroup;
import com.evvetia.library.views.settings.SettingsItemWithValue;
import com.evvetia.library.views.settings.SettingsList;
import com.evvetia.library.views.settings.SettingsShadowDivider;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.dids.DidCountrySelectionActivity;
import com.evvetia.roamersim.activities.dids.DidInfoActivity;
import com.evvetia.roamersim.activities.dids.DidValidationActivity;
import com.evvetia.roamersim.activities.parking.ParkInfoActivity;
import com.evvetia.roamersim.activities.parking.ParkingController;
import com.evvetia.roamersim.activities.rates.RatesActivity;
import com.evvetia.roamersim.api.Calls;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.user.User;

import java.util.ArrayList;
import java.util.List;

public class CallsActivity extends RoamerMenuActivity {

    /**
     * Request code for DidValidationActivity, checked in onActivityResult.
     */
    public static final int CALLER_ID_VALIDATION = 10;

    SettingsList mSettingsList;

    SettingsItemWithValue mSettingReceiveCallsOn;
    SettingsItemWithValue mSettingCallerId;

    SettingsItemWithValue mSettingLocalNumbers;
    SettingsItemWithValue mSettingKeepNumber;

    SettingsItemWithValue mSettingRates;

    /**
     * Cached from mUser and refreshed in onActivityUpdate and onActivityResult; read by the caller
     * ID row's Getter.
     */
    StatusRequest.StatusModel.CallerId mActiveCallerId;
    /**
     * Order must stay in step with the rows of the caller ID dialog, because selection and
     * deletion look up entries by row position.
     */
    List<StatusRequest.StatusModel.CallerId> mCallerIds;

    /**
     * Kept so the delete request can dismiss the open selection dialog when it starts.
     */
    MaterialDialog mIdSelectionDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_fragment_main);

        mActiveCallerId = mUser.getActiveCallerId();
        mCallerIds = mUser.getCallerIds();

        mSettingReceiveCallsOn = new SettingsItemWithValue(
                R.drawable.ic_sl_call_incoming,
                getString(R.string.numbers_incoming_cell_title),
                null,
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        // Counts the parked home number as one extra number only while parking is
                        // active.
                        int park = (mUser.Preferences.PARK_STATUS.get() == User.ParkStatus.ACTIVE) ? 1 : 0;
                        int dids = mUser.getDids().size();

                        String receiveCalls;
                        // The user's own number is always counted. Example: parking active and 2
                        // DIDs gives 1 + 1 + 2 = 4, shown with the number_of_numbers plural. With
                        // no park and no DIDs the count is 1, and the raw phone number is shown
                        // instead.
                        int numberCount = 1 + park + dids;
                        if (numberCount > 1) {
                            receiveCalls = getResources().getQuantityString(R.plurals.number_of_numbers, numberCount, numberCount);
                        } else {
                            receiveCalls = "+" + mUser.Preferences.PHONE_NUMBER.get();
                        }
                        return receiveCalls;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsHelper.track("Receive Calls");

                        // Lists the same numbers that the Getter counts, in the same order: own
                        // phone, home number if parked, then each DID.
                        ArrayList<String> items = new ArrayList<>();
                        items.add("+" + mUser.Preferences.PHONE_NUMBER.get());
                        if (mUser.Preferences.PARK_STATUS.get() == User.ParkStatus.ACTIVE) {
                            items.add("+" + mUser.Preferences.HOME_NUMBER.get());
                        }
                        for (StatusRequest.StatusModel.Did did : mUser.getDids()) {
                            items.add("+" + did.number);
                        }
                        String[] itemsArray = new String[items.size()];
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.numbers_incoming_cell_title)
                                .items(items.toArray(itemsArray))
                                .content(R.string.incoming_numbers_list_description)
                                .positiveText(R.string.dialog_button_ok)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                    }
                                })
                                .show();
                    }
                });

        mSettingCallerId = new SettingsItemWithValue(
                R.drawable.ic_sl_call_outgoing,
                getString(R.string.numbers_outgoing_cell_title),
                null,
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        String callerID = null;
                        Log.wtf("Hello world", mActiveCallerId + " : " + mCallerIds);
                        // With no active caller ID the Getter returns null, so no value is shown.
                        if (mActiveCallerId != null) {
                            // "hidn" marks the hidden caller ID entry
                            if (mActiveCallerId.id.equals("hidn")) {
                                callerID =getString(R.string.caller_id_hidden_android);
                            } else {
                                callerID = "+" + mActiveCallerId.number;
                            }
                        }
                        return callerID;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsHelper.track("Make Calls");
                        changeCallerId();
                    }
                });

        mSettingLocalNumbers = new SettingsItemWithValue(
                R.drawable.ic_sl_local_numbers,
                getString(R.string.calls_local_numbers),
                getString(R.string.calls_local_numbers_description),
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        String localNumbers = null;
                        // A null or empty DID list leaves the value null. One DID shows its
                        // number, and two or more show the plural count.
                        List<StatusRequest.StatusModel.Did> dids = mUser.getDids();
                        if (dids != null) {
                            int numberCount = dids.size();
                            if (numberCount == 1) {
                                localNumbers = "+" + dids.get(0).number;
                            } else if (numberCount > 1) {
                                localNumbers = getResources().getQuantityString(R.plurals.number_of_numbers, numberCount, numberCount);
                            }
                        }
                        return localNumbers;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsHelper.track("Local Number");
                        // With no DIDs the user is sent to pick a country to obtain one; otherwise
                        // the existing DIDs are shown.
                        if (mUser.getDids().size() <= 0) {
                            launchActivity(DidCountrySelectionActivity.class);
                        } else {
                            launchActivity(DidInfoActivity.class);
                        }
                    }
                });

        mSettingKeepNumber = new SettingsItemWithValue(
                R.drawable.ic_sl_home_number,
                getString(R.string.calls_keep_number),
                getString(R.string.calls_keep_number_description),
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        String keptNumber = null;
                        String parkedNumber = mUser.Preferences.PARK_PROXY.get();
                        // Shows the proxy only when a proxy is stored and parking is ACTIVE, so a
                        // leftover proxy from an inactive park is hidden.
                        if (!TextUtils.isStringEmpty(parkedNumber) && mUser.Preferences.PARK_STATUS.get() == User.ParkStatus.ACTIVE) {
                            keptNumber = "+" + parkedNumber;
                        }
                        return keptNumber;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An active park opens its details; otherwise the parking bundles are
                        // offered, and only this branch is tracked.
                        if (mUser.Preferences.PARK_STATUS.get() == User.ParkStatus.ACTIVE) {
                            launchActivity(ParkInfoActivity.class);
                        } else {
                            mAnalyticsHelper.track("Regular Number");
                            ParkingController.showParkingBundles(mActivity);
                        }
                    }
                });

        mSettingRates = new SettingsItemWithValue(
                R.drawable.ic_sl_rates,
                getString(R.string.calls_rates_cell_title),
                null,
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        return null;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAnalyticsHelper.track("Call Rates");
                        mActivity.launchActivity(RatesActivity.class);
                    }
                });

        // Rows are added in display order, with each group header placed before its rows and a
        // divider before the rates row.
        mSettingsList = (SettingsList) findViewById(R.id.settings_list);
        mSettingsList.addItem(new SettingsItemGroup(getString(R.string.numbers_sections_header)));
        mSettingsList.addItem(mSettingReceiveCallsOn);
        mSettingsList.addItem(mSettingCallerId);

        mSettingsList.addItem(new SettingsItemGroup(getString(R.string.calls_local_numbers_header)));
        mSettingsList.addItem(mSettingLocalNumbers);
        mSettingsList.addItem(mSettingKeepNumber);

        mSettingsList.addItem(new SettingsShadowDivider());
        mSettingsList.addItem(mSettingRates);
        mSettingsList.drawItems();
    }

    /**
     * Rebuilds the caller ID dialog from the current mCallerIds on each call. It is called again
     * after a delete succeeds or fails and after validation returns, so the list reflects fresh
     * data.
     */
    private void changeCallerId() {
        ArrayList<DeletableItemAdapter.DeletableItem> items = new ArrayList<>();
        // One row per caller ID in list order, so dialog index i maps to mCallerIds.get(i). The
        // hidden entry shows localized text and can never be deleted.
        for (StatusRequest.StatusModel.CallerId callerId : mCallerIds) {
            if (callerId.id.equals("hidn")) {
                items.add(new DeletableItemAdapter.DeletableItem(getString(R.string.caller_id_hidden_android), false));
            } else {
                items.add(new DeletableItemAdapter.DeletableItem("+" + callerId.number, callerId.is_deletable));
            }
        }
        DeletableItemAdapter.DeletableItem[] itemsArray = new DeletableItemAdapter.DeletableItem[items.size()];
        DeletableItemAdapter.DeletableItem[] deletableItems = items.toArray(itemsArray);
        mIdSelectionDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.numbers_outgoing_cell_title)
                .negativeText(R.string.dialog_button_cancel)
                .neutralText(R.string.caller_id_add)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Adding a caller ID runs validation in a separate activity;
                        // onActivityResult reopens this dialog when it finishes with RESULT_OK.
                        startActivityForResult(new Intent(mActivity, DidValidationActivity.class), CALLER_ID_VALIDATION);
                    }
                })
                .adapter(new DeletableItemAdapter(this, deletableItems, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped row's position is read from the view's tag and used to index
                        // mCallerIds.
                        final Integer index = (Integer) v.getTag();
                        // The request payload is captured now, before confirmation, so it holds
                        // the ID chosen at tap time.
                        final APIObject data = new APIObject();
                        data.put("id", mCallerIds.get(index).id);
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.dialog_delete_caller_id_title)
                                .content(getString(R.string.dialog_delete_caller_id_body, "+" + mCallerIds.get(index).number))
                                .positiveText(R.string.dialog_button_yes)
                                .negativeText(R.string.dialog_button_no)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        APIController.getInstance().makeRequest(Calls.CALLER_ID_DELETE, data, new APICallback<StatusRequest.StatusModel>(mActivity, R.string.spinner_setting_update) {
                                            @Override
                                            public void onStart(APIRequest request) {
                                                super.onStart(request);
                                                // The selection dialog is closed while the delete
                                                // runs. Both the success and the failure paths
                                                // reopen it through changeCallerId.
                                                mIdSelectionDialog.dismiss();
                                            }

                                            @Override
                                            public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                                                super.onSuccess(request, response);
                                                // Both the user model and the local list are
                                                // updated, so the reopened dialog lists the
                                                // remaining caller IDs.
                                                mUser.updateCallerIds(response.getModel().caller_ids);
                                                mCallerIds = response.getModel().caller_ids;
                                                mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
                                                // The dialog is rebuilt through runOnUiThread,
                                                // because Android views and dialogs must be created
                                                // on the main thread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        changeCallerId();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFail(APIRequest request, int errorCode) {
                                                super.onFail(request, errorCode);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Reopened even on failure, because the dialog was
                                                        // already dismissed in onStart.
                                                        changeCallerId();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                }), new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(final MaterialDialog dialog, View itemView, int which, final CharSequence text) {
                        APIObject data = new APIObject();
                        // which is the dialog row index, which matches the mCallerIds position as
                        // built above.
                        data.put("id", mCallerIds.get(which).id);
                        // Only on success are the caller IDs updated, the change broadcast and the
                        // dialog closed; on failure the dialog stays open.
                        APIController.getInstance().makeRequest(Calls.CALLER_ID_CHANGE, data, new APICallback<StatusRequest.StatusModel>(mActivity, R.string.spinner_setting_update) {
                            @Override
                            public void onSuccess(APIRequest request, APIResponse<StatusRequest.StatusModel> response) {
                                super.onSuccess(request, response);
                                mAnalyticsHelper.track("Switched Number");
                                mUser.updateCallerIds(response.getModel().caller_ids);
                                mApplication.sendUpdateBroadcast(UpdateReasons.USER_STATUS_UPDATED);
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .build();
        mIdSelectionDialog.show();
    }

    /**
     * Chooses the keep-number description from the park status: any value above zero uses the
     * active text. The list is then redrawn.
     */
    public void updateSettingsList() {
        if (mUser.Preferences.PARK_STATUS.get() > 0) {
            mSettingKeepNumber.setDescription(getString(R.string.calls_keep_number_description_active));
        } else {
            mSettingKeepNumber.setDescription(getString(R.string.calls_keep_number_description));
        }
        mSettingsList.drawItems();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed validation leaves the cached caller IDs unchanged and the dialog
        // closed.
        if (requestCode == CALLER_ID_VALIDATION && resultCode == RESULT_OK) {
            mActiveCallerId = mUser.getActiveCallerId();
            mCallerIds = mUser.getCallerIds();
            changeCallerId();
        }
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        // Caches are reloaded before redrawing so the Getters read current caller IDs.
        mActiveCallerId = mUser.getActiveCallerId();
        mCallerIds = mUser.getCallerIds();
        updateSettingsList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets "General" as the screen category, so track calls on this screen that pass no
        // category are filed under it.
        mAnalyticsHelper.setScreenName("Call Settings", "General");
    }
}
