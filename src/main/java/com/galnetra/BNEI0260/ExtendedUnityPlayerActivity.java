/*
 * Adds billing, push-ID and WebView timer handling to the Unity player activity. onCreate
 * initializes the BillingManager singleton, which onActivityResult then consults first.
 * onNewIntent passes a tapped notification's push_id to GCMNotification, and onPause can finish
 * the activity when SystemInfo.finishActivityOnPause is set.
 */
package com.galnetra.BNEI0260;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galnetra.BNEI0260.remotepush.GCMNotification;
import com.unity3d.player.LocalUnityPlayerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bririnix.billing.v3.BillingManager;
import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.debug.DebugLog;

import net.talveren.unitywebview.WebViewPlugin;

public class ExtendedUnityPlayerActivity extends LocalUnityPlayerActivity{
		
	static final String googlePublicKey = 
    		"YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    	
	private BillingManager mBillingManager;
		
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this new intent, so removing push_id below also hides
		// it from later getIntent readers.
		setIntent(intent);
		// 通知タップ時のプッシュIDをGCMNotificationへ渡す
		String pid = intent.getStringExtra("push_id");
		if (pid != null) {
			GCMNotification gcm = GCMNotification.GetInstance();
			// If the GCMNotification singleton does not exist yet, the push ID is dropped but
			// still removed from the intent.
			if (gcm != null)
				gcm.SetPushID(pid);
			intent.removeExtra("push_id");
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBillingManager = BillingManager.GetInstance();
		mBillingManager.initilalize( googlePublicKey );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ArrayList<WebView> webViews = WebViewPlugin.GetWebViewList();
		// WebView.resumeTimers acts on every WebView in the process, so the first one is enough;
		// an empty list skips it.
		if (webViews.size() > 0)
			webViews.get(0).resumeTimers(); //再開
		
		if (isReleaseApplication()){
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		if( SystemInfo.finishActivityOnPause ){
			// The activity is finished about 10 ms after onPause returns, with the Timer thread
			// posting finish to the UI thread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					timer.cancel();	// its one task is running: let the timer's thread end
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							DebugLog.d(TAG, "onPause() finish");

							finish();
						}
					});
				}
			}, 10);
		}

		ArrayList<WebView> webViews = WebViewPlugin.GetWebViewList();
		if (webViews.size() > 0)
			webViews.get(0).pauseTimers(); //中断
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		if(mBillingManager == null){
		}else{
			// Billing gets the first chance at the result, and only unhandled results reach the
			// base class; with no manager the result is dropped.
			if (mBillingManager.handleActivityResult(requestCode, resultCode, data)){
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	private boolean isReleaseApplication(){
		
		String packageName = this.getApplication().getPackageName();
		return packageName.equals(PACKAGE_RELEASE);
	}

	private static String TAG = ExtendedUnityPlayerActivity.class.getSimpleName();

	private static String PACKAGE_RELEASE = "com.galnetra.BNEI0260";
}
