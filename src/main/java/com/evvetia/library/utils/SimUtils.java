/*
 * Wraps TelephonyManager queries about the SIM card and the current network. Empty results become
 * null, and TextUtils.isStringEmpty also treats whitespace-only text and the literal "null" as
 * empty. The two country lookups first consult DebugPreferences and return its stored value
 * whenever the matching enabled flag is set. isSimReady combines the SIM state with both country
 * lookups. Each method fetches the TelephonyManager afresh, and no state is shared between calls.
 */
package com.evvetia.library.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvetia.library.debug.DebugPreferences;

public class SimUtils {

    /**
     * Retrieve the Sim Serial number of the currently installed Sim.
     *
     * @param context - The context from which to be returning the Sim Serial number.
     * @return the Sim serial number if available, otherwise null.
     */
    public static String getSimSerial(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String serial = phoneManager.getSimSerialNumber();
        // A blank, whitespace-only or "null" serial is reported as null, so callers need only one
        // check.
        if (TextUtils.isStringEmpty(serial)) serial = null;
        return serial;
    }


    public static String getSimOperator(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String operator = phoneManager.getSimOperator();
        if (TextUtils.isStringEmpty(operator)) operator = null;
        return operator;
    }

    public static String getSimOperatorName(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String operator = phoneManager.getSimOperatorName();
        if (TextUtils.isStringEmpty(operator)) operator = null;
        return operator;
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String operator = phoneManager.getNetworkOperator();
        if (TextUtils.isStringEmpty(operator)) operator = null;
        return operator;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String operator = phoneManager.getNetworkOperatorName();
        if (TextUtils.isStringEmpty(operator)) operator = null;
        return operator;
    }

    /**
     * Returns the raw TelephonyManager SIM_STATE_* constant unchanged.
     */
    public static int getSimState(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return phoneManager.getSimState();
    }

    public static String getNetCountryISO(Context context) {
        String netCountry;
        DebugPreferences debugPreferences = new DebugPreferences(context);
        // An enabled debug override is returned exactly as stored, without uppercasing or the
        // emptiness check below.
        if (debugPreferences.NETWORK_COUNTRY_ENABLED.get()) {
            netCountry = debugPreferences.NETWORK_COUNTRY_VALUE.get();
        } else {
            netCountry = null; // handle no SIM in device.
            TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (phoneManager != null) {
                netCountry = phoneManager.getNetworkCountryIso();
                if (netCountry != null) {
                    // The ISO code is uppercased, e.g. "us" becomes "US".
                    netCountry = netCountry.toUpperCase();
                }
            }
            if (TextUtils.isStringEmpty(netCountry)) netCountry = null;
        }
        return netCountry;
    }

    public static String getSimCountryISO(Context context) {
        String simCountry;
        DebugPreferences debugPreferences = new DebugPreferences(context);
        if (debugPreferences.SIM_COUNTRY_ENABLED.get()) {
            simCountry = debugPreferences.SIM_COUNTRY_VALUE.get();
        } else {
            simCountry = null; // handle no SIM in device.
            TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (phoneManager != null) {
                simCountry = phoneManager.getSimCountryIso();
                if (simCountry != null) {
                    simCountry = simCountry.toUpperCase();
                }
            }
            // When simCountry is still null, length() throws, and the empty catch leaves it null.
            // Longer codes are cut to two letters, e.g. "USA" becomes "US".
            try {
                if (simCountry.length() > 2) {
                    simCountry = simCountry.substring(0, 2);
                }
            } catch (Exception e) {
            }
            if (TextUtils.isStringEmpty(simCountry)) simCountry = null;
        }
        return simCountry;
    }

    public static boolean ICCIDMatch(Context context, String serverICCID) {
        boolean matches = false;
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        //  Get the sim state
        int simState = phoneManager.getSimState();
        //  Verify its ready
        if (simState == TelephonyManager.SIM_STATE_READY) {
            //  Retrieve the SIM ICCID
            String simICCID = phoneManager.getSimSerialNumber();
            //  Log when the ICCIDs do not match
            if (!TextUtils.isStringEmpty(simICCID, serverICCID) && simICCID.contains(serverICCID)) {
                matches = true;
            } else {
                // This log line is reached only when the SIM is ready and the values differ or one
                // of them is empty. It prints both values.
                Log.wtf("ICCID CHECK", "DOES NOT MATCH " + simICCID + " with " + serverICCID);
            }
        }

        return matches;
    }

    public static boolean isRoamerSIM(Context context) {
        boolean roamerSim = false;
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        //  Get the sim state
        int simState = phoneManager.getSimState();
        //  Verify its ready
        if (simState == TelephonyManager.SIM_STATE_READY) {
            String operatorName = phoneManager.getSimOperatorName();
            //  Verify the name is non-empty and equals "Roamer"
            if (!TextUtils.isStringEmpty(operatorName) && operatorName.equals("Roamer")) {
                roamerSim = true;
            }
        }
        return roamerSim;
    }


    /**
     * Verify roamer is operational
     *
     * @param context - Context
     * @return - Whether the approperiate SIM requirements have been met, i.e. ready, and country ISO is present.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager phoneManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Because && short-circuits, the country lookups run only for a ready SIM. Both lookups
        // honour the debug overrides, so those overrides can satisfy the country checks even when
        // telephony reports no country.
        return phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY && getNetCountryISO(context) != null && getSimCountryISO(context) != null;
    }
}
