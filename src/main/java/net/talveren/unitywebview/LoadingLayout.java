/*
 * Drives a frame-animation loading indicator held in an ImageView that is tagged "loadingicon"
 * inside a layout the caller supplies. Init finds that view on the UI thread, attaches the
 * "loading" animation drawable to it and then opens it. OpenIndicator and CloseIndicator post
 * visibility and animation changes to the UI thread. Until the runnable posted by Init has set
 * both view fields, they do nothing but log. The class is a singleton, so every caller shares one
 * indicator.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.debug.DebugLog;
import jp.co.bririnix.util.ResUtil;

public class LoadingLayout {

	//シングルトンインスタンス
	private static LoadingLayout instance = new LoadingLayout();
	private LoadingLayout(){}

	/**
	 * The single instance exists as soon as the class loads.
	 */
	public static LoadingLayout getInstance() {
		return instance;
	}
	
	  /**
	   * Thread.yield is only a scheduling hint and gives no ordering guarantee.
	   */
	  public void waitAfterSend() { Thread.yield(); }


	private int imageIndex = -1;

	boolean indicatorQuest  = false;

	int QUEST_WAIT_MSEC   = 1500;

	//端末情報インスタンス
	private SystemInfo systemInfo = null;

	//loadingImage
	 private ImageView IndicatorView;
	 private AnimationDrawable IndicatorAnimation;

        public void OpenIndicator()
        {
	       final  Activity activity = UnityPlayer.currentActivity;
               // Both fields are set inside Init's UI-thread runnable. A call made before that
               // runnable runs falls to the else branch and only logs.
               if (IndicatorView != null && IndicatorAnimation != null) {
                       DebugLog.d("UnityPlugin", "OpenIndicator");
                       activity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                       IndicatorView.setVisibility(View.VISIBLE);
                                       IndicatorAnimation.start();
                               }
                       });
               } else {
                       DebugLog.d("UnityPlugin", "OpenIndicator null");
               }
        }

        public void CloseIndicator()
        {
	       final  Activity activity = UnityPlayer.currentActivity;
               // Unlike OpenIndicator, this method logs nothing when the fields are still null.
               if (IndicatorView != null && IndicatorAnimation != null) {
                       DebugLog.d("UnityPlugin","CloseIndicator");
                       activity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                       IndicatorView.setVisibility(View.INVISIBLE);
                                       IndicatorAnimation.stop();
                               }
                       });
               }
        }
    
        /**
         * Must run before Open or Close have any effect. toplayout must already contain a view
         * tagged "loadingicon".
         */
        public void Init(final LinearLayout toplayout)
        {
	   DebugLog.d("UnityPlugin","LoadingLayout Init");
	   final  Activity activity = UnityPlayer.currentActivity;
	    
	    	activity.runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	        // 1. アニメーションを表示するイメージ用のオブジェクトをレイアウトから取得
	        IndicatorView = (ImageView)
	        			toplayout.findViewWithTag("loadingicon");
	      	// The view is hidden first so that it appears only through OpenIndicator, which this
	      	// runnable calls at the end.
	      	IndicatorView.setVisibility(View.INVISIBLE);

	        // 2. リソースのIDを取得しアニメーションの設定用のオブジェクトを作成
	        int id = ResUtil.getResourceID("loading", "anim");
	        // The cast requires the "loading" resource of type "anim" to be a frame-animation
	        // drawable. Any other drawable type throws ClassCastException here.
	        IndicatorAnimation = (AnimationDrawable) UnityPlayer.currentActivity.getResources().getDrawable(id);
	        // 3. イメージ用のオブジェクトにアニメーションの設定用のオブジェクトを設定
	        IndicatorView.setImageDrawable(IndicatorAnimation);
	        // 4. アニメーションを開始
        	OpenIndicator();
	        }
	      });
	  }
}
