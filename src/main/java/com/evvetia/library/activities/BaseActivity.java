/*
 * Base activity that wraps its context for Calligraphy fonts, applies the application's language,
 * and keeps one non-cancelable progress dialog that the show and hide methods drive from any
 * thread through runOnUiThread. While resumed it listens for the update broadcast, and each
 * broadcast or resume compares the application's config hash with the one captured in onCreate. A
 * restart keeps the current intent in mRefreshIntent and calls finish(), and onPause then starts
 * that intent without animation. A debug menu item appears when enabled, and the home button
 * becomes a synthetic back key press.
 */
package com.evvetia.library.activities;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.Intents;
import com.evvetia.library.R;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.debug.DebugActivity;
import com.evvetia.library.utils.ConnectionUtils;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.library.utils.TextUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
    public ConnectionUtils mConnectionUtils;
    protected BaseActivity mActivity;
    protected BaseApplication mApplication;
    /**
     * Sent along in the restart intent under "saved_restart_instance" by onPause; this class never
     * assigns it, so it is null unless a subclass sets it.
     */
    protected Bundle savedRestartInstance;
    public MaterialDialog mRoamerProgressDialog;
    private boolean isActivityVisible = false;
    private boolean isRefreshable = true;
    private boolean isRestartOnRefresh = false;
    /**
     * Captured once in onCreate; conditional refreshes compare the application's current hash
     * against it, and the restarted instance captures the new hash.
     */
    private String lastConfigHash;
    private boolean mDebugMenuEnabled = false;

    /**
     * True when onCreate received a saved state bundle, meaning the activity was recreated rather
     * than newly started; BaseFragment copies this flag.
     */
    public boolean mWasClearedFromMemory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        // The application object must be a BaseApplication, or this cast throws
        // ClassCastException.
        mApplication = (BaseApplication)getApplicationContext();
        mApplication.setLanguage(this);
        mActivity = this;
        mWasClearedFromMemory = savedInstanceState != null;
        super.onCreate(savedInstanceState);

        mConnectionUtils = new ConnectionUtils(this);
        setupProgressDialog();
        lastConfigHash = mApplication.getConfigHash();
    }

    public boolean isActivityVisible() {
        return isActivityVisible;
    }

    /**
     * The refreshable flag only gates conditional refreshes; refreshActivity with only_if_needed
     * false restarts regardless.
     */
    public void setRefreshable(boolean refreshable) {
        setRefreshable(refreshable, false);
    }

    public void setRefreshable(boolean refreshable, boolean restart) {
        isRefreshable = refreshable;
        isRestartOnRefresh = restart;
    }

    /**
     * Show error message
     */
    public void showError(final int error_code) {
        // Posted to the UI thread because ErrorUtils shows UI; runOnUiThread runs the action at
        // once when already on that thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorUtils.showError(error_code, BaseActivity.this);
            }
        });
    }

    public void showErrorMessage(final String error_message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorUtils.showErrorMessage(error_message, BaseActivity.this);
            }
        });
    }

    public void showProgress(int string_resource) {
        showProgress(string_resource, null);
    }

    public void showProgress(int string_resource, DialogInterface.OnKeyListener listener) {
        showProgress(getString(string_resource), listener);
    }

    public void showProgress(String text) {
        showProgress(text, null);
    }

    /**
     * Reuses the single dialog: text and key listener are replaced even while it is showing, so
     * passing a null listener clears the previous one. show() is skipped while finishing, and
     * exceptions it throws are swallowed.
     */
    public void showProgress(final String text, final DialogInterface.OnKeyListener listener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRoamerProgressDialog!=null) {
                    mRoamerProgressDialog.setContent(text);
                    mRoamerProgressDialog.setOnKeyListener(listener);
                    if (!mRoamerProgressDialog.isShowing()) {
                        if (!isFinishing()) {
                            try {
                                mRoamerProgressDialog.show();
                            } catch(Exception e) { }
                        }
                    }
                }
            }
        });
    }
    /**
     * Dismisses only a showing dialog; like showProgress it is posted, so it takes effect after
     * any earlier posted show.
     */
    public void hideProgress() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRoamerProgressDialog!=null && mRoamerProgressDialog.isShowing()) {
                    try {
                        mRoamerProgressDialog.dismiss();
                    } catch(Exception e) { }
                }
            }
        });
    }

    @Override
    public void finish() {
        // Every finish, including the one a refresh triggers, closes the dialog first so its
        // window does not outlive the activity.
        hideProgress();
        super.finish();
    }

    private void setupProgressDialog() {
        // Not cancelable, so back or an outside touch cannot close it and only hideProgress
        // dismisses it; progress(true, 0) makes it indeterminate.
        mRoamerProgressDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .build();
    }

    public void launchActivity(Class activity) {
        launchActivity(activity, null);
    }

    /**
     * REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a new
     * one. Extras add flags: "close_app" or "clear_top" adds CLEAR_TOP, and "clear_task" adds
     * CLEAR_TASK and NEW_TASK, so {clear_task: true} gives REORDER_TO_FRONT | CLEAR_TASK |
     * NEW_TASK.
     */
    public void launchActivity(Class activity, Bundle extras) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (extras != null) {
            intent.putExtras(extras);
            if (extras.getBoolean("close_app", false) || extras.getBoolean("clear_top", false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (extras.getBoolean("clear_task",false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        startActivity(intent);
    }

    // Font support
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    Intent mRefreshIntent = null;
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults an empty reason to "unknown" so onActivityUpdate overrides always see a
            // non-empty value.
            if(TextUtils.isStringEmpty(intent.getStringExtra("reason"))) intent.putExtra("reason", "unknown");
            onActivityUpdate(context, intent);
        }
    };

    public void refreshActivity(boolean only_if_needed) {
        refreshActivity(null, only_if_needed);
    }

    public void refreshActivity() {
        refreshActivity(null, false);
    }

    public void refreshActivity(Bundle extras) {
        refreshActivity(extras, false);
    }


    /**
     * Example: created with hash "a" and now "b" while refreshable, a conditional call restarts;
     * with the hash still "a" it does nothing; with only_if_needed false it always restarts.
     */
    public void refreshActivity(Bundle extras, boolean only_if_needed) {
        if (only_if_needed) {
            if  (isRefreshable && !mApplication.getConfigHash().equals(lastConfigHash)) {
                refreshActivityAction(extras);
            }
        } else {
            refreshActivityAction(extras);
        }
    }

    /**
     * The starting intent is reused; setFlags replaces all its flags, so launch flags such as
     * REORDER_TO_FRONT are dropped. finish() runs now, but the new instance is started only later
     * in onPause.
     */
    private void refreshActivityAction(Bundle extras) {
        mRefreshIntent = getIntent();
        mRefreshIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mRefreshIntent.putExtra("activity_refresh", true);
        if (extras != null) mRefreshIntent.putExtras(extras);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // An activity destroyed without finish(), as on a configuration change, closes its
        // progress dialog too, so the dialog's window does not outlive it.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The conditional refresh runs before the receiver is registered, so a config change made
        // while paused is caught on return; registration pairs with unregisterReceiver in onPause.
        mActivity = this;
        super.onResume();
        isActivityVisible = true;
        mApplication.setApplicationActive(true);
        refreshActivity(true);
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intents.UPDATE_ACTIVITY_INTENT));
    }

    @Override
    public void onPause() {
        mApplication.setApplicationActive(false);
        super.onPause();
        isActivityVisible = false;
        // Starting the restart here, after finish(), brings up the new instance as this one
        // leaves; overridePendingTransition(0, 0) suppresses the animation, and clearing the field
        // prevents a second start on a later pause.
        if (mRefreshIntent != null) {
            mRefreshIntent.putExtra("saved_restart_instance", savedRestartInstance);
            startActivity(mRefreshIntent);
            overridePendingTransition(0, 0);
            mRefreshIntent = null;
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Default reaction to the update broadcast: restart only if refreshable and the config hash
     * changed.
     */
    protected void onActivityUpdate(Context context, Intent intent) {
        refreshActivity(true);
    }

    public void setDebugMenuEnabled(boolean enabled) {
        // Rebuilds the options menu only when the flag actually changes.
        if (mDebugMenuEnabled != enabled) {
            mDebugMenuEnabled = enabled;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The debug item is only ever made visible here, never hidden, so disabling the flag does
        // not hide an item already made visible.
        boolean ret = super.onPrepareOptionsMenu(menu);
        // The debug item is always inflated, hidden. The flag shows it, and so may a subclass.
        if (mDebugMenuEnabled) menu.findItem(R.id.action_debug).setVisible(true);
        return ret;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Instrumentation.sendKeyDownUpSync cannot be called from the main thread, so the
                // back press is sent from a new thread; if it fails, the activity finishes
                // instead.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch(Exception e) {
                            e.printStackTrace();
                            try {
                                finish();
                            } catch(Exception exc) {
                            }
                        }
                    }
                }).start();
                break;

            default:
                // Library R ids are not compile-time constants, so the debug item is matched with
                // an if instead of a switch case.
                if (item.getItemId() == R.id.action_debug) {
                    launchActivity(DebugActivity.class);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }
        return handled;
    }
}
