/*
 * Stand-in for Apache Cordova's CallbackContext: hands a plugin's result for one page callback to
 * its web view.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /**
     * Each later call here overwrites the stored result, whereas Cordova ignores a callback's
     * results after its first final one.
     */
    public void success() {
        webView.sendResult(callbackId, true, "");
    }

    public void success(String message) {
        webView.sendResult(callbackId, true, message);
    }

    public void success(JSONObject message) {
        webView.sendResult(callbackId, true, message.toString());
    }

    public void error(String message) {
        webView.sendResult(callbackId, false, message);
    }

    public void error(JSONObject message) {
        webView.sendResult(callbackId, false, message.toString());
    }
}
