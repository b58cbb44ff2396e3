/*
 * Robolectric tests of the PIN step of RegistrationActivity. pinStep creates the account on the
 * stub server and presets the registration preferences, so the activity opens straight at step 1.
 * The valid PIN is the tail of the last SMS the server sent to the number. The tests type that
 * PIN, deliver it inside a received-SMS broadcast, or type a wrong one, then check sign-in, the
 * started activity and the toast. Other tests advance the main looper's clock to follow the
 * countdown, and count the window's global layout listeners through reflection; the number-step
 * test uses the same counter.
 */
package com.evvetia.roamersim.activities.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.pairing.SIMPairActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationPinFragmentTest extends RoamerTestCase {

    /** Typing the 4 digits of the SMS validates, signs in and opens pairing. */
    @Test
    public void typedPinSignsInAndOpensPairing() {
        RegistrationActivity activity = pinStep("447700900202");
        ((TextView) activity.findViewById(R.id.pin_code)).setText(code("447700900202"));
        waitForRequests();

        assertTrue(User.getInstance().isAuthorized());
        assertEquals(SIMPairActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The server's SMS, received by the phone, fills the PIN in and validates it. */
    @Test
    public void receivedSmsFillsPinIn() {
        RegistrationActivity activity = pinStep("447700900203");
        // The broadcast carries a pdus array and a 3gpp format, the shape of the platform's
        // SMS_RECEIVED intent. The body is the server's real SMS, so the app must pull the code
        // out of it.
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsDeliverPdu("447700900999", server.lastSms("447700900203"))})
                .putExtra("format", "3gpp"));
        waitForRequests();

        assertEquals(code("447700900203"), ((TextView) activity.findViewById(R.id.pin_code)).getText().toString());
        assertTrue(User.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
    }

    /** After the countdown "Call me" shows; the server's call restarts the countdown. */
    @Test
    public void callMeAfterCountdown() {
        RegistrationActivity activity = pinStep("447700900204");
        View callMe = activity.findViewById(R.id.pin_call);
        assertEquals(View.GONE, callMe.getVisibility());
        // The main looper's clock is moved 121 seconds on, which the test expects to be past the
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(View.VISIBLE, callMe.getVisibility());

        // Pressing Call me asks the server for a call; once it answers, the button hides again and
        // the timer shows.
        callMe.performClick();
        waitForRequests();
        assertEquals(View.GONE, callMe.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pin_timer).getVisibility());
    }

    /** A wrong PIN shows its error and stays on the PIN step, signed out. */
    @Test
    public void wrongPinShowsErrorAndStays() {
        RegistrationActivity activity = pinStep("447700900205");
        // The wrong PIN is the right one plus one, wrapped to four digits: 0412 gives 0413, and
        // 9999 gives 10000 % 10000 = 0, shown as 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code("447700900205")) + 1) % 10000);
        ((TextView) activity.findViewById(R.id.pin_code)).setText(wrong);
        waitForRequests();

        assertEquals(activity.getString(R.string.error_3), ShadowToast.getTextOfLatestToast());
        assertFalse(User.getInstance().isAuthorized());
        assertFalse(activity.isFinishing());
    }

    /** Going back to edit the number stops the left PIN view's countdown and takes its layout listener off the window. */
    @Test
    public void editNumberReleasesPinView() throws Exception {
        RegistrationActivity activity = pinStep("447700900705");
        TextView countdown = (TextView) activity.findViewById(R.id.pin_timer);
        int listeners = globalLayoutListeners(activity);
        // After going back, the looper is idled so the change of step completes before the timer
        // text is read.
        activity.findViewById(R.id.button_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = countdown.getText().toString();
        // Five more seconds pass; a countdown still running on the left view would change its
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("countdown of the left view", shown, countdown.getText().toString());
        assertEquals("layout listeners of the window", listeners, globalLayoutListeners(activity));
    }

    /** The global layout listeners registered on the activity window's ViewTreeObserver. */
    public static int globalLayoutListeners(Activity activity) throws ReflectiveOperationException {
        // The listeners sit in a private field of ViewTreeObserver, read here from the decor
        // view's observer.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(activity.getWindow().getDecorView().getViewTreeObserver());
        // The field stays null until a first global layout listener is added, which counts as
        // zero.
        if (listeners == null) {
            return 0;
        }
        // The field's type is only known at run time, so its size method is looked up and called
        // reflectively.
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    /** RegistrationActivity reopened after the server took the number: the PIN step. */
    private RegistrationActivity pinStep(String phone) {
        User user = User.getInstance();
        // The token of a new unpaired account is stored with a current auth time, so the app
        // treats the registration as already done on the server.
        user.Preferences.AUTH_TOKEN.set(server.createAccount(phone, false).token);
        user.Preferences.AUTH_TIME.set(System.currentTimeMillis());
        user.Preferences.REGISTRATION_COUNTRY.set("GB");
        // The number is stored without its first two digits, the GB code 44: 447700900202 becomes
        // 7700900202.
        user.Preferences.REGISTRATION_NUMBER.set(phone.substring(2));
        // Step 1 makes the activity open on the PIN step instead of the number step.
        user.Preferences.REGISTRATION_STEP.set(1);
        return start(RegistrationActivity.class);
    }

    /**
     * The PIN is the last four characters of the server's latest SMS to the number, where the
     * four-digit code ends the text.
     */
    private static String code(String phone) {
        String sms = server.lastSms(phone);
        return sms.substring(sms.length() - 4);
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text. */
    private static byte[] smsDeliverPdu(String sender, String text) {
        // First octet 0 means no SMSC address follows. Octet 4 marks an SMS-DELIVER with no more
        // messages waiting.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // The address length counts digits, not octets, and 0x91 sets international numbering.
        pdu.write(sender.length());
        pdu.write(0x91);
        // Digits are packed two per octet with the second digit in the high nibble. An odd last
        // digit is padded with F, so 123 gives 0x21 then 0xF3.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (sender.charAt(i) - '0'));
        }
        // Protocol identifier 0 and data coding scheme 0 select the default 7-bit alphabet,
        // followed by a fixed 7-octet service centre timestamp.
        pdu.write(0);
        pdu.write(0);
        pdu.write(new byte[]{0x52, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // The user data length counts 7-bit characters, not octets.
        pdu.write(text.length());
        int bits = 0, packed = 0;
        // Each char's 7 bits are appended above the bits still pending, and every full octet is
        // written out. For AB, 0x41 waits with 7 bits; adding 0x42 gives 0x2141, so 0x41 is
        // written and 0x21 remains.
        for (char c : text.toCharArray()) {
            packed |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, packed >>= 8) {
                pdu.write(packed & 0xFF);
            }
        }
        // Leftover bits fewer than eight form a last partial octet.
        if (bits > 0) {
            pdu.write(packed);
        }
        return pdu.toByteArray();
    }
}
