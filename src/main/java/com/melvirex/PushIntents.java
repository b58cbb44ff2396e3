/*
 * Builds and compares the explicit intents that start PushService. Each Action maps to
 * ACTION_PREFIX plus its name, and these same intents back the alarms in AlarmHelper and the
 * commands sent by NetworkReceiver.
 */
package com.melvirex;

import android.content.Context;
import android.content.Intent;

public class PushIntents {

    public static final String ACTION_PREFIX = "com.evvetia.push.";

    public static String getAction(Action action) {
        switch (action) {
            case REAUTHORIZE:
                return ACTION_PREFIX + "REAUTHORIZE";
            case PING:
                return ACTION_PREFIX + "PING";
            case DISCONNECT:
                return ACTION_PREFIX + "DISCONNECT";
            case SHUT_DOWN:
                return ACTION_PREFIX + "SHUT_DOWN";
            // CONNECT is the fallback case, so any action without its own case maps to the CONNECT
            // string.
            default:
                return ACTION_PREFIX + "CONNECT";
        }
    }

    public static Intent getIntent(Context context, Action action) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(getAction(action));
        return intent;
    }

    public static void startService(Context context, Action action) {
        if (context == null) return;
        context.startService(getIntent(context, action));
    }

    public static boolean actionEquals(Intent intent, Action action) {
        // A null intent, as a sticky restart can deliver, matches no action.
        if (intent != null) {
            return getAction(action).equals(intent.getAction());
        }
        return false;
    }

    public enum Action {CONNECT, PING, REAUTHORIZE, DISCONNECT, SHUT_DOWN}
}
