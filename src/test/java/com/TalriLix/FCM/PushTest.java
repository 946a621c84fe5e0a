/*
 * Robolectric tests drive DeviceTokenPlugin through the web view's exec with numbered callback
 * IDs, feed tokens and messages straight to the FCM listener services, and then check answers,
 * shared preferences, evaluated JavaScript and notifications. setUp clears static state left by
 * earlier tests and builds a fresh activity. exec and await turn the plugin's asynchronous answers
 * into return values by running any started services and idling the main looper until a result
 * shows up. Helpers fake an installed Play services package and an app that is not running.
 */
package com.TalriLix.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.TalriLix.ClicksApp;
import com.TalriLix.R;
import com.TalriLix.TalriLix;
import com.TalriLix.utils.CommonUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** DeviceTokenPlugin as the page calls it, and the FCM services as FCM calls them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<TalriLix> controller;
    private TalriLix activity;
    private SharedPreferences prefs;
    private int calls;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new application, but LocalBroadcastManager's singleton would keep the
        // receivers of activities that earlier tests left running.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These statics outlive each test's application, so a token or pending content left by an
        // earlier test would change the answers checked here.
        ClicksApp.FCM_TOKEN = null;
        ClicksApp.isUpdatePushID = false;
        ClicksApp.UpdatePushIDData = null;
        CommonUtils.pushNotification = false;
        CommonUtils.notificationContent = null;
        controller = Robolectric.buildActivity(TalriLix.class).setup();
        activity = controller.get();
        // Idling the main looper runs the tasks that setup posted, so the activity is ready before
        // the first exec.
        shadowOf(Looper.getMainLooper()).idle();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void getDeviceTokenAnswersTheFcmToken() throws Exception {
        // a registration broadcast with no getDeviceToken call pending is dropped
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DeviceTokenPlugin.REG_COMPLETE_BROADCAST_KEY));
        shadowOf(Looper.getMainLooper()).idle();
        installPlayServices();
        // Called directly rather than through exec so the test does not wait yet; this call takes
        // callback cb1, and the exec below takes cb2.
        activity.appView.exec("DeviceTokenPlugin", "getDeviceToken", "cb" + ++calls, "[]");
        // a call made while registration runs keeps its own answer
        assertEquals("ERROR Do not load messenger", exec("getPushNotifcation", 0));
        // await runs the registration service this call started and waits up to five seconds for
        // cb1.
        String result = await("cb1", 5000);
        assertNotNull(ClicksApp.FCM_TOKEN);
        assertEquals("OK " + ClicksApp.FCM_TOKEN, result);
        assertEquals("ERROR Do not load messenger", activity.appView.getResult("cb2"));
    }

    @Test
    public void unregisterClearsPreferencesAndDeletesTheInstanceId() throws Exception {
        installPlayServices();
        // first is the whole answer, "OK " plus the token, so the inequality below compares
        // tokens.
        String first = exec("getDeviceToken", 5000);
        assertEquals("OK Successfully unregistered from FCM", exec("unregister", 5000));
        assertFalse(prefs.contains(DeviceTokenPlugin.SENDER_ID_KEY));
        assertFalse(prefs.contains(DeviceTokenPlugin.SENT_TOKEN_KEY));
        String second = exec("getDeviceToken", 5000);
        assertTrue(second.startsWith("OK "));
        assertNotEquals(first, second);
    }

    @Test
    public void storePushIdStoresTheToken() throws Exception {
        // Before any registration FCM_TOKEN is null, as setUp left it.
        assertEquals("ERROR FCM_TOKEN is null", exec("storePushId", 0));
        installPlayServices();
        exec("getDeviceToken", 5000);
        assertEquals("OK ", exec("storePushId", 0));
        // Polls up to 100 times at 10 ms, about a second, for the key before comparing, since the
        // answer can come back before the value is stored.
        for (int i = 0; i < 100 && !prefs.contains("Token_value"); i++) {
            Thread.sleep(10);
        }
        assertEquals(ClicksApp.FCM_TOKEN, prefs.getString("Token_value", null));
    }

    @Test
    public void newTokenIsStoredAndPublishedOnceForCm() throws Exception {
        assertEquals("ERROR No need to update push ID to CM", exec("updatePushIdCM", 0));
        GPPListenerService service = Robolectric.buildService(GPPListenerService.class).create().get();
        // Two tokens arrive in a row: the stored value and the script carry only the last, while
        // the report names A as the old ID.
        service.onNewToken("A");
        service.onNewToken("B");
        assertEquals("B", activity.getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("Token_value", null));
        assertEquals("localStorage.setItem('FCM_TOKEN', \"B\");", lastScript());
        assertEquals("OK {\"oldPushId\":\"A\",\"newPushId\":\"B\"}", exec("updatePushIdCM", 0));
        assertEquals("ERROR No need to update push ID to CM", exec("updatePushIdCM", 0));
        // a token that comes while the app doesn't run is still stored
        noRunningApp();
        service.onNewToken("C");
        assertEquals("C", activity.getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("Token_value", null));
    }

    @Test
    public void instanceIdNewTokenRerunsRegistrationOnceASenderIdIsSaved() throws Exception {
        GPPInstanceIDListenerService service = Robolectric.buildService(GPPInstanceIDListenerService.class).create().get();
        // No sender ID is saved yet, so the token is published to the page but no service is
        // started.
        service.onNewToken("A");
        assertEquals("localStorage.setItem('FCM_TOKEN', \"A\");", lastScript());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Without Play services getDeviceToken is refused, but its sender ID is saved.
        assertEquals("ERROR Error while getting token", exec("getDeviceToken", 5000));
        assertEquals(activity.getString(R.string.sender_id), prefs.getString(DeviceTokenPlugin.SENDER_ID_KEY, null));
        service.onNewToken("B");
        assertEquals("localStorage.setItem('FCM_TOKEN', \"B\");", lastScript());
        // With a sender ID saved, a new token sets the refresh flag.
        assertTrue(prefs.getBoolean(DeviceTokenPlugin.REFRESH_TOKEN_KEY, false));
        noRunningApp();
        service.onNewToken("C");
        // await already ran the services started during getDeviceToken and took them off the
        // queue, so the two counted were started for B and for C, the latter with no running app.
        assertEquals(2, startedRegistrations());
    }

    @Test
    public void dataMessageIsAcknowledgedNotifiedCountedAndKept() throws Exception {
        final AtomicReference<String> request = new AtomicReference<String>();
        // Port 0 lets the system pick a free port, which is read back below to build
        // messenger_domain.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the method, path and form body in one string and answers with a
        // two-byte OK.
        server.createContext("/", exchange -> {
            request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            prefs.edit().putString("cmId", "42").putString("messenger_domain", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            push("m1");
        } finally {
            // The server is stopped before the checks, so the recorded request must have been sent
            // while push ran.
            server.stop(0);
        }
        assertEquals("POST /CMService/msgRead.do cmId=42&appCode=1&appVersion=4.1.74&messageId=m1", request.get());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(CommonUtils.CHANNEL_ID));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 1700 is the message's google.sent_time, and 1 is the count of messages so far.
        assertEquals("notifyMessengerCount(1, \"Body\", 1700);", lastScript());
        assertEquals("m1", CommonUtils.notificationContent.getString("messageId"));
        // a message without title or body is still shown and counted
        Robolectric.buildService(GPPListenerService.class).create().get().onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("google.sent_time", "1800")));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The count rises to 2, the missing body becomes an empty string and the sent time is
        // 1800.
        assertEquals("notifyMessengerCount(2, \"\", 1800);", lastScript());
    }

    @Test
    public void pushContentIsGivenToThePageAndCleared() throws Exception {
        assertEquals("ERROR Do not load messenger", exec("getPushNotifcation", 0));
        push(null);
        String content = CommonUtils.notificationContent.toString();
        assertEquals("OK " + content, exec("getPushNotifcation", 0));
        // A second read answers ERROR but still carries the same content, so reading marks it used
        // without clearing it.
        assertEquals("ERROR " + content, exec("getPushNotifcation", 0));
        assertEquals("OK ", exec("clearPushNotificationContent", 0));
        assertEquals("ERROR Notification content already empty", exec("clearPushNotificationContent", 0));
    }

    @Test
    public void storedPushIsRemovedWhenThePageFinishes() {
        // commit writes synchronously, so the key is present before the page loads.
        prefs.edit().putString(DeviceTokenPlugin.LAST_PUSH_KEY, "{}").commit();
        activity.loadUrl("file:///android_asset/www/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(DeviceTokenPlugin.LAST_PUSH_KEY));
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        // Only the package name is set; the shadow package manager then reports this package as
        // installed.
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    private void noRunningApp() throws Exception {
        Field instance = TalriLix.class.getDeclaredField("myInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes the services act as if the app were not running.
        instance.set(null, null);
    }

    private int startedRegistrations() {
        int n = 0;
        // The loop drains the started-service queue, so a second call would find nothing.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            n += GPPRegistrationIntentService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    private void push(String messageId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "Hi");
        data.put("body", "Body");
        data.put("google.sent_time", "1700");
        if (messageId != null) {
            data.put("messageId", messageId);
        }
        Robolectric.buildService(GPPListenerService.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
    }

    private String lastScript() {
        return shadowOf(activity.appView).getLastEvaluatedJavascript();
    }

    /** The page's cordova.exec; waits up to waitMillis for the answer, running started services. */
    private String exec(String action, long waitMillis) throws Exception {
        // Each call takes the next callback ID, cb1, cb2 and so on, sharing the counter with
        // direct calls that increment calls themselves.
        activity.appView.exec("DeviceTokenPlugin", action, "cb" + ++calls, "[]");
        return await("cb" + calls, waitMillis);
    }

    @SuppressWarnings("unchecked")
    private String await(String callbackId, long waitMillis) throws Exception {
        // With waitMillis 0 the loop makes one pass, or two if the clock has not yet moved past
        // end; it returns null if no answer came in time.
        for (long end = System.currentTimeMillis() + waitMillis; ; Thread.sleep(10)) {
            Intent intent;
            // Each started service is created and sent one start command with its intent, standing
            // in for the system, so work the plugin hands to services actually runs.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // Idling the main looper runs whatever the services and the plugin posted to it before
            // the result is read.
            shadowOf(Looper.getMainLooper()).idle();
            String result = activity.appView.getResult(callbackId);
            if (result != null || System.currentTimeMillis() > end) {
                return result;
            }
        }
    }
}
