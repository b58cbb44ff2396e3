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

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.roamersim.myplans.MyPlansActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RoamerTestCase {

    /** With its SIM in the phone: SIM active, empty circles; a pull shows the new plan and balance; rows open. */
    @Test
    public void dashboardShowsPlanCirclesAndRows() throws Exception {
        Account account = signIn("447700900301", true);
        putSimInPhone(account.iccid);
        MainActivity activity = start(MainActivity.class);

        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your SIM is active"));
        assertEquals("", drawn(activity, R.id.circle_display_data));
        assertEquals("€", drawn(activity, R.id.circle_display_credits));
        String texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.startsWith("No data plan\nNo data\nNo credit\nMy plans\nCall settings\n"));
        assertTrue(texts, texts.endsWith("Share Roamer SIM\nLive chat\n1\n"));

        Account.Bundle bundle = new Account.Bundle();
        bundle.country = "GB";
        bundle.active = true;
        bundle.package_data = 1024000;
        bundle.data_left = 512000;
        account.bundles.add(bundle);
        account.balance = 12.5;
        account.balanceMax = 20;
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
        waitForRequests();

        assertEquals("500.00 MB", drawn(activity, R.id.circle_display_data));
        assertEquals("12.50 €", drawn(activity, R.id.circle_display_credits));
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).startsWith("GB data plan: 1000 MB\nMy plans\n"));
        ViewGroup rows = activity.findViewById(R.id.main_settings_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (visibleTexts(rows.getChildAt(i)).equals("My plans\n")) rows.getChildAt(i).performClick();
        }
        assertEquals(MyPlansActivity.class.getName(), nextStarted().getComponent().getClassName());

        activity.findViewById(R.id.plus_data).performClick();
        MaterialDialog more = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("MORE:\n" + visibleTexts(more.getWindow().getDecorView()));
        more.getListView().performItemClick(null, 0, 0);
        waitForRequests();
        Intent next = nextStarted();
        System.out.println("NEXT " + next + " " + next.getExtras());
    }

    private static void putSimInPhone(String iccid) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber(iccid);
    }

    /** The texts a view draws, as the screen shows them. */
    private static String drawn(MainActivity activity, int id) {
        final StringBuilder texts = new StringBuilder();
        activity.findViewById(id).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.append(text).append(' ');
            }
        });
        return texts.toString().trim();
    }
}
