package com.TalriLix.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.TalriLix.R;
import com.TalriLix.TalriLix;

import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

/**
 * Play services check, and the push notification and its content that the page asks for.
 */
public class CommonUtils {
    public static final String CHANNEL_ID = "messenger";
    public static final String MESSENGER_COUNT_KEY = "messenger_count";
    public static boolean pushNotification = false;
    public static JSONObject notificationContent = null;
    public static String pushNotificationbody = null;
    public static String pushNotificationtitle = null;

    /**
     * Whether Google Play services is installed.
     */
    public static boolean checkPlayServices(CordovaInterface cordova) {
        try {
            cordova.getActivity().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void buildNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Posts the message with the stored title; tapping it opens the app.
     */
    public static void createMsgNotification(Context context, String body) {
        Intent intent = new Intent(context, TalriLix.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(pushNotificationtitle)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), notification);
        pushNotification = true;
    }

    /**
     * Counts the unread messenger messages and, when the app runs, hands count, body and sent time
     * to the page.
     */
    public static void notifyJsMessengerCount(Context context, String body, long sentTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = preferences.getInt(MESSENGER_COUNT_KEY, 0) + 1;
        preferences.edit().putInt(MESSENGER_COUNT_KEY, count).apply();
        final TalriLix activity = TalriLix.getMyInstance();
        if (activity != null) {
            final String script = "notifyMessengerCount(" + count + ", " + JSONObject.quote(body) + ", " + sentTime + ");";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.appView.evaluateJavascript(script, null);
                }
            });
        }
    }
}
