/*
 * Fetches the Firebase instance ID token from an IntentService and signals completion with a local
 * "REGISTRATION_COMPLETE" broadcast. On success the listener stores the token in
 * ClicksApp.FCM_TOKEN and sets SENT_TOKEN_TO_SERVER to true in the default preferences. If
 * starting the request throws, it sets the flag to false, stores "PushID" and broadcasts as well.
 */
package com.TalriLix.FCM;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.TalriLix.ClicksApp;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class GPPRegistrationIntentService extends IntentService {

    private static final String TAG = "GPPRegIntentService";
    /**
     * Static, so the value assigned in the listener outlives this service instance.
     */
    private static String token;
    String test = "";

    public GPPRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getInstanceId is asynchronous: onHandleIntent returns once the listener is
            // registered, and onSuccess runs later. The catch below covers only exceptions thrown
            // while the request is started.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener( new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            test = "geer";
                            //Access the new device registration token from the result.
                            token =  instanceIdResult.getToken();
                            Log.i(TAG, "FCM Registration Token inside: " + token);
                            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
                            ClicksApp.FCM_TOKEN = token;
                            Log.i(TAG, "ClicksApp.FCM_TOKEN "+ClicksApp.FCM_TOKEN);

                            // Sent after FCM_TOKEN is set, so a receiver reacting to this action
                            // can already see the token.
                            Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
                            LocalBroadcastManager.getInstance(GPPRegistrationIntentService.this).sendBroadcast(registrationComplete);
                        }
                    });

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
            ClicksApp.FCM_TOKEN = "PushID";

            Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }
}
