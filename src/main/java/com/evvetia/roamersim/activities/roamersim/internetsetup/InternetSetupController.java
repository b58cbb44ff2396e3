package com.evvetia.roamersim.activities.roamersim.internetsetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens and reads the platform settings that the internet setup screen walks the user through.
 */
public class InternetSetupController {

    public static void openAPNSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
    }

    public static void openDataRoamingSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
    }

    /**
     * The platform's data roaming setting: 0 when roaming is off.
     */
    public static int isDataRoamingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0);
    }

    public static boolean isAirplaneModeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * The mobile data switch, which is on even while there is no connection yet. The platform
     * keeps it on when it was never changed.
     */
    public static boolean isMobileDataSwitchedOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) != 0;
    }
}
