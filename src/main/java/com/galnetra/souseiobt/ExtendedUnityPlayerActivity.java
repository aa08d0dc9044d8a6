/*
 * Unity host activity that keeps the screen on and hands push ids from relaunch intents to the
 * GCMNotification singleton. It pauses and resumes WebView timers along with its own lifecycle. It
 * can finish itself shortly after pausing, and it sends activity results to billing first.
 */
package com.galnetra.souseiobt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galnetra.souseiobt.remotepush.GCMNotification;
import com.unity3d.player.LocalUnityPlayerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bririnix.billing.v3.BillingManager;
import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.debug.DebugLog;

import net.talveren.unitywebview.WebViewPlugin;

public class ExtendedUnityPlayerActivity extends LocalUnityPlayerActivity {

	public static boolean IS_BRIRINIX_APP = false;
	
	private static String TAG = "ExtendedUnityPlayerActivity";

	private static String PACKAGE_RELEASE = "com.galnetra.souseiobt";
	
	private BillingManager mBillingManager;
	
	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Replacing the stored intent makes later getIntent calls see this one rather than the
    	// original launch intent.
    	setIntent(intent);

		String pushId = intent.getStringExtra("push_id");
		if (pushId != null) {
			GCMNotification notification = GCMNotification.GetInstance();
			// Before Initialize the singleton is null, so the id is dropped from the intent
			// without being stored.
			if (notification != null) {
				notification.SetPushID(pushId);
			}
			// Removing the extra stops later reads of the stored intent from seeing the same id
			// again.
			intent.removeExtra("push_id");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// スリープを抑制
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The billing singleton is kept so onActivityResult can offer it results.
		mBillingManager = BillingManager.GetInstance();
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Webview のレジューム
 		ArrayList<WebView> webViews = WebViewPlugin.GetWebViewList();
 		if (webViews.size() > 0) {
 			WebView webView = webViews.get(0);
            // WebView timers are process-wide, so resuming them through the first view covers
            // every WebView.
            webView.resumeTimers();
 		}
 		
 		if (this.isReleaseApplication()) {
 		}
    }
    
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // The finish is delayed 10 ms on a Timer thread and then posted to the UI thread, because
	    // finish must run there.
	    if(SystemInfo.finishActivityOnPause){
	    	Timer timer = new Timer();
	    	timer.schedule( new TimerTask(){
	            @Override
	        	public void run(){
	        		timer.cancel();	// its one task is running: let the timer's thread end
	        		ExtendedUnityPlayerActivity.this.runOnUiThread(new Runnable() {
	        	        @Override
	        	        public void run() {
	        				DebugLog.d(TAG, "onPause() finish");
	        				ExtendedUnityPlayerActivity.this.finish();
	        	        }
	        	    });
	        	}
	    	},10);
	    }
		
		// Webview の一時停止
		ArrayList<WebView> webViews = WebViewPlugin.GetWebViewList();
		if (webViews.size() > 0) {
			WebView webView = webViews.get(0);
            // This pauses JavaScript timers for all WebViews in the process, not only this one.
            webView.pauseTimers();
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    return super.dispatchKeyEvent(event);
	    }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mBillingManager != null) {
			// A true return means billing consumed the result; otherwise the superclass handles
			// it.
			if (mBillingManager.handleActivityResult(requestCode, resultCode, data)) {
				// 処理済み
			} else {
				// 課金処理で扱われなかった結果はここで処理
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	
	/**
	 * True only when running under the release package name, not another build's package.
	 */
	private boolean isReleaseApplication() {
		String packageName = this.getApplication().getPackageName();
		return packageName.equals(PACKAGE_RELEASE);
	}
}
