/*
 * Menu layer over RoamerActionBarActivity that inflates the main options menu with an up button,
 * hides settings on the main screen, shows the debug item only for admin users, and launches the
 * debug or settings screen when chosen. Every activity update invalidates the menu, so the prepare
 * step reruns and the visibility rules pick up changed preferences.
 */
package com.evvetia.roamersim.framework.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evvetia.library.debug.DebugActivity;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.settings.SettingsActivity;

public class RoamerMenuActivity extends RoamerActionBarActivity {
    /**
     * Shadows the parent's mActivity field with the more specific type; both end up set to this.
     */
    protected RoamerMenuActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A missing menu item or a preference failure is swallowed so the parent prepare step
        // still runs.
        try {
            MenuItem item_settings = menu.findItem(R.id.action_settings);
            if(this instanceof MainActivity) {
                item_settings.setVisible(false);
            }

            MenuItem item_debug = menu.findItem(R.id.action_debug);
            item_debug.setVisible(mUser.Preferences.ADMIN.get());

        } catch(Exception ex) {}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.action_debug:
                launchActivity(DebugActivity.class);
                handled = true;
                break;
            case R.id.action_settings:
                launchActivity(SettingsActivity.class);
                handled = true;
                break;
            default:
                // Items not matched here go to the parent, whose result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        // Makes onPrepareOptionsMenu run again so the admin-only debug item follows the current
        // preference.
        supportInvalidateOptionsMenu();
    }



    @Override
    public void onResume() {
        super.onResume();
        mActivity = this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
