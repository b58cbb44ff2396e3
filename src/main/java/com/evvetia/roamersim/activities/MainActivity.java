/*
 * Runs the main screen for a user whose SIM is authorized: two progress circles show remaining
 * data and call credit, a badge shows the active data bundle, and two settings lists open other
 * screens. onCreate builds the views and list items once. onResume asks mUser for a status update,
 * fetches support chat messages, and shows any pending dialogs. Those dialogs are driven by mUser
 * preference flags such as SHOW_INTERNET_SETUP, INTERNET_SETUP_OK and TOP_UP_CREDIT_SUCCESS, which
 * act as one-shot signals and are cleared when the dialogs are answered. When the base class
 * delivers onActivityUpdate, the circles, lists and bundle badge are redrawn, or the park test
 * screen opens if the park status is NUMBER_VALIDATED.
 */
package com.evvetia.roamersim.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.view.ViewHelper;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.DataUtils;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.CircleProgressView;
import com.evvetia.library.views.settings.SettingsItemWithIcon;
import com.evvetia.library.views.settings.SettingsItemWithValue;
import com.evvetia.library.views.settings.SettingsItemWithValueBubble;
import com.evvetia.library.views.settings.SettingsList;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.parking.ParkTestActivity;
import com.evvetia.roamersim.activities.roamersim.DataBundlePurchaseController;
import com.evvetia.roamersim.activities.roamersim.DataCountrySelectionActivity;
import com.evvetia.roamersim.activities.roamersim.internetsetup.InternetSetupActivity;
import com.evvetia.roamersim.activities.roamersim.myplans.MyPlansActivity;
import com.evvetia.roamersim.activities.settings.SettingsActivity;
import com.evvetia.roamersim.activities.sharing.SharingActivity;
import com.evvetia.roamersim.activities.topup.TopUpController;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.support.SupportChatActivity;
import com.evvetia.roamersim.support.SupportChatController;
import com.evvetia.roamersim.support.SupportChatDatabase;
import com.evvetia.roamersim.user.User;

import java.util.List;

public class MainActivity extends RoamerMenuActivity {
    /**
     * Gates the orientation listener. onResume and onPause both read this flag, so its value must
     * stay the same between them to keep register and unregister paired.
     */
    boolean ENABLE_CIRCLE_ROTATION = false;

    /**
     * Cached copy of the active bundle, refreshed from mUser by updateCircles. updateBundleStatus
     * reads only this cached copy, so it shows whatever the last updateCircles call stored.
     */
    StatusRequest.StatusModel.Bundle mActiveDataBundle;

    CircleProgressView mCircleDisplayData, mCircleDisplayCredits;

    ImageView mPlusData, mPlusCredits;
    View mCurrentBundleStatus;
    ImageView mCurrentBundleFlag;
    TextView mCurrentBundleText;
    SettingsList mMainSettingsList, mChatSettingsList;

    SwipeRefreshLayout mRefreshLayout;
    NestedScrollView mScrollView;

    /**
     * Labels made visible by the circle formatters whenever a circle's value is zero or below.
     */
    View mNoData, mNoCredit;

    CountriesDatabaseModule mCountriesDatabase;

    /**
     * Bubble items take a getter that returns the bubble text, or null when there is nothing to
     * show.
     */
    SettingsItemWithValueBubble mSettingBundle,
            mSettingCalls,
            mSettingShareSIM,
            mSettingSettings,
            mSettingTroubleshooting,
            mSettingChat;

    SettingsItemWithIcon mSettingInternetSetup;

    SensorManager mSensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set for anything the base class
        // does during creation.
        setAccessLevel(RoamerActivity.AccessLevel.AUTHORIZED_ICCID);

        super.onCreate(savedInstanceState);
        // The sensor service is fetched unconditionally. It is used only when ENABLE_CIRCLE_ROTATION
        // is true.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.activity_main);

        mCountriesDatabase = MainDatabase.getModule(CountriesDatabaseModule.class);

        mCurrentBundleStatus = findViewById(R.id.current_bundle_status);
        mCurrentBundleFlag = (ImageView) findViewById(R.id.current_bundle_flag);
        mCurrentBundleText = (TextView) findViewById(R.id.current_bundle_text);

        // Read once here for updateBundleStatus at the end of onCreate. updateCircles(false), at
        // the end of setupProgressCircles, reads it again from mUser.
        mActiveDataBundle = mUser.getActiveBundle();
        setupProgressCircles();

