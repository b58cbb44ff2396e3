/*
 * Walks from the plans screen to buying call credit. The calls tab and its purchase button start
 * the top-up screen, whose captured intent is then started directly. It checks the package order,
 * that Proceed without a choice only shows a toast and starts nothing, and that a failed card
 * payment leaves the server balance at zero.
 */
package com.evvetia.roamersim.activities.topup;

import android.view.ViewGroup;

import com.evvetia.library.payments.stripe.TopUpStripeDialogTest;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.myplans.MyPlansActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TopUpActivityTest extends RoamerTestCase {

    /** Add call credit lists the packages by descending price; one is paid by card, which is unpaid. */
    @Test
    public void topUpUnpaid() {
        signIn("447700900304", false);
        MyPlansActivity plans = start(MyPlansActivity.class);
        plans.findViewById(R.id.button_calls).performClick();
        plans.findViewById(R.id.purchase_bundle).performClick();
        waitForRequests();

        TopUpActivity topUp = start(TopUpActivity.class, nextStarted());
        // Prices must appear from highest to lowest, before the Proceed label.
        assertTrue(visibleTexts(topUp.getWindow().getDecorView()).startsWith("€50.00\n€20.00\n€10.00\nProceed\n"));
        topUp.findViewById(R.id.proceed).performClick();
        assertEquals("Choose a package.", ShadowToast.getTextOfLatestToast());
        // Null means Proceed started no screen while no package was chosen.
        assertNull(nextStarted());

        ((ViewGroup) topUp.findViewById(R.id.package_container)).getChildAt(2).performClick();
        topUp.findViewById(R.id.proceed).performClick();
        // Fills in a card payment on the started screen. This payment is expected to fail, as the
        // toast and balance checks below show.
        TopUpStripeDialogTest.pay(nextStarted(), "4242424242424242", false);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Total: €20.00"));
        assertEquals("The card was declined or not charged. Nothing was bought.", ShadowToast.getTextOfLatestToast());
        // A delta of 0 means the balance must be exactly zero.
        assertEquals(0, server.getAccount("447700900304").balance, 0);
    }
}
