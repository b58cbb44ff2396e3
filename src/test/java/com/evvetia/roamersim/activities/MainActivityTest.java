/*
 * Robolectric tests for the dashboard. Each test signs in, optionally makes the phone report the
 * account's SIM, starts the main screen and compares what it lists and draws against the account.
 * After changing the account, the first test fires the pull-to-refresh listener by reflection to
 * reload the data. The circle widgets paint their text on a canvas instead of holding it in
 * TextViews, so drawn captures the strings passed to drawText. tapRow presses a settings row by
 * its exact visible title.
 */
package com.evvetia.roamersim.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.DataBundlePurchaseActivity;
import com.evvetia.roamersim.activities.roamersim.myplans.MyPlansActivity;
import com.evvetia.roamersim.framework.activity.selectionactivity.SelectionActivityAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RoamerTestCase {

    /**
     * With its SIM in the phone: SIM active, empty circles; a pull shows the new plan and balance; rows
     * open their screen or say the SIM is connected; the data "+" offers to top the plan up.
     */
    @Test
    public void dashboardShowsPlanCirclesAndRows() throws Exception {
        Account account = signIn("447700900301", true);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM whose serial matches the account's ICCID is what this test relies on to get
        // the "SIM active" dialog now and the "Already connected" answer later.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber(account.iccid);
        MainActivity activity = start(MainActivity.class);

        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your SIM is active"));
        // With no plan, the data circle draws no text at all, while the credit circle still draws
        // the currency sign.
        assertEquals("", drawn(activity, R.id.circle_display_data));
        assertEquals("€", drawn(activity, R.id.circle_display_credits));
        String texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.startsWith("No data plan\nNo data\nNo credit\nMy plans\nCall settings\n"));
        assertTrue(texts, texts.endsWith("Share Roamer SIM\nLive chat\n1\n"));

        Account.Bundle bundle = new Account.Bundle();
        bundle.country = "GB";
        bundle.active = true;
        // The sizes read as kilobytes. 1024000 / 1024 gives the "1000 MB" plan label, and 512000 /
        // 1024 gives the "500.00 MB" left in the circle.
        bundle.package_data = 1024000;
        bundle.data_left = 512000;
        account.bundles.add(bundle);
        account.balance = 12.5;
        // balanceMax gives the credit circle its full scale. The balance of 12.5 is drawn with two
        // decimals as "12.50 €".
        account.balanceMax = 20;
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter.
        // Reflection reaches it so a refresh can be fired without simulating a swipe gesture. If
        // the support library renamed that field, this line would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
        waitForRequests();

        assertEquals("500.00 MB", drawn(activity, R.id.circle_display_data));
        assertEquals("12.50 €", drawn(activity, R.id.circle_display_credits));
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).startsWith("GB data plan: 1000 MB\nMy plans\n"));
        tapRow(activity, "My plans");
        assertEquals(MyPlansActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapRow(activity, "Reconnect SIM");
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Already connected"));

        // The "+" beside the data circle opens a list of choices. Position 0 tops up the active
        // plan's country and shows that country by name.
        activity.findViewById(R.id.plus_data).performClick();
        ListView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        View topUpPlan = choices.getAdapter().getView(0, null, choices);
        assertEquals("Top up United Kingdom\n", visibleTexts(topUpPlan));
        choices.performItemClick(topUpPlan, 0, 0);
        waitForRequests();
        Intent purchase = nextStarted();
        assertEquals(DataBundlePurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The purchase screen receives the chosen country as a SelectionActivityAdapter.Item extra
        // named "item", whose value is the ISO code.
        assertEquals("GB", ((SelectionActivityAdapter.Item) purchase.getSerializableExtra("item")).value);
    }

    /** An active plan of a country the local country table lacks shows as a bonus plan without a flag. */
    @Test
    public void planOfUnknownCountryShowsAsBonusPlan() {
        Account account = signIn("447700900701", true);
        Account.Bundle bundle = new Account.Bundle();
        // XX is absent from the local country table. That absence produces the "Bonus" label and
        // the hidden flag.
        bundle.country = "XX";
        bundle.active = true;
        bundle.package_data = 1024000;
        bundle.data_left = 512000;
        account.bundles.add(bundle);
        // The account is changed before the activity starts, so a plain status refresh replaces
        // the pull-to-refresh used in the first test.
        CallsActivityTest.refreshStatus();
        MainActivity activity = start(MainActivity.class);

        assertEquals("Bonus data plan: 1000 MB", ((TextView) activity.findViewById(R.id.current_bundle_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.current_bundle_flag).getVisibility());
    }

    private static void tapRow(MainActivity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.main_settings_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row matches only when its visible texts are exactly the title plus a newline, so a
            // row with any extra text is never matched. Every matching row is clicked, and finding
            // no match does nothing.
            if (visibleTexts(rows.getChildAt(i)).equals(title + "\n")) rows.getChildAt(i).performClick();
        }
        waitForRequests();
    }

    /** The texts a view draws, as the screen shows them. */
    private static String drawn(MainActivity activity, int id) {
        final StringBuilder texts = new StringBuilder();
        // An anonymous Canvas over a 100 by 100 bitmap records each call to drawText(String,
        // float, float, Paint). Text drawn through any other drawText overload would not be
        // captured.
        activity.findViewById(id).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.append(text).append(' ');
            }
        });
        // Texts are joined with single spaces and trim drops the last one, so a view that draws
        // nothing yields an empty string.
        return texts.toString().trim();
    }
}
