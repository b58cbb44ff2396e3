package com.evvetia.roamersim;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetia.library.api.APIController;
import com.evvetia.library.debug.DebugPreferences;
import com.evvetia.roamersim.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.Account;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one server stand-in for the whole run, the app pointed at it through the
 * Custom API environment, and waits for the requests that APIController runs on its own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoamerTestCase {
    protected static StubServer server;

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        DebugPreferences debugPreferences = new DebugPreferences(RuntimeEnvironment.getApplication());
        debugPreferences.API_ENVIRONMENT.set("Custom");
        debugPreferences.API_ENVIRONMENT_CUSTOM.set(server.getUrl());
    }

    /**
     * Each test gets a new application, whose onCreate initialises the app's singletons again: the
     * ones of the test before are let go here.
     */
    @After
    public void releaseSingletons() throws Exception {
        String[] singletons = {"com.evvetia.library.api.APIController", "com.evvetia.library.api.HTTPRequestController",
                "com.evvetia.library.databases.MainDatabase", "com.evvetia.library.currencies.CurrencyController",
                "com.evvetia.library.payments.PayPalHelper", "com.evvetia.roamersim.user.User",
                "com.evvetia.roamersim.AnalyticsHelper", "com.evvetia.roamersim.activities.topup.TopUpController",
                "com.evvetia.roamersim.support.SupportChatDatabase", "com.evvetia.roamersim.support.SupportChatController",
                "com.melvirex.PushController"};
        for (String name : singletons) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Signs the app in as a new account of the server stand-in, as registration would. */
    protected Account signIn(String phoneNumber, boolean withSim) {
        Account account = server.createAccount(phoneNumber, withSim);
        User user = User.getInstance();
        user.Preferences.AUTH_TOKEN.set(account.token);
        user.Preferences.AUTH_SECRET.set(account.secret);
        user.Preferences.AUTH_SUCCESS.set(true);
        user.requestStatusUpdate();
        waitForRequests();
        return account;
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        waitForRequests();
        return activity;
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until no request is running and nothing more is posted to it. */
    @SuppressWarnings("unchecked")
    protected static void waitForRequests() {
        try {
            Field field = APIController.class.getDeclaredField("mActiveRequests");
            field.setAccessible(true);
            List<Object> active = (List<Object>) field.get(APIController.getInstance());
            long end = System.currentTimeMillis() + 20000;
            int quiet = 0;
            while (quiet < 3 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
                boolean busy;
                synchronized (APIController.getInstance()) {
                    busy = !active.isEmpty();
                }
                quiet = busy ? 0 : quiet + 1;
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the shown TextViews (buttons included) under a view, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
