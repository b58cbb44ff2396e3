package com.evvetia.roamersim.activities.registration;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;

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
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Country && "GB".equals(((Country) list.getItemAtPosition(i)).getIso())) {
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        assertEquals("44", ((TextView) activity.findViewById(R.id.phone_code)).getText().toString());

        ((TextView) activity.findViewById(R.id.phone_number)).setText("7700900201");
        activity.findViewById(R.id.button_next).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        assertNotNull(server.getAccount("447700900201"));
        assertTrue(server.lastSms("447700900201").matches("Roamer SIM code: \\d{4}"));
        assertNotNull(activity.findViewById(R.id.pin_code));
    }

    /** A typed dialling code picks its country; an unknown one says so and keeps Next off. */
    @Test
    public void typedDiallingCodePicksCountry() {
        RegistrationActivity activity = start(RegistrationActivity.class);
        TextView code = (TextView) activity.findViewById(R.id.phone_code);
        TextView country = (TextView) activity.findViewById(R.id.country_select);
        ((TextView) activity.findViewById(R.id.phone_number)).setText("15123456789");

        code.setText("49");
        assertEquals(activity.getString(R.string.country_name_DE), country.getText().toString());
        assertTrue(activity.findViewById(R.id.button_next).isEnabled());

        code.setText("999");
        assertEquals(activity.getString(R.string.validation_number_wrong_code), country.getText().toString());
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
    }
}
