/*
 * Reads the app's own version name and version code from the PackageManager and lists the device's
 * supported CPU ABIs. The ABI list comes from the older CPU_ABI/CPU_ABI2 fields before Lollipop
 * and from SUPPORTED_ABIS from Lollipop on, and getSupportedABIsString joins that list for
 * display.
 */
package com.evvetia.library.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public class PackageUtils {

    public static String getApplicationVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
        }
        return null;
    }

    public static String getApplicationVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int version code is returned as text, e.g. 42 becomes "42".
            return Integer.toString(pInfo.versionCode);
        } catch (Exception e) {
        }
        return null;
    }


    public static String[] getSupportedABIs() {
        String[] abis;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the array always has exactly two entries, in this order.
            abis = new String[]{
                    android.os.Build.CPU_ABI,
                    android.os.Build.CPU_ABI2
            };
        } else {
            abis = android.os.Build.SUPPORTED_ABIS;
        }
        return abis;
    }

    public static String getSupportedABIsString() {
        String[] abis = PackageUtils.getSupportedABIs();
        StringBuilder supported_abis = new StringBuilder();
        if (abis != null) {
            int counter = 0;
            for (String abi : abis) {
                // The separator goes only before the second and later entries, so {"arm64-v8a",
                // "armeabi-v7a"} becomes "arm64-v8a, armeabi-v7a".
                if (counter > 0) {
                    supported_abis.append(", ");
                }
                supported_abis.append(abi);
                counter++;
            }
        } else {
            // A null array gives the literal "Unknown" rather than an empty string.
            supported_abis.append("Unknown");
        }
        return supported_abis.toString();
    }
}
