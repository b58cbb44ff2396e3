/*
 * Drives the activation tutorial's pager through Skip, the back key and the Thank you button,
 * checking the page index and the visibility of those buttons at each step.
 */
package com.evvetia.roamersim.activities.activationtutorial;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TutorialActivityTest extends RoamerTestCase {

    /** Slides, Skip to the last (the mended slip), Back one step, Thank you closes. */
    @Test
    public void slidesSkipBackAndThankYou() {
        TutorialActivity activity = start(TutorialActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertTrue(visibleTexts(pager).contains(activity.getString(R.string.activation_slide_1)));

        activity.findViewById(R.id.skip).performClick();
        // Skip jumps to index 3, the last slide. There Skip is hidden and Thank you is shown.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.skip).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thank_you).getVisibility());

        // dispatchKeyEvent returns true because the back press is consumed to step the pager back
        // to index 2 rather than closing the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, pager.getCurrentItem());

        // Skip is pressed again to return to the last slide, since Thank you is only visible
        // there.
        activity.findViewById(R.id.skip).performClick();
        activity.findViewById(R.id.thank_you).performClick();
        assertTrue(activity.isFinishing());
    }
}
