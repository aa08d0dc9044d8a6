/*
 * Makes the GCM broadcast receiver start the intent service in the remotepush subpackage.
 */
package com.galnetra.sousei.remotepush;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.galnetra.sousei.remotepush.GCMIntentService";
	}
}
