/*
 * Bridges a Cordova page to Firebase push: execute dispatches on the action string to fetch the
 * device token, unregister, store the token, and read or clear push state kept in static fields of
 * CommonUtils and ClicksApp. Fetching the token runs on the Cordova thread pool, saves the sender
 * ID in the default SharedPreferences and starts GPPRegistrationIntentService. The answer comes
 * back later through a local REGISTRATION_COMPLETE broadcast, which mRegistrationBroadcastReceiver
 * turns into success or error on registrationCallback. The receiver is registered in initialize
 * and removed in onDestroy, so getDeviceToken is answered only between those two calls.
 */
package com.TalriLix.FCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.TalriLix.ClicksApp;
import com.TalriLix.R;
import com.TalriLix.utils.CommonUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceTokenPlugin extends CordovaPlugin {
    /**
     * Log tag; it differs from the class name, so log filters must use this string.
     */
    private final String TAG = "FCMPushPlugin";
    /**
     * Keys in the default SharedPreferences. deleteSharedPreferences removes all five on
     * unregister, and the receiver reads SENT_TOKEN_KEY and REFRESH_TOKEN_KEY to decide between
     * success and error.
     */
    public static final String JS_CALLBACK_KEY = "JS_CALLBACK";
    public static final String SENDER_ID_KEY = "SENDER_ID";
    public static final String LAST_PUSH_KEY = "LAST_PUSH";
    public static final String SENT_TOKEN_KEY = "SENT_TOKEN_TO_SERVER";
    public static final String REFRESH_TOKEN_KEY = "REFRESH_TOKEN";

    /**
     * This string is both the IntentFilter action and the value onReceive compares against,
     * case-insensitively, so a broadcast sent under any other action never reaches the receiver.
     */
    public static final String REG_COMPLETE_BROADCAST_KEY = "REGISTRATION_COMPLETE"; //Do Not Modify!!!
    public static final String MSG_RECEIVED_BROADCAST_KEY = "MESSAGE_RECEIVED"; //Do Not Modify!!!
    /**
     * Action names passed to execute are compared with equals, so any change to a value breaks
     * JavaScript callers that still pass the old string.
     */
    public static final String REGISTER_FCM = "getDeviceToken";
    public static final String UNREGISTER_FCM = "unregister";
    public static final String CLEAR_PUSH_NOTIFICATION_CONTENT = "clearPushNotificationContent";
    public static final String GET_PUSH_NOTIFICATION = "getPushNotifcation";
    public static final String STORE_PUSH_ID = "storePushId";
    public static final String UPDATE_PUSH_ID_CM = "updatePushIdCM";

    /**
     * The most recent CallbackContext; the registration broadcast answers the getDeviceToken call's
     * own one, kept apart so that a later execute call doesn't replace it.
     */
    private CallbackContext callback = null;
    private CallbackContext registrationCallback = null;

    /**
     * Reads SENT_TOKEN_KEY and REFRESH_TOKEN_KEY from the default SharedPreferences. Either being
     * true counts as success and returns ClicksApp.FCM_TOKEN; both false gives an error.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                // With no pending getDeviceToken callback the broadcast is dropped, and
                // equalsIgnoreCase returns false for a null action.
                if(REG_COMPLETE_BROADCAST_KEY.equalsIgnoreCase(intent.getAction()) && registrationCallback != null){
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Missing keys default to false, so a broadcast that arrives before either
                    // flag is written reports an error.
                    boolean sentToken = sharedPreferences.getBoolean(SENT_TOKEN_KEY, false);
                    boolean refreshToken = sharedPreferences.getBoolean(REFRESH_TOKEN_KEY, false);
                    // If the token is successfully sent to server or is refreshed,
                    // send it back to javascript.
                    if(sentToken || refreshToken){
                        // send the token to JavaScript
                        registrationCallback.success(ClicksApp.FCM_TOKEN);
                        Log.d(TAG, "FCM Token received");
                    }
                    else{
                        registrationCallback.error("Error while getting token");
                    }
                }
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // register for registration complete broadcasts.
        if(mRegistrationBroadcastReceiver != null) {
            // The receiver stays registered until onDestroy, so each completed registration
            // answers the pending getDeviceToken callback.
            LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(REG_COMPLETE_BROADCAST_KEY));
        }
    }




    /**
     * Each call first stores its callback in this.callback, and unregisterFCM later answers
     * through that field. Recognised actions return true even when they report an error through
     * the callback. Unknown actions and caught exceptions return false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        try {
            this.callback = callback;
            if(REGISTER_FCM.equals(action)){
                // Overwritten by each getDeviceToken call, so only the latest such call gets the
                // broadcast's answer.
                registrationCallback = callback;
                // The preference write and the Play Services check run off the WebView thread.
                // execute returns true at once, and the result arrives later through the broadcast
                // or the error branch below.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The sender ID is persisted so that GPPInstanceIDListenerService can run
                        // registration again on a token refresh; without it, onNewToken skips that
                        // step.
                        editor.putString(SENDER_ID_KEY, cordova.getActivity().getString(R.string.sender_id)).apply();

                        // Without Play Services the registration service is never started and the
                        // callback gets an error.
                        if(CommonUtils.checkPlayServices(cordova)){
                            Intent intent = new Intent(cordova.getActivity(),GPPRegistrationIntentService.class);
                            intent.putExtra(SENDER_ID_KEY,cordova.getActivity().getString(R.string.sender_id));
                            // The answer to this call comes only from a REGISTRATION_COMPLETE
                            // broadcast picked up by the receiver, not from this method.
                            cordova.getActivity().startService(intent);
                        } else {
                            callback.error("Error while getting token");
                        }
                    }
                });
                return true;
            }
            else  if(GET_PUSH_NOTIFICATION.equals(action)){
                Log.d(TAG, "GET_PUSH_NOTIFICATION::"+CommonUtils.pushNotification);
                // If the flag is set, the content is sent as success, or success is sent with no
                // data when there is no content. If the flag is clear, the content or the fixed
                // message is sent as an error. Every branch resets the flag, and the content is
                // kept until clearPushNotificationContent runs.
                if (CommonUtils.pushNotification){
                    if (CommonUtils.notificationContent != null){
                        this.callback.success(CommonUtils.notificationContent);
                        CommonUtils.pushNotification = false;

                        Log.d(TAG, "GET_PUSH_NOTIFICATION:: pushNotification" + CommonUtils.pushNotification);
                    }else{
                        Log.d(TAG, "GET_PUSH_NOTIFICATION::"+CommonUtils.pushNotification);
                        this.callback.success();
                        CommonUtils.pushNotification = false;
                    }
                }else{
                    if (CommonUtils.notificationContent != null){
                        this.callback.error(CommonUtils.notificationContent);
                        CommonUtils.pushNotification = false;
                    }
                    else{
                        this.callback.error("Do not load messenger");
                        CommonUtils.pushNotification = false;
                    }
                }

                return true;
            }
            else if(UNREGISTER_FCM.equals(action)){
                // Preference removal and Firebase instance deletion run on the thread pool because
                // deleteInstanceId blocks on network I/O.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The preferences are removed first, so they are gone even if
                        // unregisterFCM then fails.
                        deleteSharedPreferences();
                        unregisterFCM();
                    }
                });
                return true;
            }
            //For clear content of the Push Notification
            else if(CLEAR_PUSH_NOTIFICATION_CONTENT.equals(action)){
                Log.d(TAG, "CLEAR_PUSH_NOTIFICATION_CONTENT::");
                // Succeeds only when there was content to clear, so a second clear in a row gets
                // the error.
                if (CommonUtils.notificationContent != null){
                    CommonUtils.notificationContent=null;
                    this.callback.success();
                }
                else{
                    this.callback.error("Notification content already empty");
                }
                return true;
            }
            else  if(STORE_PUSH_ID.equals(action)){
                Log.d(TAG, "STORE_PUSH_ID");
                // Success is sent without waiting for storeSharedPreferences to finish on the
                // thread pool. A null token stores nothing and gets the error.
                if (ClicksApp.FCM_TOKEN != null){
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            storeSharedPreferences();
                        }
                    });
                    this.callback.success();
                }else{
                    this.callback.error("FCM_TOKEN is null");
                }
                return true;
            }
            else  if(UPDATE_PUSH_ID_CM.equals(action)){
                Log.d(TAG, "UPDATE_PUSH_ID_CM");
                // Data is returned once and then cleared; if the flag is set but the data is null,
                // there is nothing to update.
                if(ClicksApp.isUpdatePushID){
                    if (ClicksApp.UpdatePushIDData != null){
                        this.callback.success(ClicksApp.UpdatePushIDData);
                        ClicksApp.isUpdatePushID = false;
                        ClicksApp.UpdatePushIDData = null;
                    } else {
                        this.callback.error("No need to update push ID to CM");
                    }
                }else{
                    this.callback.error("No need to update push ID to CM");
                }
                return true;

            }
            else{
                // Unknown actions report an error and return false, which Cordova treats as an
                // invalid action.
                callback.error("Action not Recognized.");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown inside the thread-pool runnables are not caught here, since those
            // runnables run after execute has returned.
            callback.error(e.getMessage());
        }
        return false;
    }

    /**
     * deleteInstanceId blocks until the instance ID and its tokens are deleted. An IOException
     * from it becomes an error carrying its localized message; otherwise the call reports success.
     * Either answer goes to this.callback, the one stored by the latest execute call.
     */
    private void unregisterFCM() {
        try {
            if(FirebaseInstanceId.getInstance().getInstanceId() != null){
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }
            callback.success("Successfully unregistered from FCM");
        } catch(IOException e) {
            e.printStackTrace();
            callback.error("Unable to unregister from FCM: " +e.getLocalizedMessage());
        }
    }
    /**
     * Removes the five plugin keys in one edit, and apply writes them asynchronously. Token_value,
     * written by storeSharedPreferences, is not among them and survives unregister.
     */
    private void deleteSharedPreferences() {
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        sharedPreferences.edit()
                .remove(DeviceTokenPlugin.SENDER_ID_KEY)
                .remove(DeviceTokenPlugin.JS_CALLBACK_KEY)
                .remove(DeviceTokenPlugin.LAST_PUSH_KEY)
                .remove(DeviceTokenPlugin.SENT_TOKEN_KEY)
                .remove(DeviceTokenPlugin.REFRESH_TOKEN_KEY)
                .apply();
    }
    /**
     * Saves ClicksApp.FCM_TOKEN under a literal key that matches none of the key constants above.
     */
    private void storeSharedPreferences() {
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Token_value", ClicksApp.FCM_TOKEN);
        editor.apply();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // When the page is finished loading, handle any stored pending push.
        if(id.equals("onPageFinished")) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            // Null when no push was stored, and in that case nothing is done.
            String lastPush = sharedPreferences.getString(LAST_PUSH_KEY, null);
            if(lastPush != null) {
                sendPushToJavascript(lastPush);
            }
        }
        // The superclass result is always returned, so handling onPageFinished here never consumes
        // the message.
        return super.onMessage(id, data);
    }

    private void unregisterBroadcastReceivers() {
        if(mRegistrationBroadcastReceiver != null ){
            LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
    }
    /**
     * The receiver is unregistered before superclass teardown, so no later broadcast reaches this
     * plugin.
     */
    @Override
    public void onDestroy() {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    /**
     * Logs the payload and removes LAST_PUSH_KEY, so a stored push is handled once; a null
     * argument leaves the preference untouched.
     */
    private void sendPushToJavascript(String jsonData) {

        Log.d(TAG, "sendPushToJavascript: "+jsonData);
        // Remove the stored push from shared preferences
        if (jsonData != null) {
            PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).edit().remove( LAST_PUSH_KEY).apply();
        }
    }
}
