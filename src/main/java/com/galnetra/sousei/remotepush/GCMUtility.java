/*
 * Constants the push classes share: the sender id, app identity, the activity that taps open, the
 * push id extra key, and the notification id.
 */
package com.galnetra.sousei.remotepush;

public class GCMUtility {
	public static final String TAG              = "GCMNotification";
	public static final String SENDER_ID        = "212647145679";
	public static final String PACKAGE_NAME     = "com.galnetra.sousei";
	public static final String APPLICATION_NAME = "双星の陰陽師";
	public static final String ACTIVITY_NAME    = "com.galnetra.sousei.ExtendedUnityPlayerActivity";
	public static final String KEY_PUSH_ID      = "push_id";
	public static final int    NOTIFICATION_ID  = 1;

}
