/*
 * Its static block runs once, on first initialization of the class, registering the currencies
 * debug tab and the currency table module with the shared database.
 */
package com.evvetia.library.currencies;

import com.evvetia.library.currencies.debug.CurrenciesFragment;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.debug.DebugActivity;

public class Initializer {
    static {
        DebugActivity.addTab("currencies", "Currencies", CurrenciesFragment.class);
        MainDatabase.addModule(CurrencyDatabaseModule.class);
    }
}
