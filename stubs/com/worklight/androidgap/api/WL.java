/*
 * Stand-in for the Worklight host's WL client: initializes the web framework from the app's assets.
 */
package com.worklight.androidgap.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class WL {
    private static final String MAIN_HTML = "www/index.html";
    private static WL instance;

    public static void createInstance(Context context) {
        instance = new WL();
    }

    public static WL getInstance() {
        return instance;
    }

    /** The stand-in has no splash art to show. */
    public void showSplashScreen(Activity activity) {
    }

    /** Reports back on the main looper: SUCCESS when the main page is in the assets. */
    public void initializeWebFramework(final Context context, final WLInitWebFrameworkListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WLInitWebFrameworkResult result;
                try {
                    context.getAssets().open(MAIN_HTML).close();
                    result = new WLInitWebFrameworkResult(WLInitWebFrameworkResult.SUCCESS, "");
                } catch (IOException e) {
                    result = new WLInitWebFrameworkResult(WLInitWebFrameworkResult.FAILURE_INTERNAL,
                            "Missing " + MAIN_HTML + " in the application assets");
                }
                listener.onInitWebFrameworkComplete(result);
            }
        });
    }

    public String getMainHtmlFilePath() {
        return "file:///android_asset/" + MAIN_HTML;
    }
}
