/*
 * A broadcast receiver that only logs the data string of each intent it receives.
 */
package com.galnetra.souseiobt.ads;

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
