/*
 * Stand-in for Apache Cordova's CordovaInterface (3.x form): what a plugin gets from its activity.
 */
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    Activity getActivity();

    ExecutorService getThreadPool();
}
