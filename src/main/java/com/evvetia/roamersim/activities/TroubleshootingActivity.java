/*
 * Shows a two-row help screen. One row opens the internet setup activity. The other opens a
 * locale-specific help page in the browser, but only when a connection is reported. The list is
 * redrawn whenever an update broadcast reaches the activity.
 */
package com.evvetia.roamersim.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evvetia.library.utils.TextUtils;
import com.evvetia.library.views.settings.SettingsItemWithIcon;
import com.evvetia.library.views.settings.SettingsList;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.roamersim.internetsetup.InternetSetupActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;

public class TroubleshootingActivity extends RoamerMenuActivity {

    SettingsList mSettingsList;
    SettingsItemWithIcon mSettingInternetSetup;
    SettingsItemWithIcon mSettingKnowledgeCenter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_fragment_main);

        mSettingInternetSetup = new SettingsItemWithIcon(
                R.drawable.ic_sl_internet,
                getString(R.string.internet_setup_title),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchActivity(InternetSetupActivity.class);
                    }
                });

        mSettingKnowledgeCenter = new SettingsItemWithIcon(
                R.drawable.ic_sl_book,
                getString(R.string.knowledge_center_title),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When no connection is reported, the tap does nothing.
                        if(mConnectionUtils.hasConnection(true)) {
                            // The stored locale is lowercased for the page path; an empty or null
                            // locale falls back to "en". Example: "RU" becomes "ru".
                            String locale = mApplication.Preferences.LOCALE.get();
                            if(!TextUtils.isStringEmpty(locale))
                                locale = locale.toLowerCase();
                            else
                                locale = "en";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.travelsim.example/" + locale));
                            startActivity(browserIntent);
                        }
                    }
                });

        mSettingsList = (SettingsList) findViewById(R.id.settings_list);
        // Section shadows are turned off for this two-row list.
        mSettingsList.setShadowsBetweenSections(false);
        mSettingsList.addItem(mSettingInternetSetup);
        mSettingsList.addItem(mSettingKnowledgeCenter);
        mSettingsList.drawItems();
    }

    public void updateSettingsList() {
        mSettingsList.drawItems();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any update reason triggers a full redraw; the rows themselves hold no changing values.
     */
    @Override
    protected void onActivityUpdate(Context context, Intent intent) {
        super.onActivityUpdate(context, intent);
        updateSettingsList();
    }
}
