/*
 * Handles Firebase Cloud Messaging callbacks. On a new token it saves the token under
 * "Token_value" in the "TOKEN" preferences, puts an old/new pair into ClicksApp statics and hands
 * the token to a running TalriLix instance. On each message it reads cmId and messenger_domain
 * from the default preferences and posts a read acknowledgement when both are present and the
 * message has a non-empty messageId. It then copies the data payload into JSON and publishes body,
 * title and that JSON through CommonUtils statics before notifying. The acknowledgement runs
 * synchronously: buidHTTPParam builds the form string, setPostRequestContent writes it, then the
 * response is read.
 */
package com.TalriLix.FCM;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.TalriLix.ClicksApp;
import com.TalriLix.TalriLix;
import com.TalriLix.utils.CommonUtils;
import com.dynatrace.android.callback.Callback;
import com.google.common.io.ByteStreams;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GPPListenerService extends FirebaseMessagingService {

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    private final String TAG = "GPPListenerService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken: " + token);

        SharedPreferences sharedPreferences = getSharedPreferences("TOKEN", MODE_PRIVATE);
        // Read before the put below, so the previous token, null on first install, is kept for
        // oldPushId.
        String oldTokenValue = sharedPreferences.getString("Token_value", null);
        Log.d(TAG, "onNewToken oldtoken: " + oldTokenValue);

        Log.d(TAG, "onNewToken inside to update new token: " + token);
        SharedPreferences.Editor editor = getSharedPreferences("TOKEN", MODE_PRIVATE).edit();
        editor.putString("Token_value", token);
        editor.apply();

        // Set together with UpdatePushIDData, so the old/new pair stays available in ClicksApp
        // statics after this callback returns.
        ClicksApp.isUpdatePushID = true;
        JSONObject jsonObject = new JSONObject();
        try{
            // JSONObject.put with a null value removes the key, so on first install the object
            // holds only newPushId.
            jsonObject.put("oldPushId", oldTokenValue);
            jsonObject.put("newPushId", token);
            ClicksApp.UpdatePushIDData = jsonObject;
            Log.d(TAG, "on update push ID, on newToken jsonObject" + ClicksApp.UpdatePushIDData.toString());
            // The page gets the token only while the app runs.
            if (TalriLix.getMyInstance() != null) TalriLix.getMyInstance().saveToWebStorage(token);
        }catch(JSONException ex){
            Log.d(TAG, "on update push ID, on newToken jsonObject exception" + ex);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences preferences;
        Log.d(TAG, "Entered into the onMessageReceived");
        Log.d(TAG, "From:" + remoteMessage.getFrom());
        Log.d(TAG, "Message data payload:" + remoteMessage.getData());

        JSONObject jsonObectMsg = new JSONObject();

        String notBody = null;
        String notTitle = null;
        String cmId = null;
        String messengerDomain = null;


        Log.d(TAG, "Going to fetch data from shared preferences!!!");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {

            // null when the key is absent, so the later null checks skip the acknowledgement.
            cmId = preferences.getString("cmId", null);
            messengerDomain = preferences.getString("messenger_domain", null);

            Log.d(TAG, "SharedPreferences cmId:"+cmId);
            Log.d(TAG, "SharedPreferences messenger_domain:"+messengerDomain);
        } else {
            Log.d(TAG, "SharedPreferences is null");
        }

        /** Check if message contains the data payload  */
        if (remoteMessage != null && remoteMessage.getData().size() > 0) {

            /** Need to invoke CM web service if valid id is passed in the FCM message only */
            if(cmId != null && messengerDomain != null && remoteMessage.getData().get("messageId") != null && !remoteMessage.getData().get("messageId").isEmpty()){
                // The POST runs on the calling thread, so the notification below is built only
                // after the acknowledgement returns or fails.
                updateCMOncePushReceived(remoteMessage.getData().get("messageId"),cmId,messengerDomain);
            } else {
                Log.d(TAG, "refCode data:"+remoteMessage.getData().get("refCode"));
                Log.d(TAG, "cmId:"+cmId);
                Log.d(TAG, "messenger_domain:"+messengerDomain);
            }

            // Each data entry is copied as a string, including google.sent_time if present.
            for (String key : remoteMessage.getData().keySet()) {
                try {
                    jsonObectMsg.put(key, remoteMessage.getData().get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Stay null if the data payload lacks "body" or "title"; the notification still goes out.
            notBody = remoteMessage.getData().get("body");
            notTitle = remoteMessage.getData().get("title");
            Log.d(TAG, "Sending JSON:" + jsonObectMsg.toString());
        }

        // getLong parses a numeric string, so a stored "12345" yields 12345. A missing or
        // non-numeric value throws, the exception is ignored, and sentTime stays 0.
        long sentTime = 0L;
        try {
            sentTime = jsonObectMsg.getLong("google.sent_time");
        } catch (JSONException e) {
        }

        // These statics are overwritten on every message, so they hold only the latest payload.
        // With an empty data payload they become null and an empty JSON object.
        CommonUtils.pushNotificationbody = notBody;
        CommonUtils.pushNotificationtitle = notTitle;

        Log.d(TAG, "body"+CommonUtils.pushNotificationbody);
        Log.d(TAG, "title"+CommonUtils.pushNotificationtitle);
        CommonUtils.notificationContent = jsonObectMsg;

        // Runs in this order on every message: channel setup, then the notification with the body,
        // then the messenger count with the sent time.
        CommonUtils.buildNotificationChannel(this);
        CommonUtils.createMsgNotification(this,notBody);
        CommonUtils.notifyJsMessengerCount(this, notBody, sentTime);
    }

    private void updateCMOncePushReceived(String messageId,String cmId,String messengerDomain) {
        Log.d(TAG, "Entered into the updateCMOncePushReceived");
            try {
                // messengerDomain is used as is, so a domain D gives D + "/CMService/msgRead.do".
                // A value without a scheme makes new URL throw, and the catch below logs it.
                URL url = new URL(messengerDomain + "/CMService/msgRead.do");
                Log.d(TAG, "Request URL: " + url.toString());

                String urlParameters = buidHTTPParam(messageId,cmId);

                Log.d(TAG, "urlParameters: " + urlParameters);
                // buidHTTPParam returns an empty string only when its own try failed, so the
                // request is skipped in that case.
                if (!urlParameters.isEmpty()) {
                    // The connection is wrapped for Firebase Performance tracing and registered
                    // with Callback before use. The cast to HttpURLConnection relies on an http or
                    // https URL.
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    Callback.openConnection(urlConnection);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                    // Output mode and POST must be set before setPostRequestContent writes the
                    // body.
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");

                    setPostRequestContent(httpURLConnection, urlParameters);
                    httpURLConnection.connect();

                    Log.d(TAG, "Connection enabled successfully!!!");

                    // Reading the response completes the request. An exception here, such as from
                    // an HTTP error status, goes to the outer catch.
                    InputStream inputStream = Callback.getInputStream(httpURLConnection);
                    if (inputStream != null) {
                        String responseData = new String(ByteStreams.toByteArray(Callback.getInputStream(httpURLConnection)));
                        Log.d(TAG, "Response status: " + httpURLConnection.getResponseMessage());
                        Log.d(TAG, "Response Data: " + responseData);
                        inputStream.close();
                    } else {
                        Log.d(TAG, "InputStream is null");
                    }
                    httpURLConnection.disconnect();
                } else {
                    Log.d(TAG, "urlParameters is empty!!!");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.d(TAG, "updateCMOncePushReceived Exception!!!");
            }
    }

    /*
        Function used to build the form parameter string with all the required parameters which
        needs to be posted to the CM server
     */
    private String buidHTTPParam(String messageId, String cmId) {
        String httpParam = "";
        // Sent if the package manager or package info is unavailable.
        String appVersion = "1.0.0";
        try {
            if (getPackageManager() != null) {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (info != null) {
                    appVersion = info.versionName;
                }
            }
            Log.d(TAG, "Start -- Parameter to acknowledgement to CM --");
            Log.d(TAG, "versionName:"+appVersion);
            Log.d(TAG, "messageId:"+messageId);
            Log.d(TAG, "appCode:1");
            Log.d(TAG, "cmId:"+cmId);
            Log.d(TAG, "End -- Parameter to acknowledgement to CM --");
            // For example, cmId "42", version "2.3" and messageId "m7" give
            // cmId=42&appCode=1&appVersion=2.3&messageId=m7.
            httpParam = "cmId=" + cmId+ "&appCode=1"+ "&appVersion=" + appVersion + "&messageId="+messageId;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "buidJsonObject Exception!!!");
        }
        return httpParam;
    }

    /*
        Function used to post the data to the server
        This method writes the parameter string to the httpURLConnection
     */
    private void setPostRequestContent(HttpURLConnection conn,String urlParameters) {

            try {
                // Closing the writer flushes it and closes the underlying stream, so the body is
                // complete before the caller reads the response. An IOException is only logged,
                // and the caller goes on to connect.
                OutputStream mOutputStream = Callback.getOutputStream(conn);
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(mOutputStream, "UTF-8"));
                writer.write(urlParameters);
                writer.flush();
                writer.close();
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "setPostRequestContent Exception!!!");
            }
    }
}
