/*
 * Robolectric test of MyPlansActivity's data and calls tabs and of DataBundleInfoActivity. The
 * stub server's account holds one active bundle, one used-up bundle and a call credit, and
 * requestStatusUpdate loads them into the app before the screens start. The data texts are matched
 * as a regular expression, and the same plan text must come back after switching tabs and in the
 * info screen.
 */
package com.evvetia.roamersim.activities.roamersim.myplans;

import android.view.View;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.DataBundleInfoActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;

import stubserver.Account;

import static org.junit.Assert.assertTrue;

public class MyPlansActivityTest extends RoamerTestCase {

    /** Active (until its date) and used-up plans on the data tab, the credit on the calls tab; plan info lists the same. */
    @Test
    public void myPlansSwitchesDataAndCalls() {
        Account account = signIn("447700900302", false);
        account.bundles.add(bundle("GB", 1909000000L));
        account.bundles.add(bundle("DE", 0));
        account.balance = 7.5;
        User.getInstance().requestStatusUpdate();
        waitForRequests();
        MyPlansActivity activity = start(MyPlansActivity.class);
        View root = activity.getWindow().getDecorView();
        // The expiry day and time depend on the time zone, so they are matched loosely. The
        // trailing (?s).* lets the rest of the window, across line breaks, follow.
        String plans = "Active plans\nUnited Kingdom\n500.00 MB / 1000.00 MB\nValid until\n6/\\d+/30 .*\n"
                + "Inactive plans\nGermany\n0 KB / 1000.00 MB\nValid for\n30 days\nBuy a data plan\n(?s).*";
        assertTrue(visibleTexts(root).matches("Data\nCalls\n" + plans));

        activity.findViewById(R.id.button_calls).performClick();
        // The balance of 7.5 is shown as €7.50 on the calls tab.
        assertTrue(visibleTexts(root).startsWith("Data\nCalls\n€7.50\nAdd call credit\n"));
        activity.findViewById(R.id.button_data).performClick();
        assertTrue(visibleTexts(root).matches("Data\nCalls\n" + plans));

        assertTrue(visibleTexts(start(DataBundleInfoActivity.class).getWindow().getDecorView()).matches(plans));
    }

    /** A plan as the server keeps it: an active one has its expiry, a used-up one none. */
    private static Account.Bundle bundle(String country, long expiresAt) {
        Account.Bundle bundle = new Account.Bundle();
        bundle.country = country;
        // An expiry of 0 marks a used-up plan: inactive with no data left. 1024000 shows as
        // 1000.00 MB and 512000 as 500.00 MB, that is, 1024 of these units per MB.
        bundle.active = expiresAt != 0;
        bundle.package_data = 1024000;
        bundle.data_left = bundle.active ? 512000 : 0;
        bundle.duration = 30;
        bundle.expires_at = expiresAt;
        return bundle;
    }
}
