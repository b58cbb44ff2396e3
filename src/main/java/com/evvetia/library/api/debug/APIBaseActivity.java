/*
 * Base for the debug API screens: inflates the debug menu, turns on the up button, and makes the
 * clear-history item visible for every subclass.
 */
package com.evvetia.library.api.debug;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvetia.library.activities.BaseActivity;
import com.evvetia.library.api.R;

public class APIBaseActivity extends BaseActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.debug, menu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean displayMenu = super.onPrepareOptionsMenu(menu);

        // If the menu has no such item, the exception is swallowed and the menu still shows.
        try {
            MenuItem clearLogsMenuItem = menu.findItem(R.id.action_clear_history);
            clearLogsMenuItem.setVisible(true);
        } catch (Exception e) {
        }


        return displayMenu;
    }
}
