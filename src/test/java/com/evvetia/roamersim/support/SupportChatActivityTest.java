/*
 * Tests the support chat screen against the server's account. It covers messages typed into
 * mMessageNew and sent with mSendButton, answers added on the server, send errors and their
 * dialog, link and image spans in message bodies, and the timers that run after sending. List rows
 * exist only after a layout pass, so layout runs after each step that changes the list, before
 * body, answerError or visibleTexts read the rows. send and answerError both wait for requests and
 * lay out again, so callers can assert straight away.
 */
package com.evvetia.roamersim.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.library.views.RoamerTextView;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportChatActivityTest extends RoamerTestCase {

    /** A typed message is sent to support: the server's account holds it and the chat shows it sent. */
    @Test
    public void sendMessage() {
        Account account = signIn("447700900510", false);
        SupportChatActivity chat = start(SupportChatActivity.class);

        send(chat, "My SIM has no signal");

        // The account's list holds what reached the server; the sent message is its only entry and
        // is marked outgoing.
        assertEquals(1, account.messages.size());
        assertEquals("My SIM has no signal", account.messages.get(0).message);
        assertFalse(account.messages.get(0).incoming);
        // The input is emptied after a successful send.
        assertEquals("", chat.mMessageNew.getText().toString());
        String shown = visibleTexts(chat.mMessagesList);
        assertTrue(shown.contains("My SIM has no signal"));
        // Neither status label remains, so the message is shown as delivered.
        assertFalse(shown.contains("Sending...") || shown.contains("Error while sending..."));
    }

    /** An answer from support is counted on the dashboard until the chat that shows it is opened. */
    @Test
    public void answerIsFetchedCountedAndRead() {
        signIn("447700900511", true);
        server.addSupportAnswer("447700900511", "Hello from support");

        MainActivity main = start(MainActivity.class);
        // The chat row shows its title followed by the unread badge, and 2 is expected while the
        // answer is unread.
        assertEquals(main.getString(R.string.live_chat_title) + "\n2\n", visibleTexts(main.findViewById(R.id.chat_settings_list)));

        SupportChatActivity chat = start(SupportChatActivity.class);
        assertTrue(visibleTexts(chat.mMessagesList).contains("Hello from support"));

        main = start(MainActivity.class);
        // Once the chat has shown the answer, the badge line is gone and only the title remains.
        assertEquals(main.getString(R.string.live_chat_title) + "\n", visibleTexts(main.findViewById(R.id.chat_settings_list)));
    }

    /** Messages the server refused are marked; each can be left, deleted, or edited and sent again. */
    @Test
    public void failedMessageCanBeLeftDeletedOrEdited() {
        Account account = signIn("447700900512", false);
        SupportChatActivity chat = start(SupportChatActivity.class);
        String secret = account.secret;
        // The real secret is kept for later, and the replacement makes the server refuse both
        // sends.
        account.secret = "revoked";
        send(chat, "First try");
        send(chat, "Second try");
        assertTrue(visibleTexts(chat.mMessagesList).contains("Error while sending..."));

        // Negative leaves the failed message in place.
        answerError(chat, "First try", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(visibleTexts(chat.mMessagesList).contains("First try"));
        // Neutral deletes the message from the list.
        answerError(chat, "First try", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(visibleTexts(chat.mMessagesList).contains("First try"));
        // Positive removes the message from the list and puts its text back into the input for
        // editing.
        answerError(chat, "Second try", DialogInterface.BUTTON_POSITIVE);
        assertFalse(visibleTexts(chat.mMessagesList).contains("Second try"));
        assertEquals("Second try", chat.mMessageNew.getText().toString());

        // Restoring the secret lets the re-send succeed.
        account.secret = secret;
        chat.mSendButton.performClick();
        waitForRequests();
        assertEquals("Second try", account.messages.get(0).message);
        // Only one message reached the account, so neither refused try was stored.
        assertEquals(1, account.messages.size());
    }

    /** A link in an answer covers the whole URL, up to the space before the next word. */
    @Test
    public void linkCoversWholeUrl() {
        signIn("447700900516", false);
        server.addSupportAnswer("447700900516", "Read https://www.example.com/help/apn-setup before you travel");
        SupportChatActivity chat = start(SupportChatActivity.class);
        layout(chat);

        // The row is found by its opening text, and its text is read as spans.
        Spanned text = (Spanned) body(chat, "Read ").getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://www.example.com/help/apn-setup", links[0].getURL());
        // The span's range must equal the URL text, so it neither stops early nor runs into the
        // following word.
        assertEquals("https://www.example.com/help/apn-setup",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
    }

    /** A selection cleared in a message (a tap outside its link) leaves its link tappable and its image shown. */
    @Test
    public void clearedSelectionKeepsLinkAndImage() {
        signIn("447700900517", false);
        // The answer holds an img tag and a URL, so its body is expected to carry one image span
        // and one link span.
        server.addSupportAnswer("447700900517", "Tap <img src=\"ic_chat_answer\"> or see https://www.example.com/help");
        SupportChatActivity chat = start(SupportChatActivity.class);
        layout(chat);
        RoamerTextView body = body(chat, "Tap ");

        // Sets and then clears a selection on the body's text, as a tap outside the link does.
        Selection.setSelection((Spannable) body.getText(), 0, 3);
        Selection.removeSelection((Spannable) body.getText());

        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) body.getText();
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
    }

    /** The timers that scroll the list after a sent message end their threads once they ran. */
    @Test
    public void scrollTimersEndTheirThreads() throws InterruptedException {
        signIn("447700900518", false);
        SupportChatActivity chat = start(SupportChatActivity.class);
        // Timer threads alive before sending are recorded, so only threads started by this send
        // count.
        Set<Thread> before = timerThreads();

        send(chat, "Is data roaming on?");

        Set<Thread> leftOver;
        long end = System.currentTimeMillis() + 5000;
        do {
            // Runs main-thread tasks the timers posted, then gives timer threads a moment to end.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            leftOver = timerThreads();
            leftOver.removeAll(before);
        } while ((chat.mMessagesList.getTranscriptMode() != ListView.TRANSCRIPT_MODE_NORMAL || !leftOver.isEmpty())
                && System.currentTimeMillis() < end);
        assertEquals(ListView.TRANSCRIPT_MODE_NORMAL, chat.mMessagesList.getTranscriptMode());
        assertEquals(new HashSet<Thread>(), leftOver);
    }

    private static void send(SupportChatActivity chat, String text) {
        chat.mMessageNew.setText(text);
        // Send is expected to be enabled once the input holds text.
        assertTrue(chat.mSendButton.isEnabled());
        chat.mSendButton.performClick();
        waitForRequests();
        // Lays out so the new row exists before the caller reads the list.
        layout(chat);
    }

    /** Taps the error mark of the message and answers the dialog it opens. */
    private static void answerError(SupportChatActivity chat, String text, int button) {
        layout(chat);
        // Only rows currently laid out are searched, and each row whose body matches has its error
        // mark clicked.
        for (int i = 0; i < chat.mMessagesList.getChildCount(); i++) {
            View row = chat.mMessagesList.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.body)).getText().toString())) {
                row.findViewById(R.id.send_error).performClick();
            }
        }
        waitForRequests();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitForRequests();
        layout(chat);
    }

    private static void layout(SupportChatActivity chat) {
        View root = chat.getWindow().getDecorView();
        // Measures the window exactly at its current size, so the ListView creates child rows for
        // its current data.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    /** The text view of the shown message that starts with the text. */
    private static RoamerTextView body(SupportChatActivity chat, String start) {
        // Returns the first laid-out row whose body starts with the prefix; the cast requires that
        // body to be a RoamerTextView.
        for (int i = 0; i < chat.mMessagesList.getChildCount(); i++) {
            TextView body = (TextView) chat.mMessagesList.getChildAt(i).findViewById(R.id.body);
            if (body.getText().toString().startsWith(start)) {
                return (RoamerTextView) body;
            }
        }
        throw new AssertionError("No message starting with " + start);
    }

    /** The live threads of java.util.Timer objects. */
    private static Set<Thread> timerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its thread Timer- followed by a number by default, and only
            // threads still alive are kept.
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
