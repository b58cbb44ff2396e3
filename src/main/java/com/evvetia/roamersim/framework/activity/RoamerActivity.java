/*
 * Base activity that gates each screen on the user's sign-in state and stored ICCID, and sets up
 * shared application, user, currency and analytics handles. onCreate runs the access check once.
 * onResume toggles the application's chat bubble and chat notifications by activity type, then
 * calls onActivityUpdate, which forwards to the parent only while the check passes. A failed check
 * redirects to the pairing, main or welcome screen and finishes this one.
 */
package com.evvetia.roamersim.framework.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.android.gms.analytics.Tracker;
import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.utils.CountryUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.roamersim.pairing.SIMPairActivity;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;
import com.evvetia.roamersim.framework.application.RoamerSIMApplication;
import com.evvetia.roamersim.support.SupportChatActivity;
import com.evvetia.roamersim.user.User;

public class RoamerActivity extends BaseActivity {
    /**
     * Required state per screen: NOT_AUTHORIZED needs a signed-out user, NO_ICCID needs no stored
     * ICCID, AUTHORIZED needs sign-in, AUTHORIZED_ICCID needs sign-in plus a stored ICCID; ANY
     * matches no check.
     */
    public enum AccessLevel { ANY, NOT_AUTHORIZED, NO_ICCID, AUTHORIZED, AUTHORIZED_ICCID };

    protected RoamerSIMApplication mApplication;
    protected User mUser;
    protected CountryUtils mCountryUtils;
    public CurrencyController mCurrencyController;
    protected Tracker mTracker;
    protected AnalyticsHelper mAnalyticsHelper;
    /**
     * Defaults to requiring sign-in; a subclass must call setAccessLevel before super.onCreate for
     * another level to apply to the first check.
     */
    private AccessLevel mAccessLevel = AccessLevel.AUTHORIZED;

    /**
     * Once set, checkIfAuthorized returns false on every later call without re-checking, so the
     * redirect and finish happen at most once; nothing in this class clears it.
     */
    protected boolean authorizationFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = User.getInstance();

        mApplication = (RoamerSIMApplication) this.getApplicationContext();
        mCurrencyController = CurrencyController.getInstance(this);
        // Get tracker
        mTracker = mApplication.getDefaultTracker();

        mAnalyticsHelper = AnalyticsHelper.getInstance(mTracker);

        // If this is the first time that the app is opened, set First Launch to false and track the install
        if(mUser.Preferences.FIRST_LAUNCH.get()) {
            mUser.Preferences.FIRST_LAUNCH.set(false);
            AnalyticsHelper.trackLocalytics("Install", "Onboarding Funnel");
        }
        if (!checkIfAuthorized()) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this activity on the shared user singleton each time it comes to the
        // foreground.
        mUser.mActivity = this;

        // Only show chat bubble on the main activity
        if(this instanceof MainActivity) {
            mApplication.setShowChatBubble(true);
        } else {
            mApplication.setShowChatBubble(false);
        }

        // Only show notifications if NOT Main or Chat
        if(this instanceof MainActivity || this instanceof SupportChatActivity) {
            mApplication.setShowChatNotifications(false);
        } else {
            mApplication.setShowChatNotifications(true);
        }

        // Reruns the access check on every resume, passing an empty intent to the update hook.
        onActivityUpdate(this, new Intent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Allow notifications once you leave the activity
        mApplication.setShowChatNotifications(true);
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        if (checkIfAuthorized()) {
            super.onActivityUpdate(context, intent);
        }
    }

    public void setAccessLevel(AccessLevel accessLevel) {
        mAccessLevel = accessLevel;
    }

    /**
     * Example: at AUTHORIZED_ICCID with a signed-in user but an empty ICCID, the flag is set,
     * SIMPairActivity is launched, accessDenied runs, the activity finishes and false is returned.
     * ANY matches no case and returns true.
     */
    public boolean checkIfAuthorized() {
        boolean isAuthorized = false;
        if (!authorizationFailed) {
            switch (mAccessLevel) {
                case NO_ICCID:
                    if (!TextUtils.isStringEmpty(mUser.Preferences.ICCID.get())) {
                        authorizationFailed = true;
                        launchNeededActivity();
                    }
                    break;
                case AUTHORIZED:
                    if (!mUser.isAuthorized()) {
                        authorizationFailed = true;
                        launchNeededActivity();
                    }
                    break;
                case AUTHORIZED_ICCID:
                    if (!mUser.isAuthorized() || TextUtils.isStringEmpty(mUser.Preferences.ICCID.get())) {
                        authorizationFailed = true;
                        launchNeededActivity();
                    }
                    break;
                case NOT_AUTHORIZED:
                    if (mUser.isAuthorized()) {
                        authorizationFailed = true;
                        launchNeededActivity();
                    }
                    break;
            }
            if (authorizationFailed) {
                accessDenied();
                finish();
            }
            isAuthorized = !authorizationFailed;
        }
        return isAuthorized;
    }

    public void accessDenied() {

    }

    /**
     * Picks the destination from the user's current state, not the required level: signed in
     * without an ICCID goes to pairing, signed in with one to the main screen, otherwise to
     * welcome, each with a clear_top extra.
     */
    private void launchNeededActivity() {
        Bundle extras = new Bundle();
        extras.putBoolean("clear_top", true);
        if (mUser.isAuthorized() && TextUtils.isStringEmpty(mUser.Preferences.ICCID.get())) {
            launchActivity(SIMPairActivity.class, extras);
        } else if (mUser.isAuthorized()) {
            launchActivity(MainActivity.class, extras);
        } else if (!mUser.isAuthorized()) {
            launchActivity(WelcomeActivity.class, extras);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back presses are tracked before default handling; a tracking failure still falls through
        // to the default handling.
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    mAnalyticsHelper.track("Back");
                } catch(Exception ex) {
                    return super.onKeyDown(keycode, e);
                }
        }

        return super.onKeyDown(keycode, e);
    }
}
