/*
 * Checks what happens when a support answer arrives by push. addSupportAnswer puts the answer on
 * the server's account, which also holds the pending push frame. deliverPush takes that frame,
 * broadcasts its data to the app the way the push service would, and waits for requests. With no
 * chat screen open, the answer must become one notification that opens the chat and counts as
 * unread. With the chat started first, the answer must appear in the chat and no notification is
 * posted.
 */
package com.evvetia.roamersim.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.support.SupportChatActivity;
import com.evvetia.roamersim.support.SupportChatDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushBroadcastReceiverTest extends RoamerTestCase {

    /** With no chat in front, a pushed answer is stored and notified; the notification opens the chat. */
    @Test
    public void answerIsNotifiedWhenChatIsNotInFront() throws Exception {
        Account account = signIn("447700900520", false);
        server.addSupportAnswer("447700900520", "Your SIM is active");

        deliverPush(account);

        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        // One answer must yield exactly one notification.
        assertEquals(1, notifications.size());
        assertEquals("Your SIM is active", shadowOf(notifications.get(0)).getContentText().toString());
        // The saved intent of the content intent is what a tap on the notification starts.
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(SupportChatActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("open_chat", false));
        // The answer counts as unread because no chat has shown it.
        assertEquals(1, SupportChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getUnreadMessagesCount());
    }

    /** With the chat in front, a pushed answer is not notified but shows in the chat. */
    @Test
    public void answerShowsInOpenChat() throws Exception {
        Account account = signIn("447700900521", false);
        // The chat is started before the push arrives, so it is the screen in front when the
        // answer comes in.
        SupportChatActivity chat = start(SupportChatActivity.class);
        server.addSupportAnswer("447700900521", "We are looking into it");

        deliverPush(account);

        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
        assertTrue(visibleTexts(chat.getWindow().getDecorView()).contains("We are looking into it"));
    }

    /** Broadcasts the server's pending push frame as the push service hands it on. */
    private static void deliverPush(Account account) throws Exception {
        // pendingPush is read as a map whose first value is a JSON frame. Only that entry is used,
        // and an empty map throws NoSuchElementException.
        JSONObject frame = new JSONObject(account.pendingPush.values().iterator().next());
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers, and only the frame's data string is
        // passed on, as the data extra.
        app.sendBroadcast(new Intent("com.evvetia.roamersim.push.MESSAGE").setPackage(app.getPackageName())
                .putExtra("data", frame.getString("data")));
        waitForRequests();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
