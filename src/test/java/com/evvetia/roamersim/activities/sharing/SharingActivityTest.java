/*
 * Checks the sharing screen in two states. With no promo code it shows and shares the default
 * text. Once the server's account holds a promo code and a status update has run, a newly started
 * screen shows and shares that code. The shared helper clicks a button and reads the text out of
 * the chooser intent the click starts.
 */
package com.evvetia.roamersim.activities.sharing;

import android.content.Intent;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.user.User;

import org.junit.Test;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SharingActivityTest extends RoamerTestCase {

    /** Without a promo code the default text is shared; once the server gives one, its code is shown and shared. */
    @Test
    public void shareWithoutAndWithPromoCode() {
        Account account = signIn("447700900307", false);
        SharingActivity sharing = start(SharingActivity.class);
        assertTrue(visibleTexts(sharing.getWindow().getDecorView()).startsWith("Tell your friends about Roamer SIM.\nShare\n"));
        assertEquals("I travel with Roamer SIM: cheap data and calls abroad.", shared(sharing, R.id.share_button));

        // The code is added on the server's account, so it only appears after requestStatusUpdate
        // has run and a new screen is started.
        Account.PromoCode promo = new Account.PromoCode();
        promo.code = "FREE307";
        promo.type = PromoCodeType.FREE_SIM;
        account.promoCodes.add(promo);
        User.getInstance().requestStatusUpdate();
        waitForRequests();
        sharing = start(SharingActivity.class);
        assertTrue(visibleTexts(sharing.getWindow().getDecorView()).contains("\nFREE307\nShare code\n"));
        assertEquals("Get a free Roamer SIM with my code FREE307.", shared(sharing, R.id.share_code_button));
    }

    /** Taps the button and returns the text of the share the chooser offers. */
    private String shared(SharingActivity sharing, int button) {
        sharing.findViewById(button).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT, and the text is read from
        // that inner intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }
}
