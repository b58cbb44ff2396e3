/*
 * Walks a user through getting mobile internet working on the expected SIM across three screens:
 * insert the matching SIM, enable data roaming, then set up the APN, with currentPage tracking
 * which one is showing. checkSIMInserted picks the screen from the SIM match and the roaming
 * setting. checkInternet sets a warning text and enables or disables the check-connection button
 * from connection, mobile-data and airplane-mode state. onResume runs both checks, registers
 * connectivity and airplane-mode receivers and starts a mobile-data poll, all of which re-run
 * checkInternet; onPause undoes the receivers and the poll.
 */
package com.evvetia.roamersim.activities.roamersim.internetsetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.api.StatusRequest;
import com.evvetia.roamersim.debug.RoamerSIMDebugPreferences;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.support.SupportChatActivity;
import com.evvetia.roamersim.support.SupportChatController;
import com.evvetia.roamersim.support.SupportChatDatabase;

import java.util.Timer;
import java.util.TimerTask;

public class InternetSetupActivity extends RoamerMenuActivity {

    public static final String ROAMERSIM_APN = "openroamer.com";
    Button mSIMInserted;
    Button mCheckConnection;
    TextView mInternetWarning;
    TextView mChatMessageCount;
    boolean isKeepNumberVisible = false;
    /**
     * Screen step: 1 is insert SIM, 2 is enable data roaming, 3 is the APN screen;
     * checkSIMInserted reads and rewrites it, and the roaming button forces 3.
     */
    int currentPage = 1;
    boolean airplaneModeEnabled = false;
    /**
     * Last mobile-data switch state seen; written by checkInternet on the UI thread and by the
     * poll task on the timer thread, which compares against it to detect changes.
     */
    boolean mobileDataEnabled = false;
    /**
     * Guards startCheckMobileDataTimer so repeated onResume calls never start a second timer.
     */
    boolean mobileDataTimerRunning = false;
    Timer mobileDataTimer;

    AirplaneModeChangedReceiver mAirplaneReceiver;
    ConnectionChangedReceiver mConnectionReceiver;
    RoamerSIMDebugPreferences mDebugPreferences;

    //layout containers
    View mInsertSIMContainer;
    View mAPNContainer;
    View mLiveSupportWidget;
    View mDataRoamingContainer;

    //apn screen
    View APNLollipop;
    View APNPreLollipop;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set ahead of super.onCreate, so any use of the level during base-class creation already
        // sees ANY.
        setAccessLevel(RoamerActivity.AccessLevel.ANY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_setup);

        mDebugPreferences = new RoamerSIMDebugPreferences(mActivity);
        APNLollipop = (View) findViewById(R.id.apn_lollipop);
        APNPreLollipop = (View) findViewById(R.id.apn_pre_lollipop);

        mCheckConnection = (Button) findViewById(R.id.button_check_connection);
        mCheckConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks must pass: checkSIMInserted also refreshes the visible screen, and
                // checkInternet(true) shows the waiting dialog instead of silently enabling the
                // button when data is on but not yet connected.
                if (checkSIMInserted()) {
                    if (checkInternet(true)) {
                        mAnalyticsHelper.track("Check Connection");
                        APIController.getInstance().makeRequest(StatusRequest.STATUS_REFRESH_SIM,
                                new APICallback(mActivity, R.string.spinner_checking_connection) {
                                    @Override
                                    public void onSuccess(APIRequest request, APIResponse response) {
                                        super.onSuccess(request, response);
                                        // On a successful refresh the onboarding flag is cleared
                                        // and setup marked OK, then finish() removes this screen
                                        // so Back from the main activity does not return here.
                                        mUser.Preferences.SHOW_INTERNET_SETUP.set(false);
                                        mUser.Preferences.INTERNET_SETUP_OK.set(true);
                                        AnalyticsHelper.trackLocalytics("APN Enabled", "Onboarding Funnel");
                                        launchActivity(MainActivity.class);
                                        finish();
                                    }

                                    @Override
                                    public void onFail(APIRequest request, int errorCode) {

                                        // Posted to the UI thread so the dialog is built on the
                                        // main thread whatever thread delivers the failure.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                                                        .title(R.string.internet_setup_no_connectin_title)
                                                        .content(R.string.internet_setup_no_connectin_body)
                                                        .positiveText(R.string.dialog_button_ok)
                                                        .show();
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        });

        mConnectionReceiver = new ConnectionChangedReceiver();
        mAirplaneReceiver = new AirplaneModeChangedReceiver();

        mChatMessageCount = (TextView) findViewById(R.id.message_count);
        mInternetWarning = (TextView) findViewById(R.id.internet_warning);

        TextView openAPNButton = (TextView) findViewById(R.id.button_apn_settings);
        TextUtils.underlineTextView(openAPNButton);
        openAPNButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Open APN Settings");
                InternetSetupController.openAPNSettings(mActivity);
            }
        });

