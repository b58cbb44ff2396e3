/*
 * Robolectric tests of the SIM pairing flows. Pairing starts from a code typed on the scan screen,
 * automatically from the phone's SIM serial, from PairingDialogActivity, or from
 * RegistrationCountrySelectionActivity with a saved ICCID. Each test signs in an account on the
 * stub server and waits for requests. It then checks the server account's iccid or country, the
 * saved preference, toasts or the next started activity. typeCode opens SIMScanActivity on a given
 * intent and enters a code through its manual-entry dialog. In the first test the scan's result is
 * handed back to the warning screen by hand, and that delivery triggers the pairing.
 */
package com.evvetia.roamersim.activities.roamersim.pairing;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SIMPairActivityTest extends RoamerTestCase {
    private static final String SIM = "8949101000000000045";

    /** "Received your SIM?" → warning → typed code checked → paired on the server → dashboard. */
    @Test
    public void typedSimCodePairs() {
        Account account = signIn("447700900220", false);
        start(SIMPairActivity.class).findViewById(R.id.button_start_pairing).performClick();
        // The first button only leads to the warning screen; pairing starts from that screen's own
        // button.
        assertEquals(WhenTravellingWarningActivity.class.getName(), nextStarted().getComponent().getClassName());

        WhenTravellingWarningActivity warning = start(WhenTravellingWarningActivity.class);
        warning.findViewById(R.id.button_start_pairing).performClick();
        // The scan screen is started for result; its result code and intent, passed back below,
        // carry the typed code to the warning screen.
        Intent scanIntent = shadowOf(warning).getNextStartedActivityForResult().intent;
        SIMScanActivity scan = typeCode(scanIntent, SIM);
        assertTrue(scan.isFinishing());
        shadowOf(warning).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        waitForRequests();

        // The server account and the local ICCID preference must both hold the typed code.
        assertEquals(SIM, account.iccid);
        assertEquals(SIM, User.getInstance().Preferences.ICCID.get());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** With the app's SIM in the phone, "Automatic" pairs it from the SIM's serial. */
    @Test
    public void simInPhonePairsFromSerial() {
        Account account = signIn("447700900221", false);
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // The SIM is set as ready, with an operator name and the paired serial, so the phone
        // reports the app's SIM.
        phone.setSimOperatorName("Roamer");
        phone.setSimSerialNumber(SIM);

        start(WhenTravellingWarningActivity.class).findViewById(R.id.button_start_pairing).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        assertEquals(SIM, account.iccid);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A typed code the server doesn't know shows its error once and stays on the scan screen. */
    @Test
    public void unknownTypedCodeShowsErrorOnce() {
        signIn("447700900222", false);
        // The scan screen is started directly with a code the stub server does not know.
        SIMScanActivity scan = typeCode(new Intent(RuntimeEnvironment.getApplication(), SIMScanActivity.class), "8949101000000009999");

        assertFalse(scan.isFinishing());
        assertEquals(scan.getString(R.string.error_4), ShadowToast.getTextOfLatestToast());
        // Exactly one toast must appear, so an error shown twice fails the test.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** PairingDialogActivity: "SIM detected, pair?" Yes opens pairing with auto_pair. */
    @Test
    public void pairingDialogOpensPairing() {
        PairingDialogActivity activity = start(PairingDialogActivity.class);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_rsim_detected_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        Intent pair = nextStarted();
        assertEquals(SIMPairActivity.class.getName(), pair.getComponent().getClassName());
        assertTrue(pair.getBooleanExtra("auto_pair", false));
        assertTrue(activity.isFinishing());
    }

    /** RegistrationCountrySelectionActivity: the picked country and the SIM being paired log in. */
    @Test
    public void countrySelectionPairs() {
        Account account = signIn("447700900223", false);
        // With no saved country and a saved ICCID to pair, the choice in the list decides the
        // account's country.
        User.getInstance().Preferences.COUNTRY.set(null);
        User.getInstance().Preferences.ROAMERSIM_PAIR_ICCID.set(SIM);
        RegistrationCountrySelectionActivity activity = start(RegistrationCountrySelectionActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.country_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are SelectionActivityAdapter.Item entries whose value is the ISO code; other
            // rows are skipped.
            if (item instanceof SelectionActivityAdapter.Item && "DE".equals(((SelectionActivityAdapter.Item) item).value)) {
                list.performItemClick(null, i, 0);
            }
        }
        waitForRequests();

        assertEquals(SIM, account.iccid);
        assertEquals("DE", account.country);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The scan screen's "enter manually" dialog with the code typed and Proceed pressed. */
    private SIMScanActivity typeCode(Intent intent, String code) {
        SIMScanActivity scan = start(SIMScanActivity.class, intent);
        // Entering the code by hand opens a MaterialDialog with an input field; Proceed is its
        // positive button.
        scan.findViewById(R.id.button_enter_manually).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();
        return scan;
    }
}
