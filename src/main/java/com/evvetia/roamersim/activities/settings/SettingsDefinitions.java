/*
 * Integer screen codes; FRAGMENT_MAIN is the default for the "fragmentEnum" extra.
 */
package com.evvetia.roamersim.activities.settings;

public class SettingsDefinitions {
    public final static int FRAGMENT_MAIN = 0;
    public final static int FRAGMENT_CALLS_MORE = 1;
}