        TextView buttonRoamingSettings = (TextView) findViewById(R.id.button_roaming_settings);
        TextUtils.underlineTextView(buttonRoamingSettings);
        buttonRoamingSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Open Roaming Settings");
                InternetSetupController.openDataRoamingSettings(mActivity);
            }
        });

        mLiveSupportWidget = findViewById(R.id.live_support);
        mLiveSupportWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Live Support");
                launchActivity(SupportChatActivity.class);
            }
        });

        mInsertSIMContainer = findViewById(R.id.insert_sim_container);
        mAPNContainer = findViewById(R.id.apn_container);
        mDataRoamingContainer = findViewById(R.id.data_roaming_container);

        mSIMInserted = (Button) findViewById(R.id.button_sim_inserted);
        mSIMInserted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Wrong SIM: the dialog shows the expected ICCID, and the crash reporter records
                // expected versus actual serial and SIM state and logs a non-fatal exception for
                // later diagnosis.
                if (!checkSIMInserted()) {
                    mAnalyticsHelper.track("Wrong Sim Inserted", "Manual");
                    MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                            .title(R.string.internet_setup_dialog_insert_sim_title)
                            .content(getString(R.string.internet_setup_dialog_insert_sim_body, mUser.Preferences.ICCID.get()))
                            .positiveText(R.string.dialog_button_ok)
                            .show();
                    Crashlytics.setString("expected_iccid", mUser.Preferences.ICCID.get());
                    Crashlytics.setString("provided_iccid", SimUtils.getSimSerial(mActivity));
                    Crashlytics.setInt("sim_state", SimUtils.getSimState(mActivity));
                    Crashlytics.logException(new RuntimeException("Wrong ICCID provided"));
                } else {
                    mAnalyticsHelper.track("Sim Inserted", "Manual");
                }
            }
        });

        TextView openRoamingButton = (TextView) findViewById(R.id.button_apn_settings_2);
        TextUtils.underlineTextView(openRoamingButton);
        openRoamingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Open Roaming Settings");
                InternetSetupController.openDataRoamingSettings(mActivity);
            }
        });

        TextView roamingEnabledButton = (TextView) findViewById(R.id.button_roaming_enabled);
        roamingEnabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A nonzero result counts as roaming enabled; setting currentPage to 3 before
                // checkSIMInserted is what lets it leave the roaming screen, since it stays there
                // while the page is 2.
                if (InternetSetupController.isDataRoamingEnabled(mActivity) != 0) {
                    mAnalyticsHelper.track("Proceed", "Success");
                    currentPage = 3;
                    checkSIMInserted();
                } else {
                    mAnalyticsHelper.track("Proceed", "Data Roaming Disabled");
                    MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                            .title(R.string.internet_setup_dialog_enable_roaming_title)
                            .content(R.string.internet_setup_dialog_enable_roaming_body)
                            .positiveText(R.string.dialog_button_ok)
                            .show();
                }
            }
        });

        // Initial reading; checkInternet re-reads it on every call anyway.
        airplaneModeEnabled = InternetSetupController.isAirplaneModeEnabled(mActivity);

    }


    public boolean checkInternet() {
        return checkInternet(false);
    }

    /**
     * Returns true only when a connection exists and its type is "Mobile" (or the debug flag skips
     * that test). Otherwise: another network type asks to turn off Wi-Fi; no connection with data
     * off asks to turn data on; data on with airplane mode asks to leave it; data on without
     * airplane mode either shows the waiting dialog (button press) or re-enables the button and
     * hides the warning. In every false case except that last one the button is disabled.
     */
    public boolean checkInternet(boolean buttonPressed) {

        boolean result = false;

        airplaneModeEnabled = InternetSetupController.isAirplaneModeEnabled(mActivity);
        if (mConnectionUtils.hasConnection()) {
            if ((mConnectionUtils.getNetworkType().equals("Mobile") || mDebugPreferences.DISABLE_MDATA_CHECK.get())) {
                mInternetWarning.setVisibility(View.INVISIBLE);
                mCheckConnection.setEnabled(true);
                result = true;
            } else {
                mInternetWarning.setText(R.string.internet_setup_request_turn_off_wifi);
                mInternetWarning.setVisibility(View.VISIBLE);
                mCheckConnection.setEnabled(false);
            }
        } else {
            // Also refreshes the field the poll task compares against, so a state already handled
            // here does not trigger a second check.
            mobileDataEnabled = InternetSetupController.isMobileDataSwitchedOn(mActivity);
            if (mobileDataEnabled) {
                if (airplaneModeEnabled) {
                    mInternetWarning.setText(R.string.internet_setup_request_airplane_mode);
                    mInternetWarning.setVisibility(View.VISIBLE);
                    mCheckConnection.setEnabled(false);
                } else {
                    if (buttonPressed) {
                        MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                                .title(R.string.internet_setup_dialog_waiting_error_title)
                                .content(R.string.internet_setup_dialog_waiting_error_body)
                                .positiveText(R.string.dialog_button_ok)
                                .show();
                    } else {
                        mInternetWarning.setVisibility(View.INVISIBLE);
                        mCheckConnection.setEnabled(true);
                    }
                }
            } else {
                mInternetWarning.setText(R.string.internet_setup_request_turn_on_data);
                mInternetWarning.setVisibility(View.VISIBLE);
                mCheckConnection.setEnabled(false);
            }
        }
        return result;
    }


    /**
     * Shows unread support messages plus one extra while the chat has never been opened; for
     * example 2 unread and never opened shows 3, while 0 unread after opening hides the badge.
     */
    private void updateChatBubble() {
        SupportChatDatabase database = SupportChatDatabase.getInstance(mActivity);
        long chatMessageCount = database.getUnreadMessagesCount();

        if (mUser.Preferences.WAS_CHAT_OPENED.get() == false) {
            chatMessageCount++;
        }

        mChatMessageCount.setText(chatMessageCount + "");

        if (chatMessageCount > 0) {
            mChatMessageCount.setVisibility(View.VISIBLE);
        } else {
            mChatMessageCount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        updateChatBubble();
    }


    /**
     * The Up arrow is hidden while the onboarding flag SHOW_INTERNET_SETUP is set and shown once
     * it is cleared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);
        if (mUser.Preferences.SHOW_INTERNET_SETUP.get()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return superResponse;
    }

    /**
     * Returns false only on the insert-SIM screen; a mismatch counts only if neither the debug nor
     * the user DISABLE_ICCID_CHECK flag is set. Once the SIM is accepted, roaming on and page not
     * 2 gives the APN screen (page 3), otherwise the roaming screen (page 2). For example,
     * starting on page 1 with roaming off goes to page 2; turning roaming on and resuming keeps
     * page 2 until the roaming button sets page 3.
     */
    public boolean checkSIMInserted() {

        boolean result = false;

        if (!SimUtils.ICCIDMatch(mActivity, mUser.Preferences.ICCID.get()) && !mDebugPreferences.DISABLE_ICCID_CHECK.get() && !mUser.Preferences.DISABLE_ICCID_CHECK.get()) {
            mInsertSIMContainer.setVisibility(View.VISIBLE);
            mDataRoamingContainer.setVisibility(View.GONE);
            mAPNContainer.setVisibility(View.GONE);
            currentPage = 1;
            // Screen names are tagged as onboarding while the setup flag is set, and as a later
            // visit otherwise; the same split repeats for each screen below.
            if (mUser.Preferences.SHOW_INTERNET_SETUP.get()) {
                mAnalyticsHelper.setScreenName("Insert Sim", "Onboarding");
            } else {
                mAnalyticsHelper.setScreenName("Insert Sim 2nd", "General");
            }
        } else {

            if (InternetSetupController.isDataRoamingEnabled(mActivity) != 0 && currentPage != 2) {
                if (mUser.Preferences.SHOW_INTERNET_SETUP.get()) {
                    mAnalyticsHelper.setScreenName("Install APN", "Onboarding");
                    AnalyticsHelper.trackLocalytics("Data Roaming Enabled", "Onboarding Funnel");
                } else {
                    mAnalyticsHelper.setScreenName("Install APN 2nd", "General");
                }
                mInsertSIMContainer.setVisibility(View.GONE);
                mDataRoamingContainer.setVisibility(View.GONE);
                mAPNContainer.setVisibility(View.VISIBLE);

                // API 21 and up get the Lollipop APN instructions, older releases the other block;
                // only one is visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    APNLollipop.setVisibility(View.VISIBLE);
                    APNPreLollipop.setVisibility(View.GONE);
                } else {
                    APNLollipop.setVisibility(View.GONE);
                    APNPreLollipop.setVisibility(View.VISIBLE);
                }
                // Page 1 here means the user was on the insert-SIM screen and the SIM is now
                // accepted without a button press, so it is tracked as automatic; both branches do
                // this before overwriting currentPage.
                if (currentPage == 1) {
                    mAnalyticsHelper.track("Sim Inserted", "Automatic");
                }
                currentPage = 3;
                result = true;
            } else {
                if (mUser.Preferences.SHOW_INTERNET_SETUP.get()) {
                    mAnalyticsHelper.setScreenName("Enable Data Roaming", "Onboarding");
                } else {
                    mAnalyticsHelper.setScreenName("Enable Data Roaming 2nd", "General");
                }
                mInsertSIMContainer.setVisibility(View.GONE);
                mDataRoamingContainer.setVisibility(View.VISIBLE);
                mAPNContainer.setVisibility(View.GONE);
                if (currentPage == 1) {
                    mAnalyticsHelper.track("Sim Inserted", "Automatic");
                }
                currentPage = 2;
                result = true;
            }

        }

        return result;
    }

    /**
     * Polls the mobile-data switch every 2000 ms after a first 2000 ms delay on a background
     * thread, and hops to the UI thread to run checkInternet only when the state changes. A new
     * Timer is created on each start because a cancelled Timer cannot be scheduled again.
     */
    public void startCheckMobileDataTimer() {

        if (!mobileDataTimerRunning) {
            mobileDataTimerRunning = true;

            mobileDataTimer = new Timer();

            mobileDataTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final boolean newDataStatus = InternetSetupController.isMobileDataSwitchedOn(mActivity);
                    if (newDataStatus != mobileDataEnabled) {

                        mobileDataEnabled = newDataStatus;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkInternet();
                            }
                        });
                    }
                }
            }, 2000, 2000);

        }

    }

    /**
     * Cancels pending runs and clears the running flag so the next onResume can start a fresh
     * timer.
     */
    public void stopMobileDataTimer() {
        if (mobileDataTimerRunning && mobileDataTimer != null) {
            mobileDataTimer.cancel();
            mobileDataTimer.purge();
            mobileDataTimerRunning = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Run first so the correct setup screen is visible before the connection check updates its
        // warning and button.
        checkSIMInserted();

        SupportChatController.getInstance(mActivity, SupportChatDatabase.getInstance(mActivity)).getMessages();
        // Registered here and unregistered in onPause, so connectivity and airplane-mode
        // broadcasts only re-run checkInternet while the screen is in the foreground.
        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mAirplaneReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        checkInternet();
        startCheckMobileDataTimer();
        // Either the live-support widget or its replacement view is shown, depending on whether
        // support chat is enabled for the user.
        if (mUser.Preferences.SUPPORT_CHAT_ENABLED.get()) {
            mLiveSupportWidget.setVisibility(View.VISIBLE);
            findViewById(R.id.support_replacement).setVisibility(View.GONE);
        } else {
            mLiveSupportWidget.setVisibility(View.GONE);
            findViewById(R.id.support_replacement).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mConnectionReceiver != null) {
            unregisterReceiver(mConnectionReceiver);
        }

        if (mAirplaneReceiver != null) {
            unregisterReceiver(mAirplaneReceiver);
        }

        stopMobileDataTimer();

    }

    /**
     * Any connectivity change broadcast re-evaluates the warning and button state.
     */
    public class ConnectionChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkInternet();
        }
    }

    public class AirplaneModeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the new state from the broadcast's "state" extra, defaulting to false when
            // absent.
            airplaneModeEnabled = intent.getBooleanExtra("state", false);
            checkInternet();
        }
    }
}
