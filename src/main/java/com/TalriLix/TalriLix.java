/*
 * Main Cordova activity. onCreate records the activity in a static field, shows the WL splash
 * screen and starts WL web framework initialisation, whose result arrives in
 * onInitWebFrameworkComplete. On success the main HTML page is loaded; on failure a dialog shows
 * the message and closes the activity. Every lifecycle override calls the matching Callback hook
 * before the superclass method.
 */
package com.TalriLix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dynatrace.android.callback.Callback;
import com.worklight.androidgap.api.WL;
import com.worklight.androidgap.api.WLInitWebFrameworkListener;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class TalriLix extends CordovaActivity implements WLInitWebFrameworkListener {
    /**
     * Set in each onCreate and never reset in this class. It is null only before the first
     * onCreate, which is why callers such as the token listener check it.
     */
    private static TalriLix myInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        myInstance = this;
        
        // The instance must be created before the getInstance calls that follow.
        WL.createInstance(this);
        WL.getInstance().showSplashScreen(this);
        WL.getInstance().initializeWebFramework(getApplicationContext(), this);
    }

    @Override
    public void onInitWebFrameworkComplete(WLInitWebFrameworkResult result) {
        // Any status other than SUCCESS leads to the failure dialog, and the page is never loaded.
        if (result.getStatusCode() == WLInitWebFrameworkResult.SUCCESS){
            // Launch the web framework
            super.loadUrl(WL.getInstance().getMainHtmlFilePath());
        }
        
        else {
            handleWebFrameworkInitFailure(result);
        
        }    
    }
    
    private void handleWebFrameworkInitFailure(WLInitWebFrameworkResult result) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setNegativeButton(
                R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            alertBuilder.setTitle(R.string.error);
            alertBuilder.setMessage(result.getMessage());
            // The dialog can't be cancelled, so Close, which finishes the activity, is the only
            // way out.
            alertBuilder.setCancelable(false).create().show();
        }

    public static TalriLix getMyInstance() {
        return myInstance;
    }

    /**
     * Stores the push token in the page's localStorage.
     */
    public void saveToWebStorage(final String token) {
        // evaluateJavascript must run on the UI thread, while onNewToken in the token listener is
        // called off it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote escapes the token into a JavaScript string literal, so quotes
                // or backslashes in it can't break the statement.
                appView.evaluateJavascript("localStorage.setItem('FCM_TOKEN', " + JSONObject.quote(token) + ");", null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Callback.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Callback.onPostCreate(this);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Callback.onStop(this);
        super.onStop();
    }
    
}
