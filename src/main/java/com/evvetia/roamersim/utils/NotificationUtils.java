package com.evvetia.roamersim.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evvetia.roamersim.R;

/**
 * Posts the app's notifications.
 */
public class NotificationUtils {

    private static final int NOTIFICATION_ID = 1;

    private Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * Posts a notification that opens intent when tapped, or the app's start screen when
     * openApp is set. A newer one replaces the one shown.
     */
    public void sendNotification(String title, String message, Intent intent, boolean openApp) {
        if (openApp)
            intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
