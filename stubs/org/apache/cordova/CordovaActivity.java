/*
 * Stand-in for Apache Cordova's CordovaActivity (3.x form): shows a CordovaWebView and creates the
 * plugins that res/xml/config.xml lists.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

public class CordovaActivity extends Activity implements CordovaInterface {
    private static final String TAG = "CordovaActivity";
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    public CordovaWebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new CordovaWebView(this);
        setContentView(appView);
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
        try {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("feature")) {
                    service = xml.getAttributeValue(null, "name");
                } else if (xml.getName().equals("param") && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    // Every listed plugin is created here at once, whereas Cordova creates one on
                    // first use unless config.xml marks it onload.
                    appView.addPlugin(service, xml.getAttributeValue(null, "value"), this);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading config.xml", e);
        }
    }

    /** Loads the page, then tells each plugin that it finished, as Cordova's page client does. */
    public void loadUrl(final String url) {
        appView.loadUrl(url);
        // This runs on the next main-looper turn rather than when the WebView finishes loading,
        // which is when Cordova's client sends it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                appView.postMessage("onPageFinished", url);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (appView != null) {
            appView.handleDestroy();
        }
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
