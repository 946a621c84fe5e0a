package com.TalriLix;

import android.content.Context;
import android.content.Intent;

/**
 * Subclasses the Worklight push service so its message handling can be replaced.
 */
public class GCMIntentService extends com.worklight.androidgap.push.GCMIntentService {
    
    // Incoming messages are ignored instead of using the default displaying logic.
    @Override
    protected void onMessage(Context aContext, Intent aMessage) {
	} 
}
