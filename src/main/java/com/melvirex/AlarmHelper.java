/*
 * Schedules the two wake-up alarms that drive the push connection, a ping alarm and a reconnect
 * alarm, each a PendingIntent that starts PushService with the PING or CONNECT action from
 * PushIntents. Both use request code 0 and an explicit intent, so a FLAG_NO_CREATE lookup finds
 * the one already scheduled, which is how isPingIntervalSet and the cancel methods detect it. Each
 * start method cancels the previous alarm first, so starting again replaces an alarm rather than
 * adding one.
 */
package com.melvirex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AlarmHelper {
    String TAG = "Push Service Alarm Helper";
    Context mContext;
    AlarmManager mAlarmManager;
    /**
     * Delay in milliseconds before the ping alarm fires; it is 310000 (5 minutes plus 10 seconds)
     * until a server heartbeat replaces it.
     */
    private int mPingInterval = PushConfig.PUSH_NODE_PING_INTERVAL;

    public AlarmHelper(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void setPingIntervalValue(int ping_interval) {
        Log.e(TAG, "setPingIntervalValue");
        // Adds the 10000 ms restart margin to the server heartbeat, e.g. a heartbeat of 60000
        // gives 70000. An alarm that is already scheduled is rescheduled with the new delay;
        // otherwise the value applies on the next start.
        mPingInterval = ping_interval + PushConfig.PUSH_NODE_RESTART_INTERVAL;
        if (isPingIntervalSet()) {
            Log.e(TAG, "Ping interval was already set! Resetting to new interval: " + mPingInterval);
            startPingInterval();
        }
    }

    public void cancelPingInterval() {
        Log.e(TAG, "cancelPingInterval");
        PendingIntent operation = PendingIntent.getService(mContext, 0, PushIntents.getIntent(mContext, PushIntents.Action.PING), PendingIntent.FLAG_NO_CREATE);
        if(operation != null) {
            mAlarmManager.cancel(operation);
            // Cancelling the PendingIntent itself, not just the alarm, makes later FLAG_NO_CREATE
            // lookups return null.
            operation.cancel();
        }
    }

    public boolean isPingIntervalSet() {
        return PendingIntent.getService(mContext, 0, PushIntents.getIntent(mContext, PushIntents.Action.PING), PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void startPingInterval() {
        Log.e(TAG, "startPingInterval");
        cancelPingInterval();
        PendingIntent operation = PendingIntent.getService(mContext, 0, PushIntents.getIntent(mContext, PushIntents.Action.PING), PendingIntent.FLAG_NO_CREATE);
        if(operation == null) {
            operation = PendingIntent.getService(mContext, 0, PushIntents.getIntent(mContext, PushIntents.Action.PING), PendingIntent.FLAG_UPDATE_CURRENT);
            // From KitKat on, plain set() is inexact, so setExact keeps the ping on time.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mPingInterval, operation);
            else
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mPingInterval, operation);
        }
    }

    public void cancelConnectInterval() {
        Log.e(TAG, "cancelConnectInterval");
        PendingIntent operation = PendingIntent.getService(mContext, 0, PushIntents.getIntent(mContext, PushIntents.Action.CONNECT), PendingIntent.FLAG_NO_CREATE);
        if(operation != null) {
            mAlarmManager.cancel(operation);
            operation.cancel();
        }
    }

    public void startConnectInterval() {
        Log.e(TAG, "startConnectInterval");
        cancelConnectInterval();
        PendingIntent operation = PendingIntent.getService(mContext, 0, PushIntents.getIntent(mContext, PushIntents.Action.CONNECT), PendingIntent.FLAG_UPDATE_CURRENT);
        // On KitKat and later the reconnect may fire anywhere from 10 to 20 seconds from now,
        // because the window length equals the 10000 ms delay.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PushConfig.PUSH_NODE_RESTART_INTERVAL, operation);
        else
            mAlarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PushConfig.PUSH_NODE_RESTART_INTERVAL, PushConfig.PUSH_NODE_RESTART_INTERVAL, operation);
    }
}
