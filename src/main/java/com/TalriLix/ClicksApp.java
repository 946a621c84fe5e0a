package com.TalriLix;

import android.app.Application;

import org.json.JSONObject;

/**
 * The app's Application: holds the FCM token and the push ID update that the FCM code shares.
 */
public class ClicksApp extends Application {
    public static String FCM_TOKEN = null;
    public static boolean isUpdatePushID = false;
    public static JSONObject UpdatePushIDData = null;
}
