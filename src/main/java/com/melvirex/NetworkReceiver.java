/*
 * Turns connectivity broadcasts into PushService commands: a CONNECTED active network sends
 * CONNECT, no active network sends DISCONNECT, and any in-between state such as connecting is only
 * logged and leaves the service alone.
 */
package com.melvirex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {
    String TAG = "Push Service Network Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            Log.e(TAG, "connected");
            context.startService(PushIntents.getIntent(context, PushIntents.Action.CONNECT));
        } else if (networkInfo != null) {
            NetworkInfo.DetailedState state = networkInfo.getDetailedState();
            Log.e(TAG, state.name());
        } else {
            // A null active network means there is no network at all, so the service stops its
            // alarms and closes the socket.
            Log.e(TAG, "lost connection");
            context.startService(PushIntents.getIntent(context, PushIntents.Action.DISCONNECT));
        }
    }
}
