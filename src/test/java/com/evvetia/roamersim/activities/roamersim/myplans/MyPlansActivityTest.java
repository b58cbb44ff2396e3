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

    /** The data tab lists active and inactive plans, the calls tab the credit; plan info lists the same. */
    @Test
    public void myPlansSwitchesDataAndCalls() {
        Account account = signIn("447700900302", false);
        account.bundles.add(bundle("GB", true));
        account.bundles.add(bundle("DE", false));
        account.balance = 7.5;
        User.getInstance().requestStatusUpdate();
        waitForRequests();
        MyPlansActivity activity = start(MyPlansActivity.class);
        View root = activity.getWindow().getDecorView();
        String plans = "Active plans\nUnited Kingdom\n500.00 MB / 1000.00 MB\nValid for\n30 days\nInactive plans\nGermany\n";
        assertTrue(visibleTexts(root).startsWith("Data\nCalls\n" + plans));

        activity.findViewById(R.id.button_calls).performClick();
        assertTrue(visibleTexts(root).startsWith("Data\nCalls\n€7.50\nAdd call credit\n"));
        activity.findViewById(R.id.button_data).performClick();
        assertTrue(visibleTexts(root).startsWith("Data\nCalls\n" + plans));

        assertTrue(visibleTexts(start(DataBundleInfoActivity.class).getWindow().getDecorView()).startsWith(plans));
    }

    private static Account.Bundle bundle(String country, boolean active) {
        Account.Bundle bundle = new Account.Bundle();
        bundle.country = country;
        bundle.active = active;
        bundle.package_data = 1024000;
        bundle.data_left = active ? 512000 : 0;
        bundle.duration = 30;
        return bundle;
    }
}
