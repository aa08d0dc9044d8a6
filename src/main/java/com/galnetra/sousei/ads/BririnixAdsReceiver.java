/*
 * Broadcast receiver that only passes the data string of each intent it receives to DebugLog.d,
 * tagged with its class name.
 */
package com.galnetra.sousei.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.debug.DebugLog;

public class BririnixAdsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
		DebugLog.d("BririnixAdsReceiver", "onReceive : " + intent.getDataString());
    }
	
}
