package com.evvetia.roamersim.framework.application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvirex.PushController;
import com.evvetia.library.RoamerLibrary;
import com.evvetia.library.api.APIController;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.currencies.CurrencyController;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.debug.DebugActivity;
import com.evvetia.roamersim.AppConfig;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.countries.CountriesDatabaseModule;
import com.evvetia.roamersim.debug.RoamerSIMFragment;
import com.evvetia.roamersim.user.User;

/**
 * The app's application class: sets up the library, the user, the API and push controllers.
 */
public class RoamerSIMApplication extends BaseApplication {

    private Tracker mTracker;

    private boolean mShowChatBubble = false;
    /**
     * True unless the dashboard or the chat is in front, so pushes arriving with no screen open notify.
     */
    private boolean mShowChatNotifications = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Library modules must be registered before the user and the API controller are made
        RoamerLibrary.init();
        MainDatabase.addModule(CountriesDatabaseModule.class);
        DebugActivity.addTab("roamersim", "RoamerSIM", RoamerSIMFragment.class);

        setupLocale(AppConfig.LANGUAGES);

        User.init(this);

        APIController apiController = APIController.init(this);
        apiController.addEnvironment("Production", "https://api.roamersim.example");
        apiController.setAuthenticator(User.getInstance());

        PushController.init(this, User.getInstance());

        // The bundled currencies until the server's list arrives
        CurrencyController currencyController = CurrencyController.getInstance(this);
        if (currencyController.getCurrentCurrency() == null)
            currencyController.processCurrencies();
    }

    /**
     * The app-wide Google Analytics tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        return mTracker;
    }

    public void setShowChatBubble(boolean show) {
        mShowChatBubble = show;
    }

    public void setShowChatNotifications(boolean show) {
        mShowChatNotifications = show;
    }

    public boolean getShowChatNotifications() {
        return mShowChatNotifications;
    }
}
