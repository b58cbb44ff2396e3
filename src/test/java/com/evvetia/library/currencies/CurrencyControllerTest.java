package com.evvetia.library.currencies;

import com.evvetia.library.currencies.models.Currency;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.roamersim.RoamerTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class CurrencyControllerTest extends RoamerTestCase {

    /** A currency whose code starts like a stored one ("USN" after "USD") is added beside it. */
    @Test
    public void currenciesSharingCountryAreAllKept() {
        CurrencyDatabaseModule currencies = MainDatabase.getModule(CurrencyDatabaseModule.class);
        int stored = currencies.getAll().length;

        currencies.addOrUpdateCurrency(new Currency("USN", 0.92, "$", "¢", "%s%p"));

        assertEquals(stored + 1, currencies.getAll().length);
        assertNotNull(currencies.getCurrencyByISO("USD"));
        assertNotNull(currencies.getCurrencyByISO("USN"));
    }

    /** A missing price is shown as FREE, or as nothing where the screen asks for an empty one. */
    @Test
    public void missingPriceIsFree() {
        CurrencyController controller = CurrencyController.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("FREE", controller.formatPrice((Double) null).formattedString);
        assertEquals("", controller.formatPrice(null, CurrencyController.DisplayPriceFormat.EMPTY, true).formattedString);
    }
}
