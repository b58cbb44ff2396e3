/*
 * Drives the settings screen the way a user would. tap finds a row by its visible text and clicks
 * it; the test then answers the dialog or follows the started intent, and waits for requests.
 * Results are checked in three places: the Account returned by signIn, whose fields reflect what
 * reached the server; local preferences and the User singleton; and the next intent the app
 * starts. Screens are often started again afterwards to confirm they now display the new value.
 * Some tests build the activity through an ActivityController so they can pause, recreate or
 * destroy that same instance partway through.
 */
package com.evvetia.roamersim.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.library.application.ApplicationPreferences;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.payments.TopUpPreferences;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.pairing.SIMPairActivity;
import com.evvetia.roamersim.activities.welcome.WelcomeActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends RoamerTestCase {

    /** A valid e-mail typed in the dialog is stored on the server's account and shown in the row. */
    @Test
    public void changeEmail() {
        Account account = signIn("447700900501", false);
        SettingsActivity settings = start(SettingsActivity.class);

        tap(settings, settings.getString(R.string.email_noun));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("roamer@");
        // An address with no domain must keep the positive button disabled, so the dialog checks
        // the input as it is typed, before any request.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("roamer@example.com");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        // The account is the server's record, so this shows the request reached the server and did
        // not only change local state.
        assertEquals("roamer@example.com", account.email);
        assertTrue(visibleTexts(list(settings)).contains("roamer@example.com"));
    }

    /** The country row opens the country list; the tapped country goes to the server and shows. */
    @Test
    public void changeCountryOfResidence() {
        Account account = signIn("447700900502", false);
        SettingsActivity settings = start(SettingsActivity.class);

        tap(settings, settings.getString(R.string.menu_country_of_residence));
        Intent next = nextStarted();
        assertEquals(CountryChangeActivity.class.getName(), next.getComponent().getClassName());
        CountryChangeActivity change = start(CountryChangeActivity.class, next);
        // Adds one because the list's click positions run one ahead of the adapter's indexes.
        // Clicking rowOf's index alone would pick the row above Germany.
        int germany = 1 + rowOf(change, "Germany");
        change.mListView.performItemClick(null, germany, germany);
        waitForRequests();

        assertEquals("DE", account.country);
        assertTrue(change.isFinishing());
        // Starts a fresh settings screen so the row text comes from a new load, not from the
        // instance that opened the country change.
        settings = start(SettingsActivity.class);
        assertTrue(visibleTexts(list(settings)).contains("Germany"));
    }

    /** Choosing Russian sets the app's language and restarts the screen in it. */
    @Test
    public void changeLanguage() {
        signIn("447700900503", false);
        // Built through a controller rather than start because this exact instance must be paused
        // later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        tap(settings, settings.getString(R.string.settings_language));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the language list is the choice that the assertions below expect to store
        // RU.
        choices.performItemClick(null, 1, 1);
        waitForRequests();

        assertEquals("RU", new ApplicationPreferences(settings).LOCALE.get());
        assertTrue(settings.isFinishing());
        // Pausing lets the finishing activity run its pause step before nextStarted is read for
        // the restart intent.
        controller.pause();
        Intent restart = nextStarted();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        settings = start(SettingsActivity.class, restart);
        // The restarted screen must show both the language's own name and the Language label in
        // Russian. This shows the locale took effect, not only the stored preference.
        assertTrue(visibleTexts(list(settings)).contains("Русский"));
        assertTrue(visibleTexts(list(settings)).contains("Язык"));
    }

    /** The currency row warns first, then the chosen currency is kept and prices show in it. */
    @Test
    public void changeCurrency() {
        signIn("447700900504", false);
        SettingsActivity settings = start(SettingsActivity.class);

        tap(settings, settings.getString(R.string.settings_currency));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(warning.getWindow().getDecorView())
                .contains(settings.getString(R.string.dialog_currency_warning_body)));
        ((CheckBox) warning.findViewById(R.id.checkbox)).performClick();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int gbp = 0;
        while (!"GBP".equals(choices.getAdapter().getItem(gbp))) gbp++;
        choices.performItemClick(null, gbp, gbp);
        waitForRequests();

        assertTrue(settings.isFinishing());
        // 11.7 formatting as £10.00 shows that a rate is applied, not just a new symbol.
        assertEquals("£10.00", CurrencyController.getInstance(settings).formatPrice(11.7).toString());
        settings = start(SettingsActivity.class);
        assertTrue(visibleTexts(list(settings)).contains("GBP"));
        tap(settings, settings.getString(R.string.settings_currency));
        // A non-null list view marks the latest dialog as the currency list rather than the
        // warning.
        assertNotNull("no warning once ticked", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
    }

    /** The remembered card is listed until it is forgotten. */
    @Test
    public void forgetRememberedCard() {
        signIn("447700900505", false);
        TopUpPreferences card = new TopUpPreferences(RuntimeEnvironment.getApplication());
        // Card details are stored before the screen starts, so the settings list builds a
        // remembered-card row showing the last four digits.
        card.STRIPE_CUSTOMER_ID.set("cus_505");
        card.STRIPE_LAST_4_DIGITS.set("4242");
        SettingsActivity settings = start(SettingsActivity.class);

        // No dialog is answered. The tap alone, which already waits for requests, must clear the
        // stored customer id and remove the row.
        tap(settings, "**** 4242");

        assertNull(card.STRIPE_CUSTOMER_ID.get());
        assertFalse(visibleTexts(list(settings)).contains("4242"));
    }

    /** Unlinking frees the SIM on the server and sends the user to pairing. */
    @Test
    public void unlinkSim() {
        Account account = signIn("447700900506", true);
        SettingsActivity settings = start(SettingsActivity.class);

        tap(settings, settings.getString(R.string.more_disconnect_sim));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        assertNull(account.iccid);
        Intent next = nextStarted();
        assertEquals(SIMPairActivity.class.getName(), next.getComponent().getClassName());
        assertFalse("pairing stays open", start(SIMPairActivity.class, next).isFinishing());
    }

    /** Logging out signs the app out and goes back to Welcome. */
    @Test
    public void logOut() {
        signIn("447700900507", false);
        SettingsActivity settings = start(SettingsActivity.class);

        tap(settings, settings.getString(R.string.logout));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRequests();

        assertFalse(User.getInstance().isAuthorized());
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** After the screen is recreated, as on a rotation, back leaves settings instead of showing an empty screen. */
    @Test
    public void backAfterRecreateLeavesSettings() {
        signIn("447700900703", false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // recreate destroys this instance and builds a new one, as a rotation does;
        // controller.get() afterwards returns the new instance.
        controller.recreate();

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    /** An e-mail change answered after the user has left settings is kept and announced to the app's screens. */
    @Test
    public void emailChangeAnsweredAfterLeaving() {
        signIn("447700900704", false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(controller.get(), controller.get().getString(R.string.email_noun));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("left@example.com");
        // Inside this block the dialog is confirmed, back is pressed and the activity is paused,
        // stopped and destroyed, all before any reply can arrive.
        synchronized (server) { // the stand-in answers under this lock: only once the user has left
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            // Broadcasts sent while leaving are cleared here. The list read below then holds only
            // what the late answer sends, and its count must be exactly one.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        }
        waitForRequests();

        // The e-mail is read from the User preferences because no settings screen is left to show
        // it.
        assertEquals("left@example.com", User.getInstance().Preferences.EMAIL.get());
        List<Intent> updates = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, updates.size());
        assertEquals("user_status_updated", updates.get(0).getStringExtra("reason"));
    }

    /**
     * The settings list view is the root that tap and visibleTexts search.
     */
    private static View list(SettingsActivity settings) {
        return settings.findViewById(R.id.settings_list);
    }

    /**
     * Returns the adapter index of the first country whose title equals the name exactly. A
     * missing name fails at once with an AssertionError instead of leading to a wrong click.
     */
    private static int rowOf(CountryChangeActivity change, String name) {
        for (int i = 0; i < change.mAdapter.getCount(); i++) {
            if (change.mAdapter.getItem(i).title.equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the row that shows the text, as a user would. */
    private static void tap(SettingsActivity settings, String text) {
        // find returns null when no view shows the text, and the loop below then fails with a
        // NullPointerException.
        View view = find(settings.findViewById(R.id.settings_list), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Waiting here means any request the click starts has finished before the caller inspects
        // dialogs or intents.
        waitForRequests();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given text exactly; it returns null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
