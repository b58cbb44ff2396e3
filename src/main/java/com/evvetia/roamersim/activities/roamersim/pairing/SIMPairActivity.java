/*
 * Onboarding screen that asks whether the user has received their SIM and routes them on from
 * there. Both onCreate and onResume redirect to the SIM status screen when an order ID is stored.
 * onResume also requests a status refresh and moves to the main screen once an ICCID is stored,
 * finishing this screen either way. Update broadcasts reach onActivityUpdate, which rechecks
 * authorization.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.evvetia.library.utils.ConnectionUtils;
import com.evvetia.library.utils.TextUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.simstatus.SIMStatusActivity;
import com.evvetia.roamersim.activities.simstatus.SIMStatusNumberActivity;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class SIMPairActivity extends RoamerMenuActivity {
    public ConnectionUtils mConnection;

    String mCCID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setAccessLevel(AccessLevel.NO_ICCID);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_roamersim_pair);

        mConnection = new ConnectionUtils(this);

        // Clears any pairing ICCID left from an earlier attempt each time this screen is created.
        mUser.Preferences.ROAMERSIM_PAIR_ICCID.set(null);

        checkForOrderID();

        findViewById(R.id.button_not_yet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Not Yet");
                launchActivity(SIMStatusNumberActivity.class);
                // Finished so that pressing back on the status number screen does not return here.
                finish();
            }
        });

        findViewById(R.id.button_dont_have).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("No Sim");
                // The stored locale is lowercased for the page path, falling back to "en" when it
                // is empty.
                String locale = mApplication.Preferences.LOCALE.get();
                if (!TextUtils.isStringEmpty(locale)) {
                    locale = locale.toLowerCase();
                } else {
                    locale = "en";
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://simvendor.example/" + locale + "/"));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.button_start_pairing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsHelper.track("Yes");
                // Starting pairing goes through a travel warning first, and this screen stays open
                // behind it.
                launchActivity(WhenTravellingWarningActivity.class);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);

        // Hides the up arrow every time the menu is prepared.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        return superResponse;
    }

    public void checkForOrderID() {
        if (!TextUtils.isStringEmpty(mUser.Preferences.SIM_ORDER_ID.get())) {
            launchActivity(SIMStatusActivity.class);
            finish();
        }
    }

    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);

        checkIfAuthorized();
    }

    @Override
    public void onResume() {
        super.onResume();

        checkForOrderID();

        // Requests fresh status on every resume, before the stored ICCID is checked.
        mUser.requestStatusUpdate();

        // Once an ICCID is stored, this screen hands over to the main screen and closes.
        if (!TextUtils.isStringEmpty(mUser.Preferences.ICCID.get())) {
            launchActivity(MainActivity.class);
            finish();
        }

        mAnalyticsHelper.setScreenName("Received Sim", "Onboarding");
    }
}
