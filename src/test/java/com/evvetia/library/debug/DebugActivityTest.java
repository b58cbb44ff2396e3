/*
 * Drives the debug screen through Robolectric. Each test signs in a new account on the stub
 * server, makes the user an admin, opens DebugActivity from the settings menu and works one tab.
 * The helpers share that path: debugItem builds the settings menu by hand, openTab follows the
 * intent the settings screen started and finds the tab's fragment, and select and row settle the
 * main looper before views are read. Tests check preferences, visible texts and the next started
 * activity.
 */
package com.evvetia.library.debug;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvetia.library.api.debug.APILogsActivity;
import com.evvetia.library.api.debug.APILogsListActivity;
import com.evvetia.library.api.debug.APILogsViewActivity;
import com.evvetia.library.payments.TopUpPreferences;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.settings.SettingsActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug screen and its tabs, opened from the menu of an admin user. */
public class DebugActivityTest extends RoamerTestCase {

    @Test
    public void debugMenuShowsOnlyForAdminAndOpensDebugScreen() {
        // The user is not an admin yet, so the first check must see the debug item hidden.
        signIn("447700900101", false);
        SettingsActivity settings = start(SettingsActivity.class);
        assertFalse(debugItem(settings).isVisible());

        // The server stand-in's status never says admin; nothing refreshes it after this
        User.getInstance().Preferences.ADMIN.set(true);
        // debugItem builds a new menu on each call, so this item reflects the admin flag just set.
        MenuItem item = debugItem(settings);
        assertTrue(item.isVisible());
        settings.onOptionsItemSelected(item);
        assertEquals(DebugActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void apiTabPointsRequestsAtCustomUrl() {
        Account account = signIn("447700900102", false);
        DebugPreferences prefs = new DebugPreferences(RuntimeEnvironment.getApplication());
        // Clears the custom URL the base class set, so the address typed into the field later is
        // the only one the app can use.
        prefs.API_ENVIRONMENT_CUSTOM.set("");
        View api = openTab("API");
        Spinner spinner = (Spinner) api.findViewById(R.id.api_env_spinner);

        // Position 0 is expected to be Production, which hides the custom URL field; the last
        // position is the custom entry that shows it.
        select(spinner, 0);
        assertEquals("Production", prefs.API_ENVIRONMENT.get());
        assertEquals(View.GONE, api.findViewById(R.id.url_custom_container).getVisibility());

        select(spinner, spinner.getCount() - 1);
        assertEquals(View.VISIBLE, api.findViewById(R.id.url_custom_container).getVisibility());
        ((EditText) api.findViewById(R.id.url_custom)).setText(server.getUrl());
        // The account did not have this balance before, so seeing it in BALANCE after the status
        // update shows the request reached the URL typed in.
        account.balance = 12.5;
        User.getInstance().requestStatusUpdate();
        waitForRequests();
        assertEquals(12.5, User.getInstance().Preferences.BALANCE.get(), 0);
    }

    /** A logged request in the log screens; its response shows markup-like text as it is, its JSON with its line breaks. */
    @Test
    public void loggedRequestShowsInLogScreens() {
        Account account = signIn("447700900103", false);
        // The e-mail holds markup and an ampersand, so the log view can be checked to show it as
        // text.
        account.email = "<b>x</b> & y";
        View api = openTab("API");
        ((CheckBox) api.findViewById(R.id.log_api)).performClick();
        User.getInstance().requestStatusUpdate();
        waitForRequests();

        api.findViewById(R.id.log_api_button).performClick();
        // Each log screen is built from the intent the screen before it started, so the extras it
        // reads are the ones the app put there.
        APILogsActivity logs = Robolectric.buildActivity(APILogsActivity.class, nextStarted()).setup().get();
        ListView urls = (ListView) logs.findViewById(R.id.list);
        assertEquals("/rsim/account\n", row(urls, 0));
        urls.performItemClick(null, 0, 0);

        APILogsListActivity requests = Robolectric.buildActivity(APILogsListActivity.class, nextStarted()).setup().get();
        ListView uids = (ListView) requests.findViewById(R.id.list);
        assertEquals(1, uids.getAdapter().getCount());
        // The request's row must carry today's date in day.month.year form.
        assertTrue(row(uids, 0).contains(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        uids.performItemClick(null, 0, 0);

        APILogsViewActivity request = Robolectric.buildActivity(APILogsViewActivity.class, nextStarted()).setup().get();
        String text = ((TextView) request.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Response text: {") && text.contains("\"home_number\": \"447700900103\""));
        // The JSON as the log screen formats it, "/" escaped, one field a line
        assertTrue(text, text.contains("\"email\": \"<b>x<\\/b> & y\",\n"));
    }

    @Test
    public void currenciesTabListsCurrencyFormats() {
        signIn("447700900104", false);
        String texts = visibleTexts(openTab("Currencies"));
        // A currency row gives its code, two symbols and two sample prices, one a line; for RUB
        // the second symbol shows as the text null.
        assertTrue(texts, texts.contains("EUR\n€\nc\n€1.00\n50.0c\n"));
        assertTrue(texts, texts.contains("RUB\n₽\nnull\n"));
    }

    @Test
    public void paymentsTabSwitchesSandbox() {
        signIn("447700900105", false);
        CheckBox sandbox = (CheckBox) openTab("Payments").findViewById(R.id.payment_sandbox);
        assertFalse(sandbox.isChecked());
        sandbox.performClick();
        // The stored preference must change, not just the box, and a newly opened tab reads it
        // back as checked.
        assertTrue(new TopUpPreferences(RuntimeEnvironment.getApplication()).PAYMENT_SANDBOX.get());
        assertTrue(((CheckBox) openTab("Payments").findViewById(R.id.payment_sandbox)).isChecked());
    }

    /**
     * A fresh menu is created and prepared on each call, so the item's visibility follows the
     * current ADMIN value.
     */
    private static MenuItem debugItem(SettingsActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_debug);
    }

    /** Opens the debug screen from an admin's menu and shows the tab of that title. */
    private View openTab(String title) {
        User.getInstance().Preferences.ADMIN.set(true);
        SettingsActivity settings = start(SettingsActivity.class);
        settings.onOptionsItemSelected(debugItem(settings));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, nextStarted()).setup().get();
        ViewPager pager = (ViewPager) debug.findViewById(R.id.pager);
        int page = 0;
        while (!title.equals(pager.getAdapter().getPageTitle(page))) page++;
        pager.setCurrentItem(page);
        // Idling lets the pager create and attach the chosen page's fragment before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
        // position, so this tag finds the fragment of the chosen page.
        return debug.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    private static String row(ListView list, int position) {
        // Builds the row straight from the adapter with no recycled view and reads its shown
        // texts.
        return visibleTexts(list.getAdapter().getView(position, null, list));
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling delivers the spinner's selection callback, which writes the preference the test
        // reads next.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
