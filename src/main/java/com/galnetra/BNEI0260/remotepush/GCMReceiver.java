/*
 * Routes GCM broadcasts to GCMIntentService by naming that class.
 */
package com.galnetra.BNEI0260.remotepush;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver{

	@Override
    protected String getGCMIntentServiceClassName(Context context) {
        // The fully qualified name must match GCMIntentService's package and class, or the
        // broadcasts reach no service.
        return "com.galnetra.BNEI0260.remotepush.GCMIntentService";
	}

}
