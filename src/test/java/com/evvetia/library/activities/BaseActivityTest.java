/*
 * Checks with Robolectric that a progress dialog opened by BaseActivity.showProgress does not
 * outlive its activity when the activity is recreated.
 */
package com.evvetia.library.activities;

import android.app.Dialog;

import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BaseActivityTest extends RoamerTestCase {

    /** A progress dialog that shows while the screen is recreated (e.g. rotated) is closed with the old screen. */
    @Test
    public void progressClosedWhenRecreated() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        controller.get().showProgress("Loading...");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // recreate destroys the shown activity and builds a new one, as a configuration change
        // does.
        controller.recreate();

        assertFalse(progress.isShowing());
    }
}
