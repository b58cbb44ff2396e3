/*
 * Two uppercase language codes, EN and RU, held as app-wide configuration.
 */
package com.evvetia.roamersim;

public class AppConfig {

    public static final String[] LANGUAGES = new String[] { "EN", "RU" };
}
