/*
 * Broadcast receiver from the GCM client library that hands incoming events to GCMIntentService,
 * named by its fully qualified class name.
 */
package jp.co.bririnix.bnom_alliance.remotepush;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "jp.co.bririnix.bnom_alliance.remotepush.GCMIntentService";
    }
}
