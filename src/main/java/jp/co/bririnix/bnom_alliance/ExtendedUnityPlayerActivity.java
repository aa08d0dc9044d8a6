/*
 * Main Unity activity with extra hooks. A push id that arrives on a new intent goes to the
 * GCMNotification singleton. Shared WebView timers pause and resume with the activity. The
 * activity can finish itself shortly after pausing when SystemInfo.finishActivityOnPause is set.
 * Activity results go first to the BillingManager singleton, which is fetched in onCreate.
 */
package jp.co.bririnix.bnom_alliance;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.unity3d.player.LocalUnityPlayerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bririnix.billing.v3.BillingManager;
import jp.co.bririnix.bnom_alliance.remotepush.GCMNotification;
import jp.co.bririnix.debug.DebugLog;

import net.talveren.unitywebview.WebViewPlugin;

/**
 * アプリルート．IntentとRequestActivityにフック．
 *
 */
public class ExtendedUnityPlayerActivity extends LocalUnityPlayerActivity {
	private static String TAG = "ExtendedUnityPlayerActivity";
	private static String PACKAGE_RELEASE = "jp.co.bririnix.bnom_alliance";
	
	private BillingManager mBillingManager;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one, so later getIntent calls see it. The push id is
		// then removed from that stored intent, so later reads of it no longer find the extra.
		setIntent(intent);
		String pushId = intent.getStringExtra("push_id");
		if (pushId != null) {
			GCMNotification notification = GCMNotification.GetInstance();
			if (notification != null) {
				notification.SetPushID(pushId);
			}
			intent.removeExtra("push_id");
		}
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		//BillingManagerの作成
		mBillingManager = BillingManager.GetInstance();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// WebView内タイマー再開
		ArrayList<WebView> list = WebViewPlugin.GetWebViewList();
		if( list.size() > 0 ){
			list.get(0).resumeTimers();
		}
		if(this.isReleaseApplication()) {
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The flag is set through SystemInfo.setFinishActivityOnPause. Finishing is delayed by 10
		// ms on a Timer thread, so onPause returns first. The finish call is then posted back to
		// the UI thread.
		if(SystemInfo.finishActivityOnPause) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();	// its one task is running: let the timer's thread end
					ExtendedUnityPlayerActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							DebugLog.d(TAG, "onPause() finish");
							ExtendedUnityPlayerActivity.this.finish();
						}
					});
				}
			}, 10);
		}
		// WebView内タイマー停止
		ArrayList<WebView> list = WebViewPlugin.GetWebViewList();
		if( list.size() > 0 ){
			list.get(0).pauseTimers();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	// 課金処理で扱わなかった結果のみUnity側のonActivityResultに渡す
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Unity's handler only sees results that the billing manager reports as unhandled. While
		// mBillingManager is null, no result reaches the base class at all.
		if(mBillingManager != null) {
			if (!mBillingManager.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private boolean isReleaseApplication() {
		String packageName = this.getApplication().getPackageName();
		return packageName.equals(PACKAGE_RELEASE);
	}
}
