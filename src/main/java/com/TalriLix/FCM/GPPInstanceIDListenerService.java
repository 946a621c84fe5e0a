/*
 * Handles Firebase token refreshes. Each new token is written into the running activity's
 * localStorage. When getDeviceToken has stored a sender ID, REFRESH_TOKEN_KEY is set and
 * GPPRegistrationIntentService is started again with that ID.
 */
package com.TalriLix.FCM;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.TalriLix.TalriLix;
import com.google.firebase.messaging.FirebaseMessagingService;

public class GPPInstanceIDListenerService extends FirebaseMessagingService{
    private static final String TAG = "GPPInstanceIDLS";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onTokenRefresh is coming");
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String senderId = sharedPreferences.getString(DeviceTokenPlugin.SENDER_ID_KEY,null);
        Log.d(TAG, "DeviceTokenPlugin.SENDER_ID_KEY::"+DeviceTokenPlugin.SENDER_ID_KEY);
        Log.d(TAG, "DeviceTokenPlugin.REFRESH_TOKEN_KEY::"+DeviceTokenPlugin.REFRESH_TOKEN_KEY);
        Log.d(TAG, "senderId::"+senderId);

        // The token goes to web storage even when no sender ID is stored, while the app runs.
        if (TalriLix.getMyInstance() != null) TalriLix.getMyInstance().saveToWebStorage(token);
        // A new token was issued, so run the registration again.
        if(senderId != null){
            // This flag lets the plugin's receiver treat the next REGISTRATION_COMPLETE as success
            // even while SENT_TOKEN_KEY is false.
            sharedPreferences.edit().putBoolean(DeviceTokenPlugin.REFRESH_TOKEN_KEY ,true).apply();
            Intent intent = new Intent(this,GPPRegistrationIntentService.class);
            intent.putExtra(DeviceTokenPlugin.SENDER_ID_KEY, senderId);
            startService(intent);
        }
    }
}
