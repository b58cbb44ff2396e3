/*
 * Walks the welcome slides and their four page dots. Skip jumps to the last slide and hides
 * itself, Back moves one page, and the last slide's buttons lead to registration or open the store
 * in a browser. litDot finds which dot is drawn with the white circle, and also asserts that no
 * more than one is.
 */
package com.evvetia.roamersim.activities.welcome;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.registration.RegistrationActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends RoamerTestCase {

    /** Slides with dots, Skip to the last, Back one step, then Connect SIM and Order SIM. */
    @Test
    public void slidesSkipBackConnectAndOrder() {
        WelcomeActivity activity = start(WelcomeActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertTrue(visibleTexts(pager).contains(activity.getString(R.string.welcome_slide_1)));
        assertEquals(R.id.circle_1, litDot(activity));

        activity.findViewById(R.id.skip).performClick();
        // Index 3 is the fourth and last page.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(R.id.circle_4, litDot(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.skip).getVisibility());

        // True means the activity consumed Back to move the pager instead of closing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.circle_3, litDot(activity));
        // Leaving the last slide must hide its button row.
        assertEquals(View.GONE, activity.findViewById(R.id.slide_4_buttons).getVisibility());

        // Skip again returns to the last slide, where the connect and order buttons are.
        activity.findViewById(R.id.skip).performClick();
        activity.findViewById(R.id.connect_sim).performClick();
        assertEquals(RegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.order_sim).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://simstore.example/en/?app=1", browser.getDataString());
    }

    private static int litDot(WelcomeActivity activity) {
        // Stays 0 when no dot is lit, which fails any caller's comparison with a dot id.
        int lit = 0;
        for (int id : new int[]{R.id.circle_1, R.id.circle_2, R.id.circle_3, R.id.circle_4}) {
            if (shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.circle_bg_white) {
                // A second white dot finds lit already set and fails here, so only a single lit
                // dot can pass.
                assertEquals(0, lit);
                lit = id;
            }
        }
        return lit;
    }
}
