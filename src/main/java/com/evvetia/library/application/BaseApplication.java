/*
 * Application subclass that, on creation, sets the default font, initializes the main database,
 * picks date and time formats from the device's 24-hour setting and then opens the application
 * preferences. The stored locale in those preferences drives setupLocale and both setLanguage
 * forms, and it starts the string built by getConfigHash. Preferences is assigned last in
 * onCreate, so none of those methods may run before it. Other components join the config hash
 * through a static provider list, and every sendUpdateBroadcast form ends in one broadcast with
 * the update action, optionally carrying extras.
 */
package com.evvetia.library.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.evvetia.library.Intents;
import com.evvetia.library.R;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Custom application class.
 *
 */

public class BaseApplication extends Application {

    /**
     * Null until onCreate finishes, so the locale and hash methods must not be called before then.
     */
    public ApplicationPreferences Preferences;

    public DateFormat mSystemDateFormat;
    public DateFormat mSystemTimeFormat;
    public DateFormat mSystemTimeFormatFull;

    @Override
    public void onCreate() {
        super.onCreate();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Roboto/Roboto-Regular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
        );

        MainDatabase.init(this);

        mSystemDateFormat = android.text.format.DateFormat.getDateFormat(this);
        // The 12-hour patterns are pinned to Locale.US, so the aa marker uses US text; the 24-hour
        // patterns use the default locale.
        if(android.text.format.DateFormat.is24HourFormat(this)) {
            mSystemTimeFormat = new SimpleDateFormat("HH:mm");
            mSystemTimeFormatFull = new SimpleDateFormat("HH:mm:ss");
        } else {
            mSystemTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
            mSystemTimeFormatFull = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
        }

        Preferences = new ApplicationPreferences(this);
    }

    /**
     * Chooses a language from LANGUAGES, whose first entry is the fallback, and applies it. A
     * non-empty stored locale is kept if listed; otherwise the device language is upper-cased and
     * checked the same way. With {"EN","DE"}, device language "de" gives "DE" and "fr" gives "EN".
     * LANGUAGES needs at least one entry.
     */
    protected void setupLocale(String[] LANGUAGES) {
        String localeToSet = Preferences.LOCALE.get();
        if(!TextUtils.isStringEmpty(localeToSet)) {
            if(!Arrays.asList(LANGUAGES).contains(localeToSet))
                localeToSet = LANGUAGES[0];
        } else {
            localeToSet = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
            try {
                if (!TextUtils.isStringEmpty(localeToSet)) {
                    localeToSet = localeToSet.toUpperCase();

                    if (!Arrays.asList(LANGUAGES).contains(localeToSet))
                        localeToSet = LANGUAGES[0];
                }
            } catch (Exception e) {
                localeToSet = LANGUAGES[0];
            }
        }

        setLanguage(this, localeToSet);
    }

    /**
     * Sets language to its default from preferences.
     * @param context context, could be from activity
     */
    public void setLanguage(Context context) {
        if(!TextUtils.isStringEmpty(Preferences.LOCALE.get())) {
            setLanguage(context, Preferences.LOCALE.get());
        }
    }

    /**
     * Sets language to passed one. Applies changes to passed context and saves them to preferences.
     * @param language string code of language
     */
    public void setLanguage(Context context, String language) {
        try {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            config.locale = locale;

            // setLayoutDirection exists only from API 17 on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                config.setLayoutDirection(locale);

            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

            Preferences.LOCALE.set(language);
        }catch (Exception e){}
    }

    /**
     * Only read and written through the accessors below; nothing in this class sets it.
     */
    boolean mApplicationActive = false;

    /**
     * Static and shared by every instance; providers are never removed, and one added twice
     * contributes its hash twice.
     */
    private static List<ConfigHashProvider> mConfigHashProviders = new ArrayList<>(1);

    public static void addConfigHashProvider(ConfigHashProvider listener) {
        mConfigHashProviders.add(listener);
    }

    /**
     * Starts from the stored locale and appends ";" plus each provider's hash in the order added.
     * Locale "EN" with one provider returning "USD" gives "EN;USD".
     */
    public String getConfigHash() {
        StringBuilder configHashBuilder = new StringBuilder(Preferences.LOCALE.get());

        for (ConfigHashProvider provider: mConfigHashProviders) {
            configHashBuilder.append(";").append(provider.getHash());
        }

        return configHashBuilder.toString();
    }

    public boolean isApplicationActive() {
        return mApplicationActive;
    }

    public void setApplicationActive(boolean mApplicationActive) {
        this.mApplicationActive = mApplicationActive;
    }

    public void sendUpdateBroadcast() {
        sendUpdateBroadcast((Bundle)null);
    }

    /**
     * A null or empty reason sends no extras, the same as the no-argument form.
     */
    public void sendUpdateBroadcast(String reason) {
        Bundle extras = null;
        if(!TextUtils.isStringEmpty(reason)) {
            extras = new Bundle();
            extras.putString("reason", reason);
        }
        sendUpdateBroadcast(extras);
    }

    public void sendUpdateBroadcast(Bundle extras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Intents.UPDATE_ACTIVITY_INTENT);

        if(extras != null)
            broadcastIntent.putExtras(extras);

        sendBroadcast(broadcastIntent);
    }

    public interface ConfigHashProvider {
        String getHash();
    }
}
