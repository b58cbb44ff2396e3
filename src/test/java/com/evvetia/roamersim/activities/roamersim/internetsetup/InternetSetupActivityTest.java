/*
 * Robolectric tests of InternetSetupActivity, which guides a paired SIM through the phone's
 * settings. simInPhone signs in, pairs the server account with SIM and refreshes the user status.
 * It also makes Robolectric's TelephonyManager report a ready SIM with the same serial, so the app
 * finds its paired SIM in the phone. Each test sets Settings.Global values and the active network
 * before or during the run. It then checks which container or warning text shows, what the roaming
 * button does, and whether check connection leads to MainActivity.
 */
package com.evvetia.roamersim.activities.roamersim.internetsetup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.activities.MainActivity;
import com.evvetia.roamersim.user.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InternetSetupActivityTest extends RoamerTestCase {
    /**
     * The same ICCID is given to the server account and used as the phone's SIM serial.
     */
    private static final String SIM = "8949101000000000045";

    /** Paired SIM in the phone, roaming on, mobile data: "Check connection" refreshes and opens the dashboard. */
    @Test
    public void checkConnectionOpensDashboard() {
        simInPhone("447700900230");
        // Roaming is switched on before the start, so the activity opens on the APN step rather
        // than the roaming step.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        InternetSetupActivity activity = start(InternetSetupActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apn_container).getVisibility());

        activity.findViewById(R.id.button_check_connection).performClick();
        waitForRequests();

        // A good check clears the flag that asks for the internet setup, and then the dashboard
        // opens.
        assertFalse(User.getInstance().Preferences.SHOW_INTERNET_SETUP.get());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Roaming off keeps the roaming page until it is on; without a connection it asks for mobile data, then airplane mode off. */
    @Test
    public void platformSettingsDecideWhatItAsks() {
        simInPhone("447700900231");
        Context app = RuntimeEnvironment.getApplication();
        // A null active network means no connection; mobile data is set off through its raw global
        // key.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        InternetSetupActivity activity = start(InternetSetupActivity.class);
        TextView warning = (TextView) activity.findViewById(R.id.internet_warning);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_roaming_container).getVisibility());
        assertEquals(activity.getString(R.string.internet_setup_request_turn_on_data), warning.getText().toString());

        // While roaming is still off, the button only shows the enable-roaming dialog. After the
        // setting is switched on, the same button moves on to the APN step.
        activity.findViewById(R.id.button_roaming_enabled).performClick();
        assertEquals(activity.getString(R.string.internet_setup_dialog_enable_roaming_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        activity.findViewById(R.id.button_roaming_enabled).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apn_container).getVisibility());

        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // The airplane-mode broadcast makes the activity re-read the settings. With mobile data on
        // but airplane mode on, the warning changes and check connection is disabled.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        waitForRequests();
        assertEquals(activity.getString(R.string.internet_setup_request_airplane_mode), warning.getText().toString());
        assertFalse(activity.findViewById(R.id.button_check_connection).isEnabled());
    }

    /** A signed-in account paired on the server with SIM, and that SIM in the phone. */
    private void simInPhone(String phone) {
        // The iccid is set on the server account before the status refresh, so the status the app
        // fetches already shows the pairing.
        signIn(phone, false).iccid = SIM;
        User.getInstance().requestStatusUpdate();
        waitForRequests();
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimSerialNumber(SIM);
    }
}
