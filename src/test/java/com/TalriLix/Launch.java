/*
 * Drives the app's main activity from a script inside a Robolectric test, so the JavaScript
 * bridge, stored preferences and messaging services can be exercised without a device. run
 * registers a fake Play services package, builds the activity and idles it, then reads the file
 * named by the commands system property one line at a time. Each exec call goes through
 * appView.exec with the callback id cb plus the line number. It is polled until getResult answers
 * or ten seconds pass, and runServices drains started services and the main looper between polls.
 * Answers are kept per line so later exec lines can splice them in.
 */
package com.TalriLix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, on a device with Google Play services, and plays the host for the lines of -Dcommands=FILE:
 * "exec Service action [json args]", "pref key value", "push {json data}" and "newtoken Service token".
 * In an exec line's arguments, $N stands for the result of line N as a JSON string, as the page passes results on.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Registering a package under this name with the shadow package manager makes it look
        // installed to the app, and it is in place before setup runs.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        TalriLix activity = Robolectric.buildActivity(TalriLix.class).setup().get();
        // Setup leaves posted tasks queued, and idling the main looper runs them before the last
        // loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded " + shadowOf(activity.appView).getLastLoadedUrl());
        String file = System.getProperty("commands");
        // Without a commands file the test ends after startup, so it still works as a plain launch
        // check.
        if (file == null || file.isEmpty()) {
            return;
        }
        List<String> lines = Files.readAllLines(Paths.get(file));
        // Index 0 is never filled. results[n] holds line n's answer, counted from 1 to match the
        // $N numbering, and stays null when the line was not an exec or got no answer.
        String[] results = new String[lines.size() + 1];
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1);
            // A limit of four keeps the exec arguments whole in words[3] even when the JSON holds
            // spaces, so 'exec A b [1, 2]' gives A, b and '[1, 2]'.
            String[] words = line.trim().split(" ", 4);
            if (words[0].equals("exec")) {
                // The id carries the line number, so each exec polls for its own answer only.
                String id = "cb" + n;
                String args = Pattern.compile("\\$(\\d+)").matcher(words.length > 3 ? words[3] : "[]")
                        .replaceAll(m -> Matcher.quoteReplacement(JSONObject.quote(results[Integer.parseInt(m.group(1))])));
                activity.appView.exec(words[1], words[2], id, args);
                String result = null;
                // Polls every 10 ms for up to 10 000 ms, because an answer may only appear after
                // started services and looper tasks have run, and runServices drives both on each
                // pass.
                for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
                    runServices();
                    Thread.sleep(10);
                    result = activity.appView.getResult(id);
                }
                System.out.println(line + " -> " + (result == null ? "no answer" : result));
                // Only the text after the first space is kept, so an answer of 'OK 42' stores 42.
                // With no space, indexOf gives -1 and the whole answer is stored.
                results[n] = result == null ? null : result.substring(result.indexOf(' ') + 1);
            } else if (words[0].equals("pref")) {
                // The value is split again from the full line with a limit of three so it may
                // contain spaces: 'pref k a b' stores 'a b' under k. commit writes synchronously,
                // so the next line already sees the value.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(words[1], line.trim().split(" ", 3)[2]).commit();
                System.out.println(line + " -> stored");
            } else if (words[0].equals("push") || words[0].equals("newtoken")) {
                // For push, everything after the word stays together as JSON in parts[1]. For
                // newtoken, the line splits into the word, a service class name and the token in
                // parts[2].
                String[] parts = line.trim().split(" ", words[0].equals("push") ? 2 : 3);
                // The service is built and created directly: a push goes to GPPListenerService and
                // a newtoken to the named class, both looked up under com.TalriLix.FCM.
                FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService((Class<android.app.Service>)
                        Class.forName("com.TalriLix.FCM." + (words[0].equals("push") ? "GPPListenerService" : parts[1]))).create().get();
                if (words[0].equals("push")) {
                    // Each JSON field becomes one string entry in the message data map, read with
                    // getString.
                    JSONObject json = new JSONObject(parts[1]);
                    Map<String, String> data = new HashMap<String, String>();
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, json.getString(key));
                    }
                    service.onMessageReceived(new RemoteMessage("launch", data));
                } else {
                    service.onNewToken(parts[2]);
                }
                // Unlike exec there is no answer to wait for, so services and the looper run for a
                // fixed fifty rounds of 10 ms before the last JavaScript the page evaluated is
                // printed.
                for (int i = 0; i < 50; i++) {
                    runServices();
                    Thread.sleep(10);
                }
                System.out.println(line + " -> page ran " + shadowOf(activity.appView).getLastEvaluatedJavascript());
            } else if (!line.trim().isEmpty()) {
                System.out.println(line + " -> unknown command");
            }
        }
    }

    /** Runs the services the app started, and the main looper, as Android would. */
    static void runServices() throws Exception {
        Intent intent;
        // Each started service is taken off the shadow application's queue, built with its
        // starting intent, created and given one start command with start id 1. The loop repeats
        // because those services may start further ones.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService((Class<android.app.Service>) service, intent).create().startCommand(0, 1);
        }
        // The looper is idled only after the queue is empty, so callbacks the services posted run
        // as well.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
