/*
 * Action bar layer over RoamerActivity that holds the support action bar and mirrors every
 * setTitle call into a custom title TextView when one is assigned. onResume reapplies the current
 * title before the parent resume runs, so a custom title view shows it too.
 */
package com.evvetia.roamersim.framework.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.TextView;

public class RoamerActionBarActivity extends RoamerActivity {
    ActionBar mActionBar;
    TextView mActionBarTitle;
    View mActionBarTitleRoaming;
    View mActionBarTitleContainer;
    protected RoamerActionBarActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        mActionBar = getSupportActionBar();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
    }

    protected void showRoamingWarning(boolean showRoaming) {

    }

    public void checkForFlashMessage() {

    }

    @Override
    public void setTitle(CharSequence title) {
        // The custom title view is optional; without it only the platform title changes.
        if(mActionBarTitle != null) {
            mActionBarTitle.setText(title);
        }
        super.setTitle(title);
    }

    @Override
    public void onResume() {
        setTitle(getTitle());
        super.onResume();
        mActivity = this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
    }
}