        mNoData = findViewById(R.id.no_data_text);
        mNoCredit = findViewById(R.id.no_credit_text);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.main));
        // Pull-to-refresh sends STATUS_REFRESH_SIM and feeds the returned model into mUser. The
        // spinner is stopped in onEnd rather than onSuccess, so stopping it does not depend on a
        // successful reply. It is posted with runOnUiThread because the callback is not assumed to
        // run on the UI thread.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                APIController.getInstance().makeRequest(StatusRequest.STATUS_REFRESH_SIM, new APICallback<StatusRequest.StatusModel>() {
                    @Override
                    public void onSuccess(final APIRequest request, final APIResponse<StatusRequest.StatusModel> response) {
                        mUser.updateUserFromStatus(response.getModel());
                    }

                    @Override
                    public void onEnd(APIRequest request) {
                        super.onEnd(request);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            }
        });
        mScrollView = (NestedScrollView) findViewById(R.id.scroll_view);

        mMainSettingsList = (SettingsList) findViewById(R.id.main_settings_list);
        mChatSettingsList = (SettingsList) findViewById(R.id.chat_settings_list);

        // Each scroll change re-applies updateScroll, so the swipe refresh is only armed while the
        // content sits at the top.
        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                updateScroll(scrollY);
            }
        });

        // Shared getter for items that never show a bubble; it always returns null.
        final SettingsItemWithValue.Getter emptyBubbleGetter = new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                return null;
            }
        };

        mSettingBundle = new SettingsItemWithValueBubble(R.drawable.ic_sl_data,
                getString(R.string.settings_my_plans),
                null,
                new SettingsItemWithValue.Getter() {
                    @Override
                    public String generate() {
                        // A null bundle list counts as 0. The bubble appears only for two or more
                        // plans: 0 or 1 gives null, and 3 gives "3".
                        int count = (mUser.getBundles() != null ? mUser.getBundles().size() : 0);
                        return count > 1 ? "" + count : null;
                    }
                }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("My Plans");
                launchActivity(MyPlansActivity.class);
            }
        });

        mSettingCalls = new SettingsItemWithValueBubble(R.drawable.ic_settings_calls,
                getString(R.string.main_call_settings),
                null, emptyBubbleGetter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Call Settings");
                launchActivity(CallsActivity.class);
            }
        });

        mSettingInternetSetup = new SettingsItemWithIcon(R.drawable.ic_sl_reconnect_sim,
                getString(R.string.main_reconnect_sim),
                null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Reconnect Sim");
                // Passes true so that a SIM that is already connected gets the explanatory dialog,
                // instead of the silent path that sets INTERNET_SETUP_OK.
                checkIfSIMConnected(true);
            }
        });

        mSettingTroubleshooting = new SettingsItemWithValueBubble(R.drawable.ic_sl_help,
                getString(R.string.troubleshooting_title),
                null, emptyBubbleGetter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(TroubleshootingActivity.class);
            }
        });

        mSettingSettings = new SettingsItemWithValueBubble(R.drawable.ic_sl_settings,
                getString(R.string.main_profile),
                null, emptyBubbleGetter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Profile");
                launchActivity(SettingsActivity.class);
            }
        });

        mSettingChat = new SettingsItemWithValueBubble(R.drawable.ic_sl_chat,
                getString(R.string.live_chat_title),
                null, new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                // The badge counts unread support messages, plus one extra if the chat has never
                // been opened.
                SupportChatDatabase supportChatDatabase = SupportChatDatabase.getInstance(mActivity);

                long result = supportChatDatabase.getUnreadMessagesCount();

                if (!mUser.Preferences.WAS_CHAT_OPENED.get())
                    result++;

                // Example: 2 unread and chat never opened gives "3"; 0 unread and chat already
                // opened gives null, so no bubble.
                return result > 0 ? "" + result : null;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Live Support");
                launchActivity(SupportChatActivity.class);
            }
        });

        mSettingShareSIM = new SettingsItemWithValueBubble(R.drawable.ic_sl_share,
                getString(R.string.share_sim_cell),
                null, new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                // Shows a fixed "1" bubble whenever the user has a promo code.
                return mUser.getPromoCode() == null ? null : "1";
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalyticsHelper.track("Share");
                launchActivity(SharingActivity.class);
            }
        });

        // Items appear in the order they are added. drawItems runs only after every item is added
        // and the shadow options are set.
        mMainSettingsList.addItem(mSettingBundle);
        mMainSettingsList.addItem(mSettingCalls);
        mMainSettingsList.addItem(mSettingInternetSetup);
        mMainSettingsList.addItem(mSettingTroubleshooting);
        mMainSettingsList.addItem(mSettingSettings);
        mMainSettingsList.addItem(mSettingShareSIM);
        mMainSettingsList.setShadowsBetweenSections(false);
        mMainSettingsList.setShadowsBeforeFirstItem(true);
        mMainSettingsList.drawItems();

        // Live chat is kept in its own list so that updateSettingsList can hide the whole list
        // when support chat is disabled.
        mChatSettingsList.addItem(mSettingChat);
        mChatSettingsList.setShadowsBetweenSections(false);
        mChatSettingsList.setShadowsBeforeFirstItem(true);
        mChatSettingsList.drawItems();

        updateBundleStatus();
    }

    /**
     * Does nothing once the park status is NUMBER_VALIDATED. Otherwise it asks the server only if
     * the inserted SIM matches the stored ICCID and the active connection is mobile. If any of
     * these checks fails, or the request fails, InternetSetupActivity opens. showDialog is false
     * when called from onResume and true when the user taps Reconnect SIM.
     */
    private void checkIfSIMConnected(final boolean showDialog) {
        if (mUser.Preferences.PARK_STATUS.get() != User.ParkStatus.NUMBER_VALIDATED) {
            // Example: on a Wi-Fi connection getNetworkType is not "Mobile", so the user is sent
            // straight to the setup screen without a request.
            if (SimUtils.ICCIDMatch(mActivity, mUser.Preferences.ICCID.get()) && mConnectionUtils.hasConnection() && mConnectionUtils.getNetworkType().equals("Mobile")) {
                APIController.getInstance().makeRequest(StatusRequest.STATUS_REFRESH_SIM, new APICallback(mActivity, R.string.spinner_checking_connection) {
                    @Override
                    public void onSuccess(APIRequest request, APIResponse response) {
                        super.onSuccess(request, response);
                        // Clearing this flag stops onResume from running this check again on later
                        // resumes.
                        mUser.Preferences.SHOW_INTERNET_SETUP.set(false);

                        // On the silent path the success flag is stored and checkSetupWasOK shows
                        // the "SIM active" dialog at once. The user-triggered path shows an
                        // "already connected" dialog instead.
                        if (!showDialog) {
                            mUser.Preferences.INTERNET_SETUP_OK.set(true);
                            checkSetupWasOK();
                        } else {
                            // The dialog is built from the request callback, so it is posted to
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_with_image, null, false);
                                    ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_dialog_sim_ok);
                                    ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.internet_setup_dialog_already_connected_title);
                                    ((TextView) dialogView.findViewById(R.id.body)).setText(R.string.internet_setup_dialog_already_connected_body);

                                    new MaterialDialog.Builder(mActivity)
                                            .customView(dialogView, true)
                                            .positiveText(R.string.button_got_it)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    // Clears the success flag so that a later
                                                    // checkSetupWasOK does not show a second "SIM
                                                    // active" dialog after this one.
                                                    mUser.Preferences.INTERNET_SETUP_OK.set(false);
                                                    super.onPositive(dialog);
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(APIRequest request, int code) {
                        // Any failed status request is treated as "not connected" and opens the
                        // setup flow.
                        launchActivity(InternetSetupActivity.class);
                    }
                });
            } else {
                launchActivity(InternetSetupActivity.class);
            }
        }
    }

    /**
     * Shows the "SIM active" dialog only while INTERNET_SETUP_OK is set. onAny clears the flag for
     * whichever button is pressed, so the dialog is shown once per time the flag is set.
     */
    private void checkSetupWasOK() {
        if (mUser.Preferences.INTERNET_SETUP_OK.get()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_with_image, null, false);
                    ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_dialog_sim_ok);
                    ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.dialog_sim_active_title);
                    ((TextView) dialogView.findViewById(R.id.body)).setText(R.string.dialog_sim_active_body);

                    new MaterialDialog.Builder(mActivity)
                            .customView(dialogView, true)
                            .positiveText(R.string.button_got_it)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onAny(MaterialDialog dialog) {
                                    super.onAny(dialog);
                                    mUser.Preferences.INTERNET_SETUP_OK.set(false);
                                }
                            }).show();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mAnalyticsHelper.setScreenName("Main Screen", "General");

        // Tracks the onboarding event once: FIRST_MAIN_SCREEN is cleared here. It is skipped while
        // internet setup is still pending, and skipped when the activity is finishing.
        if (!isFinishing() && !mUser.Preferences.SHOW_INTERNET_SETUP.get() && mUser.Preferences.FIRST_MAIN_SCREEN.get()) {
            mUser.Preferences.FIRST_MAIN_SCREEN.set(false);
            AnalyticsHelper.trackLocalytics("Reached the main screen", "Onboarding Funnel");
        }

        setTitle("");
        // A status refresh is requested on every resume. Circle and list updates then arrive
        // through onActivityUpdate rather than being drawn here.
        mUser.requestStatusUpdate();

        // No scroll event fires on resume, so the refresh-enabled state is synced to the current
        // scroll position here.
        updateScroll(mScrollView.getScrollY());

        // Support chat messages are fetched on every resume, which can change the unread count
        // shown on the chat bubble.
        SupportChatDatabase supportChatDatabase = SupportChatDatabase.getInstance(mActivity);
        SupportChatController supportChatController = SupportChatController.getInstance(mActivity, supportChatDatabase);
        supportChatController.getMessages();

        // A pending internet setup is checked silently only when an ICCID is stored and the user
        // is authorized. Otherwise only a pending "SIM active" dialog is shown, if its flag is
        // set.
        if (mUser.Preferences.SHOW_INTERNET_SETUP.get() && !TextUtils.isStringEmpty(mUser.Preferences.ICCID.get()) && mUser.isAuthorized()) {
            checkIfSIMConnected(false);
        } else {
            checkSetupWasOK();
        }

        // The flag is cleared only in onPositive, so the dialog is shown again on later resumes
        // until its button is pressed. The body shows the current BALANCE formatted by the
        // currency controller.
        if (mUser.Preferences.TOP_UP_CREDIT_SUCCESS.get()) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_with_image, null, false);
            ((ImageView) dialogView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_dialog_nice);
            ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.dialog_top_up_credit_success_title);
            ((TextView) dialogView.findViewById(R.id.body)).setText(getString(R.string.dialog_top_up_credit_success_body, mCurrencyController.formatPrice(mUser.Preferences.BALANCE.get())));

            new MaterialDialog.Builder(mActivity)
                    .customView(dialogView, true)
                    .positiveText(R.string.button_great)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            mUser.Preferences.TOP_UP_CREDIT_SUCCESS.set(false);
                            super.onPositive(dialog);
                        }
                    })
                    .show();
        }

        // Uses the legacy SensorListener API with orientation readings at the fastest rate. It is
        // registered only while resumed and only when the flag is on.
        if (ENABLE_CIRCLE_ROTATION)
            mSensorManager.registerListener(sensorListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * values[2] is the roll angle in degrees. Negating it turns both circles against the device's
     * roll, and invalidate redraws them with the new rotationDegrees.
     */
    private final SensorListener sensorListener = new SensorListener() {

        public void onSensorChanged(int sensor, float[] values) {
            mCircleDisplayData.rotationDegrees = -values[2];
            mCircleDisplayCredits.rotationDegrees = -values[2];
            mCircleDisplayData.invalidate();
            mCircleDisplayCredits.invalidate();
        }

        public void onAccuracyChanged(int sensor, int accuracy) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the registration in onResume under the same flag.
        if (ENABLE_CIRCLE_ROTATION)
            mSensorManager.unregisterListener(sensorListener);
    }

    /**
     * Posted to the UI thread because it is also called from onActivityUpdate. A teal badge means
     * a cached bundle exists; a red badge with the no-plan text means none does. For a known
     * country the ISO code is shown in upper case, so "fr" is displayed as "FR", next to the
     * formatted package size.
     */
    private void updateBundleStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActiveDataBundle != null) {
                    mCurrentBundleStatus.setBackgroundResource(R.drawable.circle_bg_teal);

                    // A bundle without a country, or with one the local country table lacks, is
                    // shown as a bonus plan with its data size and no flag.
                    Country country = mCountriesDatabase.getCountryByIso(mActiveDataBundle.country);
                    if (country == null) {
                        mCurrentBundleFlag.setVisibility(View.GONE);
                        mCurrentBundleText.setText(
                                getString(R.string.data_bonus_plan_format, DataUtils.formatKB(mActiveDataBundle.package_data, true).toString())
                        );
                    } else {
                        mCurrentBundleFlag.setVisibility(View.VISIBLE);
                        mCurrentBundleFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mActivity, country.getIso()));
                        mCurrentBundleText.setText(
                                getString(R.string.country_data_plan_format, country.getIso().toUpperCase(), DataUtils.formatKB(mActiveDataBundle.package_data, true).toString())
                        );
                    }
                } else {
                    mCurrentBundleStatus.setBackgroundResource(R.drawable.circle_bg_red);
                    mCurrentBundleFlag.setVisibility(View.GONE);
                    mCurrentBundleText.setText(R.string.no_data_plan);
                }
            }
        });
    }

    /**
     * Wires both circles, their plus buttons and their formatters, then fills the circles without
     * animation. Each formatter returns one reused format object and updates its fields only for
     * positive values. For zero or negative values it only shows the matching "no data" or "no
     * credit" label.
     */
    private void setupProgressCircles() {
        mCircleDisplayData = (CircleProgressView) findViewById(R.id.circle_display_data);
        mCircleDisplayData.setShowUnit(true);

        mCircleDisplayData.setShowPercentAsAutoValue(false);
        mCircleDisplayData.drawPercent = true;

        final CircleProgressView.CircleFormat dataFormat = new CircleProgressView.CircleFormat();

        mCircleDisplayData.setCircleFormatter(new CircleProgressView.CircleFormatter() {
            public CircleProgressView.CircleFormat getFormat(double value) {
                // The value uses the same unit as package_data and data_left, and formatKB turns
                // it into a display number and unit.
                if (value > 0) {
                    DataUtils.DataFormat data = DataUtils.formatKB(value);
                    dataFormat.value = data.value;
                    dataFormat.unit = data.unit;
                    mNoData.setVisibility(View.INVISIBLE);
                } else {
                    mNoData.setVisibility(View.VISIBLE);
                }
                return dataFormat;
            }
        });

        mPlusData = (ImageView) findViewById(R.id.plus_data);
        mPlusCredits = (ImageView) findViewById(R.id.plus_credits);

        mPlusData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDataPopup();
            }
        });
        mCircleDisplayData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDataPopup();
            }
        });
        // Dims the plus icon to 0.8 alpha while pressed and restores it on up or cancel. Returning
        // false leaves the event unconsumed, so the click listener still fires.
        mPlusData.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHelper.setAlpha(mPlusData, 0.8f);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    ViewHelper.setAlpha(mPlusData, 1f);
                }
                return false;
            }
        });

        mCircleDisplayCredits = (CircleProgressView) findViewById(R.id.circle_display_credits);
        mCircleDisplayCredits.setShowUnit(true);

        mCircleDisplayCredits.setShowPercentAsAutoValue(false);
        mCircleDisplayCredits.drawPercent = true;

        final CircleProgressView.CircleFormat creditsFormat = new CircleProgressView.CircleFormat();
        // Starts with the current currency sign, so the format has a unit before any positive
        // balance has been formatted.
        creditsFormat.unit = mCurrencyController.getCurrentCurrency().sign;

        mCircleDisplayCredits.setCircleFormatter(new CircleProgressView.CircleFormatter() {
            public CircleProgressView.CircleFormat getFormat(double value) {
                if (value > 0) {
                    // The rounded price and its sign are copied into the shared format on each
                    // positive value.
                    CurrencyController.Price price = mCurrencyController.formatPrice(value, CurrencyController.DisplayPriceFormat.EMPTY_ZEROS, false);
                    creditsFormat.value = price.roundedPrice;
                    creditsFormat.unit = price.sign;
                    mNoCredit.setVisibility(View.INVISIBLE);
                } else {
                    mNoCredit.setVisibility(View.VISIBLE);
                }

                return creditsFormat;
            }
        });

        mPlusCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Plus Calls");
                TopUpController.openTopUp(mActivity);
            }
        });
        mCircleDisplayCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Plus Calls");
                TopUpController.openTopUp(mActivity);
            }
        });
        mPlusCredits.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHelper.setAlpha(mPlusCredits, 0.8f);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    ViewHelper.setAlpha(mPlusCredits, 1f);
                }
                return false;
            }
        });
        // Pressing the credits circle dims the plus-credits icon, not the circle, so both touch
        // targets give the same visual feedback.
        mCircleDisplayCredits.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewHelper.setAlpha(mPlusCredits, 0.8f);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    ViewHelper.setAlpha(mPlusCredits, 1f);
                }
                return false;
            }
        });
        updateCircles(false);
    }

    /**
     * With no active bundle, or one without a country, the user goes straight to country
     * selection. Otherwise a two-item list is shown: item 0 buys more data for the same country,
     * and any other item starts country selection for a new plan.
     */
    public void addDataPopup() {
        mAnalyticsHelper.track("Plus Data");
        final StatusRequest.StatusModel.Bundle currentBundle = mUser.getActiveBundle();

        if (currentBundle == null || TextUtils.isStringEmpty(currentBundle.country)) {
            launchActivity(DataCountrySelectionActivity.class);
        } else {
            final Country country = mCountriesDatabase.getCountryByIso(currentBundle.country);
            String[] dataTypes = {
                    getString(R.string.topup_type_alert_confirm, country.getName()),
                    getString(R.string.topup_type_alert_cancel)
            };

            new MaterialDialog.Builder(mActivity)
                    .title(R.string.topup_type_alert_title)
                    .content(getString(R.string.topup_type_alert_message, country.getName()))
                    .items(dataTypes)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            if (which == 0) {
                                mAnalyticsHelper.track("Purchase Data", "Top Up", "Purchase Data Popup");
                                DataBundlePurchaseController.showBundlesForCountry(mActivity, country.getIso(), false);
                            } else {
                                mAnalyticsHelper.track("Purchase Data", "Purchase New", "Purchase Data Popup");
                                launchActivity(DataCountrySelectionActivity.class);
                            }
                        }
                    })
                    .negativeText(R.string.dialog_button_cancel)
                    .show();
        }
    }

    /**
     * The no-argument form animates; onActivityUpdate uses it.
     */
    public void updateCircles() {
        updateCircles(true);
    }

    /**
     * Re-reads the active bundle into mActiveDataBundle before drawing. With no bundle the data
     * circle gets 0 max and 0 value, which its formatter shows as the "no data" label. Credit
     * values come straight from the BALANCE_MAX and BALANCE preferences.
     */
    public void updateCircles(boolean animate) {
        mActiveDataBundle = mUser.getActiveBundle();

        if (mActiveDataBundle != null) {
            mCircleDisplayData.setMaxValue(mActiveDataBundle.package_data);
            mCircleDisplayData.setValue(mActiveDataBundle.data_left, animate);
        } else {
            mCircleDisplayData.setMaxValue(0);
            mCircleDisplayData.setValue(0, animate);
        }

        mCircleDisplayCredits.setMaxValue(mUser.Preferences.BALANCE_MAX.get());
        mCircleDisplayCredits.setValue(mUser.Preferences.BALANCE.get(), animate);
    }

    /**
     * Chat list visibility follows SUPPORT_CHAT_ENABLED. Both lists are redrawn so their bubbles
     * can pick up new counts, such as unread chat messages.
     */
    public void updateSettingsList() {
        if (mUser.Preferences.SUPPORT_CHAT_ENABLED.get())
            mChatSettingsList.setVisibility(View.VISIBLE);
        else
            mChatSettingsList.setVisibility(View.GONE);

        mMainSettingsList.drawItems();
        mChatSettingsList.drawItems();
    }

    /**
     * When the park status is NUMBER_VALIDATED, the park test screen opens and nothing here is
     * redrawn. Otherwise updateCircles must run before updateBundleStatus, because it refreshes
     * the cached bundle that updateBundleStatus reads.
     */
    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);

        if (mUser.Preferences.PARK_STATUS.get() == User.ParkStatus.NUMBER_VALIDATED) {
            launchActivity(ParkTestActivity.class);
        } else {
            updateSettingsList();
            updateCircles();
            updateBundleStatus();
        }
    }

    /**
     * Example: scrollY 0 enables pull-to-refresh; scrollY 12 disables it, so a swipe down mid-page
     * scrolls the content instead of starting a refresh.
     */
    private void updateScroll(int scrollY) {
        if (scrollY == 0) {
            mRefreshLayout.setEnabled(true);
        } else {
            mRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Keeps the home-as-up arrow hidden on this screen and still returns the base class's result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superReturn = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        return superReturn;
    }
}
