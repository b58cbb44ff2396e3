package com.evvetia.library;

/**
 * Contains all the strings for process wide BroadcastIntent's, filters etc
 */

public class Intents {
    /**
     * Action of the update broadcast. BaseActivity and BaseFragment filter their receivers on it.
     */
    public static final String UPDATE_ACTIVITY_INTENT = "com.evvetia.library.intents.UPDATE_ACTIVITY";
}
