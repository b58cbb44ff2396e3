/*
 * Checks how HTTPRequestController copes with a clock gap while the app language is Russian, and
 * with a 401 to a POST that has a body, using the stub server's accounts.
 */
package com.evvetia.library.api;

import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.data.APIObject;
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
    /**
     * JUnit builds a new instance for each test, so this holds the default locale from before each
     * test; restoreLocale puts it back after a test switches language.
     */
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
        // Starts from an offset of minus one hour; the assertion expects it replaced by about -40
        // seconds, within 2 seconds.
        prefs.SERVER_TIME_OFFSET.set(-3600000L);
        account.balance = 7.5;

        User.getInstance().requestStatusUpdate();
        waitForRequests();

        // The balance arriving shows that the status request succeeded despite the initial clock
        // gap.
        assertEquals(7.5, User.getInstance().Preferences.BALANCE.get(), 0);
        assertEquals(-40000L, prefs.SERVER_TIME_OFFSET.get(), 2000);
    }

    /** A 401 to a POST with a body, which the JDK gives no error stream, fails with the status. */
    @Test
    public void wrongSecretFailsWithStatus() {
        signIn("447700900161", false);
        User.getInstance().Preferences.AUTH_SECRET.set("0123456789abcdef0123456789abcdef01234567");
        APIObject data = new APIObject(1);
        data.put("email", "roamer@example.com");
        // An array so the anonymous callback can write to it; -1 means onFail never ran.
        final int[] error = {-1};

        APIController.getInstance().makeRequest(com.evvetia.roamersim.api.Account.CHANGE_EMAIL, data, new APICallback<Object>() {
            @Override
            public void onFail(APIRequest request, int errorCode) {
                error[0] = errorCode;
            }
        });
        waitForRequests();

        assertEquals(401, error[0]);
    }
}
