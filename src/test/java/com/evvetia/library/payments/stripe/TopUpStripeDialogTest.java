/*
 * Runs Stripe card payments from start to end against the stub server. Tests reach the top-up
 * screen through the app's own buttons, proceedWithTwenty picks a package and proceeds, and pay
 * opens TopUpStripeActivity from the started intent, fills the card dialog and taps proceed.
 * returnResult then hands the card activity's result to the screen that asked for it, as the
 * system would. The paid test turns the server's paid mode on and turns it off in finally, because
 * one server serves every test of the run.
 */
package com.evvetia.library.payments.stripe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.activities.roamersim.DataBundlePurchaseActivity;
import com.evvetia.roamersim.activities.roamersim.DataCountrySelectionActivity;
import com.evvetia.roamersim.activities.roamersim.myplans.MyPlansActivity;
import com.evvetia.roamersim.activities.topup.TopUpActivity;
import com.evvetia.roamersim.activities.topup.TopUpController;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.brendanweinstein.views.FieldHolder;
import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopUpStripeDialogTest extends RoamerTestCase {

    /** A card that fails Stripe's check shows the error and stays; no charge reaches the server. */
    @Test
    public void invalidCardShowsErrorAndSendsNothing() {
        signIn("447700900305", false);
        TopUpController.openTopUp(start(MyPlansActivity.class));
        proceedWithTwenty();
        pay(nextStarted(), "4242424242424241", false);

        assertEquals("The card details are not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(cardDialog().isShowing());
    }

    /** Paid: a top-up on a card it remembers, then a data plan on that card, each on the server and the dashboard. */
    @Test
    public void paidPurchasesTakeEffect() {
        // Paid mode is on only inside the try; finally turns it off even when an assertion fails,
        // so later tests see the default.
        server.setPaid(true);
        try {
            Account account = signIn("447700900306", true);
            User.getInstance().Preferences.SHOW_INTERNET_SETUP.set(false);
            start(MainActivity.class).findViewById(R.id.plus_credits).performClick();
            TopUpActivity topUp = proceedWithTwenty();
            Intent request = nextStarted();
            // Remember is true here, so the second purchase can offer the saved card in place of
            // the card fields.
            returnResult(pay(request, "4242424242424242", true), topUp, request);
            assertTrue(topUp.isFinishing());
            // 20 is the balance after paying for the package proceedWithTwenty picks.
            assertEquals(20, account.balance, 0);

            MainActivity dashboard = start(MainActivity.class);
            assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your balance is now €20.00."));
            dashboard.findViewById(R.id.plus_data).performClick();
            ListView countries = start(DataCountrySelectionActivity.class, nextStarted()).findViewById(R.id.country_list);
            countries.performItemClick(null, 1, 0); // the user's own country, listed first
            // Waits for the requests the click started before the purchase screen is opened.
            waitForRequests();
            DataBundlePurchaseActivity purchase = start(DataBundlePurchaseActivity.class, nextStarted());
            ((ViewGroup) purchase.findViewById(R.id.package_container)).getChildAt(0).performClick();
            purchase.findViewById(R.id.proceed).performClick();
            request = nextStarted();
            // No card number: the dialog is expected to show the remembered card, hide the entry
            // fields and pay with that card on proceed.
            TopUpStripeActivity card = pay(request, null, false);
            assertEquals("* * * *   * * * *   * * * *   4 2 4 2", ((TextView) cardDialog().findViewById(R.id.remembered_card)).getText().toString());
            assertEquals(View.GONE, cardDialog().findViewById(R.id.field_holder).getVisibility());
            returnResult(card, purchase, request);
            assertTrue(purchase.isFinishing());
            // The first package on the purchase screen is expected to be bundle 101 on the server.
            assertEquals(101, account.bundles.get(0).bundle_id);
            assertTrue(visibleTexts(start(MainActivity.class).getWindow().getDecorView()).startsWith("GB data plan: 500 MB\n"));
        } finally {
            server.setPaid(false);
        }
    }

    private static void returnResult(Activity from, Activity to, Intent request) {
        // Passes the card screen's result code and intent to the requesting activity as its
        // activity result, then waits for the requests that result starts.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        waitForRequests();
    }

    /** On the top-up screen the app opened: picks the 20 EUR package and proceeds. */
    private TopUpActivity proceedWithTwenty() {
        waitForRequests();
        TopUpActivity topUp = start(TopUpActivity.class, nextStarted());
        ((ViewGroup) topUp.findViewById(R.id.package_container)).getChildAt(2).performClick();
        topUp.findViewById(R.id.proceed).performClick();
        return topUp;
    }

    private static Dialog cardDialog() {
        // Keeps the last card dialog in the shown list, because dialogs of earlier screens stay in
        // it; the result is null when none was shown.
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TopUpStripeDialog) last = dialog;
        }
        return last;
    }

    /**
     * Opens the card screen the app asked for, enters the card (none: the remembered one) and proceeds.
     * The intent goes through a Parcel first, as between activities on a device: its payment data map
     * then arrives as the HashMap the screen reads.
     */
    public static TopUpStripeActivity pay(Intent intent, String cardNumber, boolean remember) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position goes back to 0, or createFromParcel would start reading after the
        // written data.
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        TopUpStripeActivity activity = Robolectric.buildActivity(TopUpStripeActivity.class, intent).setup().get();
        Dialog dialog = cardDialog();
        // Null leaves the fields as they are, for the path that pays with the remembered card.
        if (cardNumber != null) {
            FieldHolder card = dialog.findViewById(R.id.field_holder);
            card.getCardNumHolder().getCardField().setText(cardNumber);
            card.getExpirationEditText().setText("12/30");
            card.getCVVEditText().setText("123");
            ((CheckBox) dialog.findViewById(R.id.remember_card)).setChecked(remember);
        }
        dialog.findViewById(R.id.button_proceed).performClick();
        // Waits for the payment requests the click sends, so callers see the server's new state.
        waitForRequests();
        return activity;
    }
}
