/*
 * Reacts to connectivity broadcasts. It first hands every broadcast to a push library receiver.
 * Then, once the active network reports CONNECTED, it decides whether queued Google Analytics hits
 * may be sent. On mobile data, sending is turned off when the SIM's ICCID matches the one stored
 * in user preferences. On any other network type, sending stays on.
 */
package com.evvetia.roamersim.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.evvetia.library.utils.SimUtils;
import com.evvetia.roamersim.user.User;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /* push network receiver */
        com.melvirex.NetworkReceiver pushNetworkReceiver = new com.melvirex.NetworkReceiver();
        // Forwarded before any check, so the push receiver also gets disconnect broadcasts where
        // no active network exists.
        pushNetworkReceiver.onReceive(context, intent);
        
        /* connectivity manager */
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, which the check below handles.
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        
        if (networkInfo != null)
            if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                /* check analytics options */
                boolean enableAnalyticsDispatching = true;
                
                /* decide analytics data sending state depending on network type and ICCID */
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN)
                    enableAnalyticsDispatching = !SimUtils.ICCIDMatch(context, User.getInstance().Preferences.ICCID.get());
                
                /* get Google Analytics helper instance */
                GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
                
                /* enable/disable hits auto sending */
                if (enableAnalyticsDispatching) {
                    googleAnalytics.dispatchLocalHits();
                    // Queued hits are flushed at once and periodic dispatch is restored. In the
                    // else branch a period of 0 stops periodic sending, so hits stay queued on the
                    // device.
                    googleAnalytics.setLocalDispatchPeriod(500);
                } else
                    googleAnalytics.setLocalDispatchPeriod(0);
            }
    }
}
