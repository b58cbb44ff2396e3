/*
 * Drives RatesActivity through Robolectric after signing in, and reads the container's visible
 * texts after each step. It checks three things: the outgoing rates for a chosen country, the
 * extra rates loaded by the more button, and an incoming rate. Each country choice goes through
 * pickCountry, which runs the picker round trip by hand: it takes the started-for-result intent,
 * runs CountrySelectionActivity on it and clicks the wanted row. It then pauses and resumes the
 * rates controller around handing back the picker's result, as a return from another activity
 * would. waitForRequests follows each step that may start a request, so the asserts see loaded
 * rates.
 */
package com.evvetia.roamersim.activities.rates;

import android.widget.ListView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.countries.CountrySelectionActivity;
import com.evvetia.roamersim.countries.models.Country;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatesActivityTest extends RoamerTestCase {

    /** Outgoing mobile/landline rates with the user's VAT, the "more" list, and a country's incoming rate. */
    @Test
    public void outgoingAndIncomingRates() {
        signIn("447700900411", false);
        ActivityController<RatesActivity> controller = Robolectric.buildActivity(RatesActivity.class).setup();
        waitForRequests();
        RatesActivity rates = controller.get();
        String texts = visibleTexts(rates.findViewById(R.id.container));
        assertTrue(texts, texts.contains("United Kingdom\nUnited States\nLandline/Mobile\n€0.30/min\n"));
        // Before a country is picked, one combined Landline/Mobile rate is listed for two
        // countries and the more entry is absent.
        assertFalse(texts.contains(rates.getString(R.string.rates_outgoing_more)));

        pickCountry(controller, R.id.country_out, "GB");
        texts = visibleTexts(rates.findViewById(R.id.container));
        assertTrue(texts, texts.contains("Landline\n€0.12/min\nMobile\n€0.18/min\n" + rates.getString(R.string.rates_outgoing_more)));
        assertFalse(texts.contains("Premium"));
        // The extra rates come from a further request, so Premium only appears after the wait
        // below.
        rates.findViewById(R.id.more_button).performClick();
        waitForRequests();
        texts = visibleTexts(rates.findViewById(R.id.container));
        assertTrue(texts, texts.contains("Premium\n€1.80/min"));

        rates.findViewById(R.id.button_incoming).performClick();
        pickCountry(controller, R.id.country_in, "US");
        texts = visibleTexts(rates.findViewById(R.id.container));
        assertTrue(texts, texts.contains("United States\n€0.12/min"));
    }

    /** Taps a country field, picks the country in the picker and returns to the rates. */
    private void pickCountry(ActivityController<RatesActivity> controller, int field, String iso) {
        controller.get().findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        CountrySelectionActivity picker = start(CountrySelectionActivity.class, started.intent);
        ListView list = (ListView) picker.findViewById(R.id.country_list);
        // Starting after the header views keeps the cast to Country off header rows.
        int position = list.getHeaderViewsCount();
        while (!((Country) list.getItemAtPosition(position)).getIso().equals(iso)) {
            position++;
        }
        // The row view is passed as null; only the position and id reach the list's click
        // handling.
        list.performItemClick(null, position, 0);
        // The rates activity is paused before the result and resumed after it, matching the
        // lifecycle of a real return, and then requests started by the new country are awaited.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        waitForRequests();
    }
}
