/*
 * Adds two boolean debug switches, stored under the keys disable_iccid_check and
 * disable_mdata_check, to the inherited debug preference set built from the given context.
 */
package com.evvetia.roamersim.debug;

import android.content.Context;

import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.library.preferences.types.BooleanPreference;

public class RoamerSIMDebugPreferences extends DebugPreferences {
    public BooleanPreference DISABLE_ICCID_CHECK = BooleanPreference("disable_iccid_check");
    public BooleanPreference DISABLE_MDATA_CHECK = BooleanPreference("disable_mdata_check");

    public RoamerSIMDebugPreferences(Context context) {
        super(context);
    }
}
