/*
 * Runs PushService under Robolectric against the test case's stub server. One test connects,
 * checks the scheduled ping, has a support answer pushed to the app and then disconnects. The
 * other sets the push URL to "none" and expects the service to stop itself. Socket work runs on
 * other threads, so waitFor polls a condition while it runs the main looper. pingAlarm finds the
 * alarm whose intent carries the PING action.
 */
package com.melvirex;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.support.SupportChatDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushServiceTest extends RoamerTestCase {

    /**
     * CONNECT opens the socket the status named; the server's connect sets the heartbeat; a support
     * answer added on the server arrives, is handed to the app and confirmed; DISCONNECT closes it.
     */
    @Test
    public void connectReceiveAnswerAndDisconnect() throws Exception {
        Account account = signIn("447700900530", false);
        // This is cleared first because the wait below treats a non-null id as the sign that the
        // connection came up, and a value left over from an earlier test would end that wait at
        // once.
        PushService.mPushServerConnectionId = null;
        // CONNECT is delivered with start id 1, and DISCONNECT later uses start id 2 on the same
        // controller, so both reach one service instance.
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent(PushIntents.Action.CONNECT)).create().startCommand(0, 1);

        waitFor(() -> PushService.mPushServerConnectionId != null);
        assertTrue(controller.get().isConnected());
        // The expected trigger time is now, plus the 60000 ms heartbeat, plus
        // PUSH_NODE_RESTART_INTERVAL, within 5000 ms. If no PING alarm exists, pingAlarm gives -1
        // and this check fails.
        assertEquals(System.currentTimeMillis() + 60000 + PushConfig.PUSH_NODE_RESTART_INTERVAL, pingAlarm(), 5000);

        server.addSupportAnswer("447700900530", "Pushed answer");
        // The server removes a frame from pendingPush only when the app confirms it, so an empty
        // map means the answer arrived and was acknowledged. The map is read under the server's
        // lock because the socket threads change it.
        waitFor(() -> {
            synchronized (server) {
                return account.pendingPush.isEmpty();
            }
        });
        // The one unread message is the pushed answer, now stored in the support chat and not only
        // acknowledged.
        assertEquals(1, SupportChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getUnreadMessagesCount());

        // withIntent swaps the intent on the same controller, so the running service receives
        // DISCONNECT.
        controller.withIntent(intent(PushIntents.Action.DISCONNECT)).startCommand(0, 2);
        waitFor(() -> !controller.get().isConnected());
    }

    /** With push URL "none" the service disconnects and stops instead of failing. */
    @Test
    public void noPushUrlStopsQuietly() {
        signIn("447700900531", false);
        new PushPreferences(RuntimeEnvironment.getApplication()).SERVER_URL.set("none");

        PushService service = Robolectric.buildService(PushService.class, intent(PushIntents.Action.CONNECT)).create().startCommand(0, 1).get();

        // There is no waitFor here, so the stop is expected to happen within the start command
        // itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Intent intent(PushIntents.Action action) {
        return PushIntents.getIntent(RuntimeEnvironment.getApplication(), action);
    }

    /** When the scheduled ping is due. */
    private static long pingAlarm() {
        // Takes the first scheduled alarm whose saved PendingIntent intent has the PING action,
        // and returns its trigger time.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (PushIntents.actionEquals(shadowOf(alarm.operation).getSavedIntent(), PushIntents.Action.PING)) return alarm.triggerAtTime;
        }
        // Returns -1 when no ping is scheduled.
        return -1;
    }

    /** Polls what the socket's own threads change, running the main looper in between. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds, and the final assert then fails with the condition still
        // false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Runs the tasks posted to the main looper in the meantime, so work that the socket
            // threads hand to it can take effect before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted after the last poll, before the condition is checked
        // a final time.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }
}
