/*
 * Base fragment that caches the host RoamerActivity, the user singleton, the application and an
 * analytics helper built on its tracker, and maps resume and pause onto the onVisible and onGone
 * hooks.
 */
package com.evvetia.roamersim.framework.activity;

import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;
import com.evvetia.library.activities.BaseFragment;
import com.evvetia.roamersim.AnalyticsHelper;
import com.evvetia.roamersim.framework.application.RoamerSIMApplication;
import com.evvetia.roamersim.user.User;

public class RoamerFragment extends BaseFragment {
    protected RoamerSIMApplication mApplication;
    protected User mUser;
    protected Tracker mTracker;
    protected AnalyticsHelper mAnalyticsHelper;


    protected RoamerActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a RoamerActivity; any other host throws here.
        mActivity = (RoamerActivity) getActivity();
        mUser = User.getInstance();

        mApplication = (RoamerSIMApplication) mActivity.getApplicationContext();

        // App-wide tracker
        mTracker = mApplication.getDefaultTracker();

        // Analytics handler
        mAnalyticsHelper = AnalyticsHelper.getInstance(mTracker);
    }

    @Override
    public void onResume() {
        // Host and user are fetched again on each resume so they reflect the current activity and
        // user instance.
        mActivity = (RoamerActivity) getActivity();
        mUser = User.getInstance();
        super.onResume();

        onVisible();
    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onPause() {
        onGone();
        super.onPause();
    }

}
