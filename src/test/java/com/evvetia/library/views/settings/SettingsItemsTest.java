/*
 * Checks that switch and checkbox items report the checked value they were made with before any
 * view exists. After SettingsList draws them, taps on the drawn views followed by update() must
 * leave both items unchecked. The started activity only supplies the list's context.
 */
package com.evvetia.library.views.settings;

import android.app.Activity;

import com.evvetia.library.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsItemsTest extends RoamerTestCase {

    /** Switch and checkbox items are checked as made before they are drawn, and keep a user's tap through update(). */
    @Test
    public void switchAndCheckboxKeepTheirState() {
        SettingsItemWithSwitch roaming = new SettingsItemWithSwitch(0, "Data roaming", "Use data abroad", true);
        SettingsItemWithCheckbox remember = new SettingsItemWithCheckbox(0, "Remember card", "For the next top-up", true);
        assertTrue(roaming.isChecked());
        assertTrue(remember.isChecked());

        Activity activity = start(WelcomeActivity.class);
        SettingsList list = new SettingsList(activity, null);
        list.addItem(roaming);
        list.addItem(remember);
        list.drawItems();
        // findViewById returns the first view with the id; with one switch item and one checkbox
        // item, each id matches exactly one view.
        list.findViewById(R.id.switch_compat).performClick();
        list.findViewById(R.id.checkbox).performClick();
        list.update();

        assertFalse(roaming.isChecked());
        assertFalse(remember.isChecked());
    }
}
