/*
 * Checks that the troubleshooting screen is reached from the dashboard and that its rows start the
 * right intents. Rows are found by their shown text through a recursive helper. Started activities
 * are read back one at a time with nextStarted, so each click is followed directly by its check.
 */
package com.evvetia.roamersim.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.internetsetup.InternetSetupActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TroubleshootingActivityTest extends RoamerTestCase {

    /** The dashboard's Troubleshooting row opens it; its rows open internet setup and the help pages. */
    @Test
    public void dashboardRowOpensTroubleshooting() {
        // The ICCID is set on the signed-in account before the status refresh, so the dashboard is
        // built from an account that has a SIM.
        signIn("447700900240", false).iccid = "8949101000000000045";
        User.getInstance().requestStatusUpdate();
        waitForRequests();
        MainActivity main = start(MainActivity.class);
        click(main.getWindow().getDecorView(), main.getString(R.string.troubleshooting_title));
        assertEquals(TroubleshootingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The screen is started directly instead of from the captured intent, since the first part
        // only checks which class was requested.
        TroubleshootingActivity activity = start(TroubleshootingActivity.class);
        View root = activity.getWindow().getDecorView();
        click(root, activity.getString(R.string.internet_setup_title));
        assertEquals(InternetSetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(root, activity.getString(R.string.knowledge_center_title));
        Intent help = nextStarted();
        // The help row hands a web address to an outside viewer through ACTION_VIEW instead of
        // opening an in-app screen.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.travelsim.example/en", help.getDataString());
    }

    /** Clicks the row that shows the text. */
    private static boolean click(View view, String text) {
        // On a match, the helper climbs to the nearest ancestor with a click listener and returns
        // what performClick returns. A miss anywhere in the tree returns false instead of
        // throwing.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
