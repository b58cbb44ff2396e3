/*
 * Fragment base that forwards progress, error, refresh and UI-thread calls to its host, which must
 * be a BaseActivity because onCreate and onResume cast getActivity() to it. It copies the
 * activity's cleared-from-memory flag, which a one-shot override set before onCreate can force to
 * true. While resumed it registers its own receiver for the update broadcast, calls the onVisible
 * and onGone hooks around it, and by default answers each broadcast by asking the activity for a
 * conditional refresh.
 */
package com.evvetia.library.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.evvetia.library.Intents;
import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.utils.TextUtils;

public class BaseFragment extends Fragment {
    protected BaseActivity mActivity;
    protected LayoutInflater mLayoutInflater;
    protected View mView;
    protected DebugPreferences mDebugPreferences;
    private boolean mInitialized = false;
    protected boolean mWasClearedFromMemory = false;
    protected boolean mWasClearedFromMemoryOverride = false;

    /**
     * Must be set before onCreate to have effect; onCreate consumes it once, and false never
     * clears a true flag copied from the activity.
     */
    public void setWasClearedFromMemoryOverride(boolean wasCleared) {
        mWasClearedFromMemoryOverride = wasCleared;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity = (BaseActivity)getActivity();
        mDebugPreferences = new DebugPreferences(mActivity);
        mWasClearedFromMemory = mActivity.mWasClearedFromMemory;
        // Only a true override applies, and it is reset so a later onCreate of this instance uses
        // the activity's flag again.
        if (mWasClearedFromMemoryOverride) {
            mWasClearedFromMemory = mWasClearedFromMemoryOverride;
            mWasClearedFromMemoryOverride = false;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mActivity = (BaseActivity)getActivity();
        super.onResume();
        onVisible();
        // Registered on the activity and paired with unregisterReceiver in onPause, so the
        // fragment gets broadcasts only while resumed.
        mActivity.registerReceiver(mBroadcastReceiver, new IntentFilter(Intents.UPDATE_ACTIVITY_INTENT));
    }

    public void onVisible() {
    }

    @Override
    public void onPause() {
        onGone();
        super.onPause();
        mActivity.unregisterReceiver(mBroadcastReceiver);
    }

    public void onGone() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set once the view exists and never reset here, so it stays true after the view is
        // destroyed.
        mInitialized = true;
    }

    public void showError(int error_code) {
        mActivity.showError(error_code);
    }

    public void showProgress(String text) {
        mActivity.showProgress(text);
    }

    public void showProgress(int string_resource) {
        mActivity.showProgress(string_resource);
    }

    public void hideProgress() {
        mActivity.hideProgress();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(TextUtils.isStringEmpty(intent.getStringExtra("reason"))) intent.putExtra("reason", "unknown");
            onActivityUpdate(context, intent);
        }
    };

    protected void runOnUiThread(Runnable action) {
        mActivity.runOnUiThread(action);
    }

    protected void refreshActivity(boolean only_if_needed) {
        refreshActivity(null, only_if_needed);
    }

    protected void refreshActivity() {
        refreshActivity(null, false);
    }

    protected void refreshActivity(Bundle extras) {
        refreshActivity(extras, false);
    }

    /**
     * The activity decides whether to restart; with only_if_needed true that requires it to be
     * refreshable and its config hash to have changed.
     */
    protected void refreshActivity(Bundle extras, boolean only_if_needed) {
        mActivity.refreshActivity(extras, only_if_needed);
    }

    protected void onActivityUpdate(Context context, Intent intent) {
        refreshActivity(true);
    }
}
