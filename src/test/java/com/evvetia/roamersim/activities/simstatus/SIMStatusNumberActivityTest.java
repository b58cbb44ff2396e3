/*
 * Covers tracking a SIM order by id. On the number screen, the typed id is checked when verify is
 * clicked; on success the status screen is started and the number screen finishes. The status
 * screen works from the stored SIM_ORDER_ID and asks the server again when it starts, so a stored
 * id is tracked without the number screen. An unknown id must leave the number screen open with an
 * error toast and nothing stored. The title helper reads the status heading, which names the
 * order's stage.
 */
package com.evvetia.roamersim.activities.simstatus;

import android.widget.TextView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.activationtutorial.TutorialActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SIMStatusNumberActivityTest extends RoamerTestCase {

    /** An order being prepared: checked, its status shown, Info opens the activation tutorial. */
    @Test
    public void orderIsCheckedAndShown() {
        signIn("447700900210", false);
        SIMStatusNumberActivity activity = start(SIMStatusNumberActivity.class);
        ((TextView) activity.findViewById(R.id.order_id)).setText("100002");
        activity.findViewById(R.id.button_verify).performClick();
        waitForRequests();
        assertEquals(SIMStatusActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Started with no intent, so what it shows rests on the order the verify step stored.
        SIMStatusActivity status = start(SIMStatusActivity.class);
        assertEquals(status.getString(R.string.sim_order_tracker_preparing_title), title(status));
        status.findViewById(R.id.info_button).performClick();
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The status screen asks the server again: a stored order that has since shipped shows shipped. */
    @Test
    public void storedOrderIsTrackedAgain() {
        signIn("447700900211", false);
        // The id is set before the status screen starts, as if a past check had stored it. The
        // shipped title can then only come from a new request on start.
        User.getInstance().Preferences.SIM_ORDER_ID.set("100001");
        SIMStatusActivity status = start(SIMStatusActivity.class);
        assertEquals(status.getString(R.string.sim_order_tracker_shipped_title), title(status));
    }

    /** An unknown order id shows its error and stays, with nothing stored. */
    @Test
    public void unknownOrderShowsError() {
        signIn("447700900212", false);
        SIMStatusNumberActivity activity = start(SIMStatusNumberActivity.class);
        ((TextView) activity.findViewById(R.id.order_id)).setText("999999");
        activity.findViewById(R.id.button_verify).performClick();
        waitForRequests();

        assertEquals(activity.getString(R.string.error_5), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Null here shows that a failed check stores nothing, so a later status screen has no
        // order to track.
        assertNull(User.getInstance().Preferences.SIM_ORDER_ID.get());
    }

    private static String title(SIMStatusActivity status) {
        return ((TextView) status.findViewById(R.id.status_title)).getText().toString();
    }
}
