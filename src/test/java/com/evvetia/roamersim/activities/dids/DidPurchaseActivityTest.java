/*
 * Tests buying a local number and toggling its auto-renew. The purchase path runs from the call
 * settings screen through country choice, package choice and card payment. Each activity is
 * started from the intent the previous one launched. Activity results are passed back by hand with
 * receiveResult, because nothing else carries them between activities here. tapCountry and
 * payByCard are public so the parking tests can reuse them.
 */
package com.evvetia.roamersim.activities.dids;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.library.payments.stripe.TopUpStripeActivity;
import com.evvetia.library.payments.stripe.TopUpStripeDialogTest;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.CallsActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;

import static com.evvetia.roamersim.activities.CallsActivityTest.clickRow;
import static com.evvetia.roamersim.activities.CallsActivityTest.refreshStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DidPurchaseActivityTest extends RoamerTestCase {

    /** Local numbers: country, package, card; declined buys nothing, a paid charge adds the number. */
    @Test
    public void buyLocalNumberByCard() {
        Account a = signIn("447700900406", false);
        CallsActivity calls = start(CallsActivity.class);
        clickRow(calls, calls.getString(R.string.calls_local_numbers));
        // The country screen is started with the intent the calls screen launched, so it gets
        // whatever extras that screen set.
        DidCountrySelectionActivity countries = start(DidCountrySelectionActivity.class, nextStarted());
        tapCountry((ListView) countries.findViewById(R.id.country_list), "DE");

        DidPurchaseActivity purchase = start(DidPurchaseActivity.class, nextStarted());
        ViewGroup packages = (ViewGroup) purchase.findViewById(R.id.package_container);
        // Germany is expected to offer exactly one package.
        assertEquals(1, packages.getChildCount());
        packages.getChildAt(0).performClick();
        purchase.findViewById(R.id.proceed).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(purchase).getNextStartedActivityForResult();
        // The first charge is declined because the server is not yet set to paid. The toast shows
        // the text for error code 23, and no number is added.
        TopUpStripeActivity stripe = payByCard(payment);
        assertEquals(ErrorUtils.getErrorString(stripe, 23), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.dids.size());

        // setPaid is reset in finally so a failing click cannot leave later tests with every
        // charge accepted.
        server.setPaid(true);
        try {
            // The retry uses the proceed button of the payment dialog that stays open after the
            // decline.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_proceed).performClick();
            waitForRequests();
        } finally {
            server.setPaid(false);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(stripe).getResultCode());
        // The card screen's result is handed to the purchase screen by hand. After that, the
        // purchase screen finishes and the account holds the new DE number.
        shadowOf(purchase).receiveResult(payment.intent, Activity.RESULT_OK, shadowOf(stripe).getResultIntent());
        waitForRequests();
        assertTrue(purchase.isFinishing());
        assertEquals("DE", a.dids.get(0).country);
        assertEquals(1, User.getInstance().getDids().size());
    }

    /** The numbers screen lists each number; its switch sets auto-renew on the server. */
    @Test
    public void autoRenewSwitchChangesServer() {
        Account a = signIn("447700900407", false);
        Account.Did did = new Account.Did();
        did.id = 9407;
        did.number = "4930900407";
        did.country = "DE";
        a.dids.add(did);
        refreshStatus();
        DidInfoActivity info = start(DidInfoActivity.class);

        ViewGroup row = (ViewGroup) ((ViewGroup) info.findViewById(R.id.did_list)).getChildAt(0);
        assertEquals("+4930900407", ((TextView) row.findViewById(R.id.did_number)).getText().toString());
        row.findViewById(R.id.auto_recharge).performClick();
        waitForRequests();
        // After the switch, both the server's record and the user's local list hold auto_renew 1.
        assertEquals(1, did.auto_renew);
        assertEquals(1, User.getInstance().getDids().get(0).auto_renew);
    }

    /** Taps a country's row in a country list of SelectionActivityAdapter items. */
    public static void tapCountry(ListView list, String iso) {
        // The search starts after the header rows because getItemAtPosition counts headers. The
        // cast assumes each later item is a SelectionActivityAdapter.Item.
        int position = list.getHeaderViewsCount();
        while (!((SelectionActivityAdapter.Item) list.getItemAtPosition(position)).value.equals(iso)) {
            position++;
        }
        // performItemClick with a null view still calls the list's item listener with the found
        // position.
        list.performItemClick(null, position, 0);
        waitForRequests();
    }

    /** Opens the card payment that was started for a result, types a valid card and pays. */
    public static TopUpStripeActivity payByCard(ShadowActivity.IntentForResult payment) {
        // Delegates to the card payment test's helper and returns the payment activity, so callers
        // can read its result code and result intent.
        return TopUpStripeDialogTest.pay(payment.intent, "4242424242424242", false);
    }
}
