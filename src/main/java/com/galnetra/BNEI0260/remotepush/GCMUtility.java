/*
 * Holds the constants the push classes share: log tag, sender ID, notification ID, application
 * name, and launch target.
 */
package com.galnetra.BNEI0260.remotepush;

public class GCMUtility{
	
	public static final String TAG = "GCMNotification";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * 受信メッセージ
	 */
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * アプリケーション名
	 */
	public static final String APPLICATION_NAME = "OM";
	
	/**
	 * 起動アクティビティ名
	 */
	public static final String ACTIVITY_NAME = "com.galnetra.BNEI0260.ExtendedUnityPlayerActivity";
	
	/**
	 * パッケージ名
	 */
	public static final String PACKAGE_NAME = "com.galnetra.BNEI0260";
	
	/**
	 * The same extra key is written into notification intents and read back in Initialize and
	 * onNewIntent.
	 */
	public static final String KEY_PUSH_ID = "push_id";
}
