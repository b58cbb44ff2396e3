package com.evvetia.library.api;

import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.preferences.SharedPreferenceHelper;
import com.evvetia.roamersim.RoamerTestCase;
import com.evvetia.roamersim.user.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import stubserver.Account;

import static org.junit.Assert.assertEquals;

public class HTTPRequestControllerTest extends RoamerTestCase {
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /** Error 100 re-syncs the clock from the server's English Date header, also in Russian. */
    @Test
    public void clockSkewResyncsInRussian() {
        Account account = signIn("447700900106", false);
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.setLanguage(app, "RU");
        APIPreferences prefs = new APIPreferences(new SharedPreferenceHelper(app, HTTPRequestController.PREFERENCE_NAME));
        prefs.SERVER_TIME_OFFSET.set(-3600000L);
        account.balance = 7.5;

        User.getInstance().requestStatusUpdate();
        waitForRequests();

        assertEquals(7.5, User.getInstance().Preferences.BALANCE.get(), 0);
        assertEquals(-40000L, prefs.SERVER_TIME_OFFSET.get(), 2000);
    }
}
