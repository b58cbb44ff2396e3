/*
 * Tests adding a caller id through the validation screen. A number step sends a PIN by SMS, and a
 * PIN step is then fed either by typing or by a simulated incoming SMS broadcast. The server
 * records each SMS it sends, so lastSms supplies the PIN to type or to wrap into a PDU. The third
 * test checks that a saved country sharing its dialling code with another stays chosen, and that
 * the number step removes one global layout listener.
 */
package com.evvetia.roamersim.activities.dids;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.evvetia.library.utils.ErrorUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.CallsActivity;
import com.evvetia.roamersim.activities.registration.RegistrationNumberFragmentTest;
import com.evvetia.roamersim.activities.registration.RegistrationPinFragmentTest;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubserver.Account;

import static com.evvetia.roamersim.activities.CallsActivityTest.clickRow;
import static com.evvetia.roamersim.activities.CallsActivityTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DidValidationActivityTest extends RoamerTestCase {

    /** "Add number" in the picker: number (an unknown code blocks Next), PIN (a wrong one shows its error), new id listed. */
    @Test
    public void addCallerIdByTypedPin() {
        Account a = signIn("447700900403", false);
        CallsActivity calls = start(CallsActivity.class);
        clickRow(calls, calls.getString(R.string.numbers_outgoing_cell_title));
        latestDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        ShadowActivity.IntentForResult started = shadowOf(calls).getNextStartedActivityForResult();
        // The neutral button launches validation for a result under CALLER_ID_VALIDATION. That
        // result is how the picker learns of the new id.
        assertEquals(CallsActivity.CALLER_ID_VALIDATION, started.requestCode);

        DidValidationActivity validation = start(DidValidationActivity.class, started.intent);
        ((TextView) validation.findViewById(R.id.phone_number)).setText("7700900413");
        ((TextView) validation.findViewById(R.id.phone_code)).setText("999");
        assertEquals(validation.getString(R.string.validation_number_wrong_code), ((TextView) validation.findViewById(R.id.country_select)).getText().toString());
        assertFalse(validation.findViewById(R.id.button_next).isEnabled());
        registerNumber(validation, "7700900413");
        // The SMS body is "Roamer code: " followed by the PIN, so cutting that prefix leaves the
        // PIN.
        String pin = server.lastSms("447700900413").substring("Roamer code: ".length());
        EditText pinField = (EditText) validation.findViewById(R.id.pin_code);
        // Picking 1111 when the real PIN is 0000, and 0000 otherwise, guarantees a wrong PIN in
        // every case.
        pinField.setText(pin.equals("0000") ? "1111" : "0000");
        waitForRequests();
        // Typing alone triggers the check, with no button pressed. Error code 3 appears as a toast
        // and the screen stays open.
        assertEquals(ErrorUtils.getErrorString(validation, 3), ShadowToast.getTextOfLatestToast());
        assertFalse(validation.isFinishing());
        pinField.setText("");
        pinField.setText(pin);
        waitForRequests();

        assertTrue(validation.isFinishing());
        assertEquals("447700900413", a.callerIds.get(0).number);
        // The validation result is passed back by hand. After that, the open picker lists the new
        // id at position 2.
        shadowOf(calls).receiveResult(started.intent, shadowOf(validation).getResultCode(), shadowOf(validation).getResultIntent());
        ListView list = latestDialog().getListView();
        TextView last = (TextView) list.getAdapter().getView(2, null, list).findViewById(android.R.id.title);
        assertEquals("+447700900413", last.getText().toString());
    }

    /** Only an SMS with "Roamer code:" fills the PIN, through SMSReceiver, and validates it. */
    @Test
    public void smsCodeValidatesCallerId() {
        Account a = signIn("447700900404", false);
        DidValidationActivity validation = start(DidValidationActivity.class);
        registerNumber(validation, "7700900414");

        // "Roamer SIM code:" does not contain "Roamer code:", so this message must leave the PIN
        // field empty.
        receiveSms("Roamer SIM code: 1234");
        assertEquals("", ((TextView) validation.findViewById(R.id.pin_code)).getText().toString());
        receiveSms(server.lastSms("447700900414"));

        assertTrue(validation.isFinishing());
        assertEquals("447700900414", a.callerIds.get(0).number);
    }

    /** A saved country whose dialling code another country shares stays chosen; the number step leaves no layout listener. */
    @Test
    public void savedCountryWithSharedCodeStaysChosen() throws Exception {
        signIn("447700900405", false);
        // Canada is added to the country table. Its dialling code 1 is shared, so picking a
        // country by code alone could land on another one, and the saved CA must win.
        RegistrationNumberFragmentTest.addCanada();
        User.getInstance().Preferences.CALLER_ID_VALIDATION_COUNTRY.set("CA");
        DidValidationActivity validation = start(DidValidationActivity.class);
        assertEquals(CountriesDatabaseModule.getLocalizedCountryName(validation, "CA"),
                ((TextView) validation.findViewById(R.id.country_select)).getText().toString());
        // The listener count is taken before Next so the test can require exactly one fewer
        // afterwards.
        int listeners = RegistrationPinFragmentTest.globalLayoutListeners(validation);

        ((TextView) validation.findViewById(R.id.phone_number)).setText("6135550405");
        validation.findViewById(R.id.button_next).performClick();
        waitForRequests();

        assertEquals("CA", User.getInstance().Preferences.CALLER_ID_VALIDATION_COUNTRY.get());
        assertEquals(listeners - 1, RegistrationPinFragmentTest.globalLayoutListeners(validation));
    }

    private static void receiveSms(String text) {
        // Sends the action and extras used for incoming SMS, with one 3GPP PDU under "pdus", so
        // the app's registered receiver parses it as a real message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu(text)}).putExtra("format", "3gpp"));
        waitForRequests();
    }

    private static void registerNumber(DidValidationActivity validation, String number) {
        ((TextView) validation.findViewById(R.id.phone_code)).setText("44");
        ((TextView) validation.findViewById(R.id.phone_number)).setText(number);
        assertTrue(validation.findViewById(R.id.button_next).isEnabled());
        validation.findViewById(R.id.button_next).performClick();
        waitForRequests();
    }

    /** A GSM SMS-DELIVER PDU from "1234" with the text in UCS-2. */
    private static byte[] smsPdu(String text) {
        // UTF-16BE gives two bytes per character, matching the UCS-2 encoding.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00}, 0, 15);
        // The body length goes in one byte after the fixed header. write(int) keeps only the low 8
        // bits, so bodies must stay within 255 bytes, about 127 characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
