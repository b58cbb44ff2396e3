/*
 * Reads a country rate and a price formatted in USD before and after signIn, and expects both to
 * change once the app has the server's country and currency data.
 */
package com.evvetia.roamersim.user;

import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.currencies.CurrencyDatabaseModule;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class DataUpdatesTest extends RoamerTestCase {

    /** A status naming newer country and currency data makes the app fetch them: rates and prices change. */
    @Test
    public void countriesAndCurrenciesFollowTheServer() {
        CountriesDatabaseModule countries = MainDatabase.getModule(CountriesDatabaseModule.class);
        CurrencyDatabaseModule currencies = MainDatabase.getModule(CurrencyDatabaseModule.class);
        CurrencyController prices = CurrencyController.getInstance(RuntimeEnvironment.getApplication());
        // The 1e-9 tolerance lets the stored double match the literal despite rounding.
        assertEquals(0.2, countries.getCountryByIso("GB").getRates().get("Mobile"), 1e-9);
        assertEquals("$10.22", prices.formatPrice(9.2, currencies.getCurrencyByISO("USD")).toString());

        // The checks below follow with no waiting, so the test relies on both fetches having
        // finished by the time signIn returns.
        signIn("447700900540", false);

        assertEquals(0.15, countries.getCountryByIso("GB").getRates().get("Mobile"), 1e-9);
        assertEquals(1.2, countries.getCountryByIso("LV").getRates().get("Premium"), 1e-9);
        // The same amount, 9.2, now formats as $10.00 instead of $10.22, which shows that the
        // conversion into USD changed with the new currency data.
        assertEquals("$10.00", prices.formatPrice(9.2, currencies.getCurrencyByISO("USD")).toString());
    }
}
