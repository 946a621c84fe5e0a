/*
 * Robolectric tests of the app's startup activity, its web view subclass, a push service and the
 * bridge into native plugins. The start helper builds and sets up the activity and idles the main
 * looper, which the page and plugin assertions rely on. Each test builds its own objects, so the
 * tests do not depend on their order.
 */
package com.TalriLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;

import com.TalriLix.widgets.MessengerWebView;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TalriLixTest {

    /**
     * Setup alone leaves posted tasks queued, and idling runs them so the loaded URL and
     * registered plugins can be checked.
     */
    private static TalriLix start() {
        TalriLix activity = Robolectric.buildActivity(TalriLix.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startLoadsTheMainPageAndAFailedInitShowsAClosingDialog() {
        TalriLix activity = start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
        assertNotNull(activity.appView.getPlugin("DeviceTokenPlugin"));
        assertNotNull(activity.appView.getPlugin("EzTokenSDKPlugin"));

        // A failure result carrying a message must raise a non-cancelable Error dialog that shows
        // that message, and pressing its negative button must finish the activity.
        activity.onInitWebFrameworkComplete(new WLInitWebFrameworkResult(WLInitWebFrameworkResult.FAILURE_INTERNAL, "no page"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("no page", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's effect is run through the main looper before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messengerWebViewUsesCordovasChromeClientAndRedraws() {
        Context context = RuntimeEnvironment.getApplication();
        MessengerWebView plain = new MessengerWebView(context);
        assertNotNull(plain.getWebChromeClient());
        // The client the view reports must be the very object its shadow recorded as set, so it
        // was installed through setWebChromeClient and not merely created.
        assertSame(shadowOf(plain).getWebChromeClient(), plain.getWebChromeClient());
        MessengerWebView fromXml = new MessengerWebView(context, Robolectric.buildAttributeSet().build());
        // The flag is cleared first, so the check after draw shows that draw itself requested
        // another frame.
        shadowOf(fromXml).clearWasInvalidated();
        fromXml.draw(new Canvas());
        assertTrue(shadowOf(fromXml).wasInvalidated());
    }

    @Test
    public void gcmIntentServiceIgnoresMessages() {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        // Delivering a message extra to onMessage must leave no notification posted.
        service.onMessage(service, new Intent().putExtra("message", "hello"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void bridgeReachesTheNamedPluginAndAnswersAnUnknownServiceWithAnError() {
        TalriLix activity = start();
        // The bridge returns its answer as text. Success is OK, a space and the value, here the
        // version the SDK class reports. An unknown action on a known plugin and an unknown
        // service both answer with text starting with ERROR.
        assertEquals("OK " + EzTokenSDK.getVersion(), activity.appView.exec("EzTokenSDKPlugin", "getVersion", "cb1", "[]"));
        assertTrue(activity.appView.exec("DeviceTokenPlugin", "nothing", "cb2", "[]").startsWith("ERROR"));
        assertTrue(activity.appView.exec("Nothing", "run", "cb3", "[]").startsWith("ERROR"));
    }
}
