/*
 * Robolectric tests for the call settings screen. Each test signs in an account, shapes that
 * account's numbers, caller ids or kept-number record, and refreshes the user's status before
 * building the screen, so the screen reads fresh data. The test then drives the screen through its
 * rows and dialogs. Assertions check both the on-screen texts and the account record, so a change
 * made in the UI must also reach the server for a test to pass. The static helpers clickRow,
 * latestDialog and refreshStatus are also imported by other activity tests, so changing how they
 * behave affects those tests too.
 */
package com.evvetia.roamersim.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.dids.DidInfoActivity;
import com.evvetia.roamersim.activities.rates.RatesActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CallsActivityTest extends RoamerTestCase {

    /** "Receive calls on" counts and lists the SIM's number, the kept home number and each local number. */
    @Test
    public void receiveCallsOnListsNumbersAndRowsOpenScreens() {
        Account a = signIn("447700900401", false);
        a.iccid = "8944100000000900401"; // a SIM of its own, leaving the stand-in's known SIMs to pairing tests
        Account.Did did = new Account.Did();
        did.number = "442030900401";
        a.dids.add(did);
        // Status 2 is the value the parking tests reach once forwarding is confirmed. With it, the
        // signed-in home number is expected among the receiving numbers, while the proxy number
        // itself is not.
        a.park = new Account.Park();
        a.park.status = 2;
        a.park.country = "GB";
        a.park.proxy = "443000900401";
        // The refresh has to come after the account is edited so that the screen started next
        // reads the new numbers.
        refreshStatus();
        CallsActivity calls = start(CallsActivity.class);
        // The SIM's own number is read from preferences rather than fixed here, and a plus sign is
        // added to match the displayed form.
        String own = "+" + User.getInstance().Preferences.PHONE_NUMBER.get();

        // One SIM number, one kept home number and one local number give the count of 3.
        assertTrue(visibleTexts(calls.findViewById(R.id.settings_list)).contains("3 numbers"));
        clickRow(calls, calls.getString(R.string.numbers_incoming_cell_title));
        ListAdapter items = latestDialog().getListView().getAdapter();
        assertEquals(own + " +447700900401 +442030900401", items.getItem(0) + " " + items.getItem(1) + " " + items.getItem(2));

        clickRow(calls, calls.getString(R.string.calls_local_numbers));
        assertEquals(DidInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickRow(calls, calls.getString(R.string.calls_rates_cell_title));
        assertEquals(RatesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The picker makes a caller id the outgoing one and deletes another, on the server too. */
    @Test
    public void chooseAndDeleteCallerId() {
        Account a = signIn("447700900402", false);
        a.callerIds.add(callerId("c9402a", "447700900412"));
        a.callerIds.add(callerId("c9402b", "447700900422"));
        refreshStatus();
        CallsActivity calls = start(CallsActivity.class);

        clickRow(calls, calls.getString(R.string.numbers_outgoing_cell_title));
        ListView list = latestDialog().getListView();
        // Position 2 is the first added caller id, c9402a. The two entries before it are not
        // account caller ids, and the one at position 1 has its delete button hidden, as checked
        // below.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("+447700900412", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        // The click sends the choice to the server. Waiting lets that request finish before
        // activeCallerId and the row's new subtitle are checked.
        list.performItemClick(row, 2, 2);
        waitForRequests();
        assertEquals("c9402a", a.activeCallerId);
        assertTrue(visibleTexts(calls.findViewById(R.id.settings_list)).contains("+447700900412"));

        clickRow(calls, calls.getString(R.string.numbers_outgoing_cell_title));
        list = latestDialog().getListView();
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.delete).getVisibility());
        // Position 3 is the second caller id, c9402b. Its delete button asks for confirmation
        // before anything is sent.
        list.getAdapter().getView(3, null, list).findViewById(R.id.delete).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();
        assertEquals(1, a.callerIds.size());
        // The picker is rebuilt after the delete, so the latest dialog is fetched again. Its count
        // of 3 is the two fixed entries plus the one remaining id.
        list = latestDialog().getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("c9402a", a.callerIds.get(0).id);
    }

    public static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row (or button) that shows the text, as a user would. */
    public static void clickRow(Activity activity, String text) {
        // find returns null when no view shows the text, so a missing text fails here with a
        // NullPointerException rather than a clear assertion.
        View view = find(activity.getWindow().getDecorView(), text);
        // The walk goes up from the matched label to the nearest ancestor that has a click
        // listener, because rows usually carry the listener on the row and not on the label.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitForRequests();
    }

    /**
     * Depth-first search in child order. The first TextView whose whole text equals the given
     * string wins, so an earlier duplicate text shadows any later ones.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void refreshStatus() {
        // Asks the user singleton for a new status and waits for the request. Tests can then edit
        // the account and rebuild screens from the updated data.
        User.getInstance().requestStatusUpdate();
        waitForRequests();
    }

    private static Account.CallerId callerId(String id, String number) {
        Account.CallerId callerId = new Account.CallerId();
        callerId.id = id;
        callerId.number = number;
        // Marked deletable so the picker shows a delete button for this entry.
        callerId.is_deletable = true;
        return callerId;
    }
}
