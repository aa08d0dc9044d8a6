/*
 * Serves as the Unity host activity and handles push IDs, WebView timers and billing results. Push
 * taps that reach a running instance are handled in onNewIntent, which stores the push ID on the
 * shared GCMNotification. onResume and onPause resume and pause WebView timers. onPause can also
 * finish the activity shortly afterwards when SystemInfo requests it. Billing results go to
 * BillingManager before the Unity base class.
 */
package com.galnetra.sousei;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galnetra.sousei.remotepush.GCMNotification;
import com.unity3d.player.LocalUnityPlayerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bririnix.billing.v3.BillingManager;
import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.debug.DebugLog;

import net.talveren.unitywebview.WebViewPlugin;

/**
 * Unityのベースアクティビティ
 * 
 *
 */
public class ExtendedUnityPlayerActivity extends LocalUnityPlayerActivity {

	/** WINLIGHT検証用アプリか */
	public static boolean IS_BRIRINIX_APP = false;
	
	/** タグ */
	private static String TAG = "ExtendedUnityPlayerActivity";

	/** リリースアプリケーション名 */
	private static String PACKAGE_RELEASE = "com.galnetra.sousei";
	
	// BillingManager
	private BillingManager mBillingManager;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so that later getIntent calls see this intent rather than the one
		// that first launched the activity.
		setIntent(intent);

		String pushId = intent.getStringExtra("push_id");
		if (pushId != null) {
			GCMNotification notification = GCMNotification.GetInstance();
			if (notification != null) {
				notification.SetPushID(pushId);
			}
			// The extra is removed after it is stored, so the same push ID is not picked up again
			// from this intent.
			intent.removeExtra("push_id");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is kept on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mBillingManager = BillingManager.GetInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		ArrayList<WebView> webViewList = WebViewPlugin.GetWebViewList();
		// WebView timers are global to the process, so calling resumeTimers on the first WebView
		// resumes timers for all of them.
		if (webViewList.size() > 0) {
			webViewList.get(0).resumeTimers();
		}

		if (isReleaseApplication()) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (SystemInfo.finishActivityOnPause == true) {

			// After a 10 ms delay the timer thread posts finish() onto the UI thread, because
			// finish must run there.
			final Timer refreshTimer = new Timer();
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshTimer.cancel();	// its one task is running: let the timer's thread end
					// callback on UI THREAD.
					ExtendedUnityPlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DebugLog.d(TAG, "onPause() finish");
							ExtendedUnityPlayerActivity.this.finish();
						}
					});
				}
			}, 10);

		}

		ArrayList<WebView> webViewList = WebViewPlugin.GetWebViewList();
		if (webViewList.size() > 0) {
			webViewList.get(0).pauseTimers();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// BillingManager gets the result first, and super is called only when it is absent or
		// reports the result as unhandled.
		if (mBillingManager != null && mBillingManager.handleActivityResult(requestCode, resultCode, data)) {
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * リリースアプリケーションか判定する
	 * @return true:リリースアプリケーション
	 */
	private boolean isReleaseApplication() {
		Application application = getApplication();
		String packageName = application.getPackageName();
		// The app counts as the release build only when its package name exactly equals
		// PACKAGE_RELEASE.
		return packageName.equals(PACKAGE_RELEASE);
	}
}
