/*
 * Robolectric tests of the phone-number step of RegistrationActivity. They choose a country in the
 * picker or by typing a dialling code, type a number and confirm it. They then check the stub
 * server's account and SMS, the country text, the Next button, the saved registration country and
 * the window's layout listeners. Every registration flow presses Next, then the positive button of
 * the latest MaterialDialog, then waits for requests so the registration call has finished before
 * the asserts. addCanada is public and static so that tests can seed the local country table with
 * a second country on dialling code 1. pinStepReleasesNumberView reuses the listener counter from
 * RegistrationPinFragmentTest.
 */
package com.evvetia.roamersim.activities.registration;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.api.Countries;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationNumberFragmentTest extends RoamerTestCase {

    /** Country picked in CountrySelectionActivity, number typed and confirmed: registered, PIN step shown. */
    @Test
    public void pickedCountryAndNumberAreRegistered() {
        RegistrationActivity activity = start(RegistrationActivity.class);
        activity.findViewById(R.id.country_select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        CountrySelectionActivity selection = start(CountrySelectionActivity.class, pick.intent);
        ListView list = (ListView) selection.findViewById(R.id.country_list);
        // The whole list is scanned and every GB row is clicked. The instanceof check skips rows
        // that are not Country items, such as headers.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Country && "GB".equals(((Country) list.getItemAtPosition(i)).getIso())) {
                list.performItemClick(null, i, 0);
            }
        }
        // The result goes back to the registration activity as RESULT_OK with the picker's result
        // intent; the picker's own result code is not read here.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        // Picking GB must fill the dialling code field with 44.
        assertEquals("44", ((TextView) activity.findViewById(R.id.phone_code)).getText().toString());

        ((TextView) activity.findViewById(R.id.phone_number)).setText("7700900201");
        // Next opens a confirmation dialog rather than registering at once; its positive button,
        // on the next line, starts the request.
        activity.findViewById(R.id.button_next).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        // The stub server must now hold an account for the full number, code 44 followed by the
        // typed digits.
        assertNotNull(server.getAccount("447700900201"));
        // The SMS must end in exactly four digits; the PIN tests read the code as the last four
        // characters of this text.
        assertTrue(server.lastSms("447700900201").matches("Roamer SIM code: \\d{4}"));
        // Finding the PIN field shows that the PIN step is now on screen.
        assertNotNull(activity.findViewById(R.id.pin_code));
    }

    /** A typed dialling code picks its country; an unknown one says so and keeps Next off. */
    @Test
    public void typedDiallingCodePicksCountry() {
        RegistrationActivity activity = start(RegistrationActivity.class);
        TextView code = (TextView) activity.findViewById(R.id.phone_code);
        TextView country = (TextView) activity.findViewById(R.id.country_select);
        ((TextView) activity.findViewById(R.id.phone_number)).setText("15123456789");

        // Typing 49, with a number already present, selects Germany by name and enables Next.
        code.setText("49");
        assertEquals(activity.getString(R.string.country_name_DE), country.getText().toString());
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());

        // A code that matches no country puts the wrong-code message in the country field and
        // disables Next.
        code.setText("999");
        assertEquals(activity.getString(R.string.validation_number_wrong_code), country.getText().toString());
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
    }

    /** A saved country whose dialling code another country shares stays chosen up to the registration. */
    @Test
    public void savedCountryWithSharedCodeStaysChosen() {
        // Canada must be in the table before the activity starts; otherwise code 1 would lead only
        // to the United States.
        addCanada();
        User.getInstance().Preferences.REGISTRATION_COUNTRY.set("CA");
        RegistrationActivity activity = start(RegistrationActivity.class);
        // The saved CA choice shows as Canada's localized name, although code 1 also matches the
        // United States.
        assertEquals(CountriesDatabaseModule.getLocalizedCountryName(activity, "CA"),
                ((TextView) activity.findViewById(R.id.country_select)).getText().toString());

        ((TextView) activity.findViewById(R.id.phone_number)).setText("6135550702");
        activity.findViewById(R.id.button_next).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();
        // After the registration the saved country is still CA, not replaced by another country
        // with code 1.
        assertEquals("CA", User.getInstance().Preferences.REGISTRATION_COUNTRY.get());
    }

    /** Going on to the PIN step takes the number view's layout listener off the window. */
    @Test
    public void pinStepReleasesNumberView() throws Exception {
        RegistrationActivity activity = start(RegistrationActivity.class);
        // The listener count is taken while the number step is shown. Equality after the PIN step
        // means the number view removed the listener it added.
        int listeners = RegistrationPinFragmentTest.globalLayoutListeners(activity);
        ((TextView) activity.findViewById(R.id.phone_code)).setText("44");
        ((TextView) activity.findViewById(R.id.phone_number)).setText("7700900708");
        activity.findViewById(R.id.button_next).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        assertNotNull(activity.findViewById(R.id.pin_code));
        assertEquals(listeners, RegistrationPinFragmentTest.globalLayoutListeners(activity));
    }

    /** Adds Canada to the local country table: its dialling code 1 is also that of the United States. */
    public static void addCanada() {
        CountriesDatabaseModule countries = MainDatabase.getModule(CountriesDatabaseModule.class);
        // A one-country update in the server's JSON shape: version 1, code CA, prefix 1 and no
        // rates, parsed into Countries.CountriesModel and merged into the local table.
        countries.updateCountryData(ParseUtils.<Countries.CountriesModel>getModelFromJSON(
                "{\"version\":1,\"countries\":[{\"code\":\"CA\",\"prefix\":\"1\",\"rates\":[]}]}", Countries.CountriesModel.class));
    }
}
