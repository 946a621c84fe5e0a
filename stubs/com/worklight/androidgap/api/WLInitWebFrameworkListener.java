/*
 * Stand-in for the Worklight host's listener of the web framework's initialization.
 */
package com.worklight.androidgap.api;

public interface WLInitWebFrameworkListener {

    void onInitWebFrameworkComplete(WLInitWebFrameworkResult result);
}
