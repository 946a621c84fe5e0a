/*
 * A Cordova web view that keeps redrawing itself and otherwise passes everything to its parent
 * class.
 */
package com.TalriLix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;

import org.apache.cordova.CordovaWebView;

public class MessengerWebView extends CordovaWebView {

  public MessengerWebView(Context context) {
    super(context);
  }

  public MessengerWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public WebChromeClient getWebChromeClient() {
    return super.getWebChromeClient();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // Invalidating after each draw schedules another draw, so the view redraws every frame even
    // when nothing has changed.
    invalidate();
  }

}
