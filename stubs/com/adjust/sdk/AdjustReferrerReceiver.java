package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Adjust's install referrer receiver (ad attribution, not rebuilt here): it logs the
 * referrer it gets with tag "Adjust".
 */
public class AdjustReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Adjust", "referrer " + intent.getStringExtra("referrer"));
	}
}
