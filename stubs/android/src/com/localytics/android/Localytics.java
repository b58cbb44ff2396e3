// Stand-in for the Localytics analytics SDK, which can't be had: it only logs what it is given.
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public class Localytics {
    private static final String TAG = "Localytics";

    public static void tagEvent(String event) {
        Log.d(TAG, "tagEvent " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void setCustomerEmail(String email) {
        Log.d(TAG, "setCustomerEmail " + email);
    }

    public static void setCustomerId(String id) {
        Log.d(TAG, "setCustomerId " + id);
    }
}
