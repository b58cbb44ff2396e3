/*
 * Tests keeping a home number by forwarding calls to a proxy number. The four tests cover the free
 * test flow, the paid flow through country, package and card payment, the info screen's auto-renew
 * and forwarding setup, and the analytics events for a country with paid packages. Progress is
 * read from the account's park record. Its status is 1 after the request and 2 once forwarding is
 * confirmed, and the record is removed entirely when forwarding is cancelled. Screens are started
 * from the intent each step launched, reusing helpers from the call settings and local number
 * tests.
 */
package com.evvetia.roamersim.activities.parking;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.CallsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;

import stubserver.Account;

import static com.evvetia.roamersim.activities.CallsActivityTest.clickRow;
import static com.evvetia.roamersim.activities.CallsActivityTest.latestDialog;
import static com.evvetia.roamersim.activities.CallsActivityTest.refreshStatus;
import static com.evvetia.roamersim.activities.dids.DidPurchaseActivityTest.payByCard;
import static com.evvetia.roamersim.activities.dids.DidPurchaseActivityTest.tapCountry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParkingTest extends RoamerTestCase {

    /** Free test: request, forwarding confirmed by /rsim/park/check, then removed from the info screen. */
    @Test
    public void freeTestParkingFromCallSettings() {
        Account a = signIn("447700900408", false);
        CallsActivity calls = start(CallsActivity.class);
        clickRow(calls, calls.getString(R.string.calls_keep_number));
        // The keep-number row reaches the server at once, so the park record already exists with
        // status 1 before the test screen opens.
        assertEquals(1, a.park.status);

        ParkTestActivity test = start(ParkTestActivity.class, nextStarted());
        assertTrue(visibleTexts(test.getWindow().getDecorView()).contains("+" + a.park.proxy));
        // The row's text is numbered, so "2. " is prefixed to the resource string to match it
        // exactly.
        clickRow(test, "2. " + test.getString(R.string.button_confirm_forwarding));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();
        assertEquals(2, a.park.status);

        ParkInfoActivity info = start(ParkInfoActivity.class, nextStarted());
        String[] texts = visibleTexts(info.getWindow().getDecorView()).split("\n");
        // The proxy number must appear exactly once among the info screen's texts.
        assertEquals(1, Arrays.stream(texts).filter(("+" + a.park.proxy)::equals).count());
        clickRow(info, info.getString(R.string.remove_forwarding_action));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();
        // Confirming removal deletes the server's park record and closes the info screen.
        assertNull(a.park);
        assertTrue(info.isFinishing());
    }

    /** A country's paid packages open the purchase screen (it used to fail on their type), then forwarding check and card. */
    @Test
    public void paidParkingFromCountrySelection() {
        Account a = signIn("447700900409", false);
        ParkCountrySelectionActivity countries = start(ParkCountrySelectionActivity.class);
        tapCountry((ListView) countries.findViewById(R.id.country_list), "DE");

        ParkPurchaseActivity purchase = start(ParkPurchaseActivity.class, nextStarted());
        ViewGroup packages = (ViewGroup) purchase.findViewById(R.id.package_container);
        packages.getChildAt(0).performClick();
        purchase.findViewById(R.id.proceed).performClick();
        waitForRequests();
        // The purchase records the chosen package id on the park record before any payment is
        // made.
        assertEquals(311, a.park.package_id);

        ParkTestActivity test = start(ParkTestActivity.class, nextStarted());
        clickRow(test, "2. " + test.getString(R.string.button_check_forwarding));
        // Two confirmations follow in a row. The first answers the forwarding check, and the
        // second starts the card payment read below.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(test).getNextStartedActivityForResult();
        server.setPaid(true);
        try {
            payByCard(payment);
        } finally {
            server.setPaid(false);
        }
        // A null result intent with RESULT_OK is enough for the test screen to set status 2 and
        // open the info screen.
        shadowOf(test).receiveResult(payment.intent, Activity.RESULT_OK, null);
        waitForRequests();
        assertEquals(2, a.park.status);
        assertEquals(ParkInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A paid parking's auto-renew switch reaches the server; automatic forwarding with the SIM inserted names the home number. */
    @Test
    public void paidParkingInfo() {
        Account a = signIn("447700900410", false);
        a.iccid = "8944100000000900410";
        a.park = new Account.Park();
        a.park.status = 2;
        a.park.country = "DE";
        a.park.proxy = "49300900410";
        a.park.package_id = 311;
        a.park.duration = 30;
        refreshStatus();
        Context app = RuntimeEnvironment.getApplication();
        // The phone reports the account's SIM serial. This makes the forwarding setup refuse with
        // a toast naming the home number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(a.iccid);
        ParkInfoActivity info = start(ParkInfoActivity.class);

        clickRow(info, info.getString(R.string.did_info_auto_recharge));
        assertEquals(1, a.park.auto_renew);
        clickRow(info, info.getString(R.string.setup_forwarding_action));
        // The neutral action is the automatic forwarding choice.
        latestDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        waitForRequests();
        assertEquals(info.getString(R.string.error_forwarding_rsim_inserted, "+447700900410"), ShadowToast.getTextOfLatestToast());
    }

    /** Keeping the number in a country of paid packages opens their purchase and records no free-parking event. */
    @Test
    public void paidParkingRecordsNoFreeEvent() {
        Account a = signIn("447700900702", false);
        // With DE as the account's country, a country with paid packages, keep-number leads to the
        // purchase screen instead of the free test.
        a.country = "DE";
        refreshStatus();
        CallsActivity calls = start(CallsActivity.class);
        clickRow(calls, calls.getString(R.string.calls_keep_number));

        assertEquals(ParkPurchaseActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Analytics events are read back from the log under the tag the analytics wrapper uses.
        // The paid path must log the purchase intention without its "(Free)" variant.
        String events = ShadowLog.getLogsForTag("Localytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
        assertTrue(events, events.contains("tagEvent Number Purchase Intention {"));
        assertFalse(events, events.contains("Number Purchase Intention (Free)"));
    }
}
