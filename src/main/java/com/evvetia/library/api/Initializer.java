/*
 * Registers the API debug tab and log database module once, when this class is first loaded.
 */
package com.evvetia.library.api;

import com.evvetia.library.api.debug.APIFragment;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.debug.DebugActivity;

public class Initializer {
    static {
        DebugActivity.addTab("api", "API", APIFragment.class);
        MainDatabase.addModule(LogDatabaseModule.class);
    }
}
