/*
 * Sends analytics events to two backends, a Google Analytics Tracker through a shared singleton
 * and Localytics through static methods. getInstance swaps in the caller's Tracker on every call.
 * setScreenName records a screen view and remembers the screen name and category. Later track
 * calls fall back to that remembered category when they pass none. For example, after
 * setScreenName("Call Settings", "General"), track("Call Rates") sends category "General" and
 * action "Call Rates" with no label.
 */
package com.evvetia.roamersim;

import android.os.Build;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.evvetia.library.utils.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    private static AnalyticsHelper instance;

    /**
     * Each call replaces the shared instance's Tracker, so the most recent caller's Tracker
     * receives all later hits.
     */
    public static synchronized AnalyticsHelper getInstance(Tracker tracker) {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        instance.mTracker = tracker;
        return instance;
    }

    private Tracker mTracker;

    private String mScreenName;
    private String mScreenCategory;

    /**
     * screenName must not be null, because of the equals call. The category is cleared only when
     * the name changes, so re-entering the same screen keeps its category. A screen view hit is
     * sent on every call.
     */
    public void setScreenName(String screenName) {
        if (!screenName.equals(mScreenName)) {
            mScreenName = screenName;
            mScreenCategory = null;
        }
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The category must be set after the name, because setScreenName may clear it.
     */
    public void setScreenName(String screenName, String screenCategory) {
        setScreenName(screenName);
        setScreenCategory(screenCategory);
    }

    public void setScreenCategory(String category) {
        mScreenCategory = category;
    }

    public void track(String action) {
        track(action, null);
    }

    public void track(String action, String label) {
        track(null, action, label);
    }

    /**
     * Empty or null parts are left off the event. A missing category falls back to the current
     * screen category.
     */
    public void track(String category, String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        if (!TextUtils.isStringEmpty(category)) {
            eventBuilder.setCategory(category);
        } else if (!TextUtils.isStringEmpty(mScreenCategory)) {
            eventBuilder.setCategory(mScreenCategory);
        }
        if (!TextUtils.isStringEmpty(action)) {
            eventBuilder.setAction(action);
        }
        if (!TextUtils.isStringEmpty(label)) {
            eventBuilder.setLabel(label);
        }
        mTracker.send(eventBuilder.build());
    }

    public static void trackLocalytics(String eventName, String category) {
        trackLocalytics(eventName, category, null);
    }

    /**
     * Nothing is sent below API level 14. data is attached only when category is non-empty; with
     * an empty category the event is tagged without attributes.
     */
    public static void trackLocalytics(String eventName, String category, String data) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!TextUtils.isStringEmpty(category)) {
                Map<String, String> values = new HashMap<>();
                values.put("category", category);
                if (!TextUtils.isStringEmpty(data)) {
                    values.put("data", data);
                }
                Localytics.tagEvent(eventName, values);
            } else {
                Localytics.tagEvent(eventName);
            }
        }
    }
}
