/*
 * Checks that a connectivity broadcast makes the receiver start the push service with CONNECT
 * while a network is active, and with DISCONNECT once none is.
 */
package com.evvetia.roamersim.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evvetia.roamersim.RoamerTestCase;
import com.melvirex.PushIntents;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkReceiverTest extends RoamerTestCase {

    /** A network coming up connects the push service; losing it disconnects. */
    @Test
    public void networkChangeConnectsOrDisconnectsPush() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;

        // With Robolectric's default active network, the receiver sees a connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForRequests();
        assertTrue(PushIntents.actionEquals(shadowOf(app).getNextStartedService(), PushIntents.Action.CONNECT));

        // Clearing the active network makes the next broadcast look like a lost connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForRequests();
        assertTrue(PushIntents.actionEquals(shadowOf(app).getNextStartedService(), PushIntents.Action.DISCONNECT));
    }
}
