/*
 * Forwards each received broadcast to the Adjust SDK's referrer receiver, after logging the
 * intent's data string.
 */
package jp.co.bririnix.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

import jp.co.bririnix.debug.DebugLog;

public class BririnixAdsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.d("BririnixAdsReceiver", "onReceive : " + intent.getDataString());
		// A new Adjust receiver is created for each broadcast, so no state carries over between
		// calls.
		AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
		adjustReferrerReceiver.onReceive(context, intent);
	}
}
