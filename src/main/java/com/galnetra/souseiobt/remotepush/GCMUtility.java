/*
 * Constants for the remote-push code: the GCM sender ID, the package and activity a notification
 * tap opens, the displayed app name, the notification id and the push-id extra key.
 */
package com.galnetra.souseiobt.remotepush;

public class GCMUtility
{
	
	// プロジェクトID（双星の陰陽師β）
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String ACTIVITY_NAME  = "com.galnetra.souseiobt.ExtendedUnityPlayerActivity";
	public static final String PACKAGE_NAME = "com.galnetra.souseiobt";
	public static final String APPLICATION_NAME = "双星の陰陽師β";

	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCMNotification";
	
	public static final String KEY_PUSH_ID = "push_id";
	
}
