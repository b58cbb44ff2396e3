package com.evvetia.library.payments;

import com.evvetia.library.debug.DebugActivity;
import com.evvetia.library.payments.debug.PaymentsFragment;

/**
 * Runs once, on class load, registering the payments debug tab.
 */
public class Initializer {
    static {
        DebugActivity.addTab("payments", "Payments", PaymentsFragment.class);
    }
}
