/*
 * Stand-in for Apache Cordova's CordovaWebView (3.x form, a WebView): keeps the plugins and is the
 * bridge that the page's cordova.exec reaches.
 */
package org.apache.cordova;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaWebView extends WebView {
    private static final String TAG = "CordovaWebView";
    private final WebChromeClient chromeClient = new WebChromeClient();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private final Map<String, String> results = new ConcurrentHashMap<String, String>();

    public CordovaWebView(Context context) {
        super(context);
        setWebChromeClient(chromeClient);
    }

    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebChromeClient(chromeClient);
    }

    /** Creates the plugin; one whose class can't be created is logged and left out. */
    void addPlugin(String service, String className, CordovaInterface cordova) {
        try {
            CordovaPlugin plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.initialize(cordova, this);
            plugins.put(service, plugin);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "Error adding plugin " + className + ".", e);
        }
    }

    public CordovaPlugin getPlugin(String service) {
        return plugins.get(service);
    }

    void postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onMessage(id, data);
        }
    }

    void handleDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }

    /** The page's cordova.exec: runs the action and returns the callback's result so far. */
    public String exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callbackContext.error("Class not found: " + service);
        } else {
            try {
                if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                    callbackContext.error("Invalid action: " + action);
                }
            } catch (JSONException e) {
                callbackContext.error("JSON error: " + e.getMessage());
            }
        }
        // Only a result sent before execute returns is seen here; Cordova delivers later results
        // to the page as they come.
        return getResult(callbackId);
    }

    void sendResult(String callbackId, boolean ok, String message) {
        results.put(callbackId, (ok ? "OK " : "ERROR ") + message);
    }

    /** The callback's last result, "OK message" or "ERROR message"; null while unanswered. */
    public String getResult(String callbackId) {
        return results.get(callbackId);
    }
}
