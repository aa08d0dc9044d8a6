/*
 * Points the GCM library's broadcast receiver at GCMIntentService by its fully qualified name, so
 * incoming GCM intents are handled there.
 */
package com.galnetra.souseiobt.remotepush;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver 
{
	@Override
	protected String getGCMIntentServiceClassName(Context context) 
	{
		return "com.galnetra.souseiobt.remotepush.GCMIntentService";
	}
}
