/*
 * Handles GCM callbacks for registration, unregistration and incoming messages, and forwards each
 * one to a Unity GameObject by name. A message arrives as Base64 text that decodes to JSON; its
 * noticeMessage text and pushId are pulled out. The text is always sent to Unity first. When it is
 * non-empty, a system notification is also posted, and tapping it opens the launch activity with
 * the pushId attached. GCMNotification.Initialize must run first so that the Unity object name is
 * set.
 */
package com.galnetra.BNEI0260.remotepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Base64;

public class GCMIntentService extends GCMBaseIntentService{
	
	/**
	 * constructor
	 */
	public GCMIntentService(){
		// The base service is built with the sender ID constant, so registration uses the ID kept
		// in GCMUtility.
		super(GCMUtility.SENDER_ID);
	}
	
	/**
	 * These type codes are resolved to the Unity method names below inside sendUnityMessage.
	 */
	public static final int UNITY_FUNC_TYPE_REGISTERED = 0;
	public static final int UNITY_FUNC_TYPE_UNREGISTERED = 1;	
	public static final int UNITY_FUNC_TYPE_RECEIVE_MESSAGE = 2;
	public static final int UNITY_FUNC_TYPE_RECEIVE_ERROR = 3;
	
	public static final String UNITY_FUNC_NAME_REGISTERED = "registered";
	public static final String UNITY_FUNC_NAME_UNREGISTERED = "unregistered";
	public static final String UNITY_FUNC_NAME_RECEIVE_MESSAGE = "receiveMessage";
	public static final String UNITY_FUNC_NAME_RECEIVE_ERROR = "receiveError";

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The payload is read from the "message" extra as Base64-encoded JSON text.
		String msg = intent.getStringExtra("message");
		
		//Base64で復号化
		byte[] dbytes;
		// Both values start empty, so a failed decode leaves res empty, and the length check below
		// then skips the notification.
		String res = "";
		String pid = "";
		try {
			dbytes = Base64.decode(msg);
			String data = new String(dbytes);
			
			JSONParam json = new JSONParam(data);
			res = json.getResponseData("noticeMessage");
			pid = json.getResponseData("pushId");
		} catch (IOException e) {
			res = "";
		}
		
		try {
			// Unity hears about every message before the notification decision. A link error from
			// a missing Unity native layer is ignored so that the notification can still be shown.
			sendUnityMessage(UNITY_FUNC_TYPE_RECEIVE_MESSAGE, res);
		} catch (UnsatisfiedLinkError e) { }
		
		if (res.length() > 0) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);			
			Notification notification;
			// On API 21 and later the compat builder is used with an alpha icon and a large bitmap
			// icon. Older devices take the legacy constructor path.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				notification = createNotificationApiLevel21(context, res, pid);
			}else{
				notification = createNotification(context, res, pid);
			}

			// The fixed NOTIFICATION_ID of 1 means each new message replaces the previous
			// notification instead of stacking.
			manager.notify(GCMUtility.NOTIFICATION_ID, notification);
		}
	}

	@Override
	protected void onRegistered(Context context, String id) {
		try {
			// The GCM registration ID is passed to Unity's "registered" method.
			sendUnityMessage(UNITY_FUNC_TYPE_REGISTERED, id);
		} catch (UnsatisfiedLinkError e) { }
	}

	@Override
	protected void onUnregistered(Context context, String id) {
		try {
			sendUnityMessage(UNITY_FUNC_TYPE_UNREGISTERED, id);
		} catch (UnsatisfiedLinkError e) { }
	}
	
	/**
	 * send message to Unity.
	 * @param type
	 * @param message
	 */
	private void sendUnityMessage(int type, String message) {
		// An unknown type leaves func empty, and then nothing is sent; for example, type 5 matches
		// no case and is dropped.
		String func = "";
		switch (type) {
			case UNITY_FUNC_TYPE_REGISTERED:
				func = UNITY_FUNC_NAME_REGISTERED;
				break;
			case UNITY_FUNC_TYPE_UNREGISTERED:
				func = UNITY_FUNC_NAME_UNREGISTERED;
				break;
			case UNITY_FUNC_TYPE_RECEIVE_MESSAGE:
				func = UNITY_FUNC_NAME_RECEIVE_MESSAGE;
				break;
			case UNITY_FUNC_TYPE_RECEIVE_ERROR:
				func = UNITY_FUNC_NAME_RECEIVE_ERROR;
				break;
		}
		
		if (!func.equals("")) {
			// The target object name comes from GCMNotification.Initialize. It is null until that
			// has run.
			UnityPlayer.UnitySendMessage(GCMNotification.unityObjectName, func, message);
		}
	}
	
	/**
	 * create notification
	 * @param context
	 * @param message
	 */
	@SuppressWarnings("deprecation")
	private Notification createNotification(Context context, String message, String pushId) {

		//アイコン設定(drawableフォルダから画像ファイルを選択)
		int icon = getResources().getIdentifier("icon_notification", "drawable", GCMUtility.PACKAGE_NAME);
		// The ticker text is the application name followed by a fixed suffix, and the timestamp is
		// the current time.
		Notification notification = new Notification(
				icon, 
				GCMUtility.APPLICATION_NAME + "\u304b\u3089\u901a\u77e5\u60c5\u5831\u304c\u5c4a\u304d\u307e\u3057\u305f",
				System.currentTimeMillis());

		//通知をタップしたときの起動アクティビティ指定
		Intent intent = new Intent().setClassName(GCMUtility.PACKAGE_NAME, GetActivityName());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity at the top receives
		// the intent through onNewIntent rather than being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(GCMUtility.KEY_PUSH_ID, pushId);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap always carries the latest pushId.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(),
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String title = GCMUtility.APPLICATION_NAME;
		notification.setLatestEventInfo(context.getApplicationContext(), title, message, contentIntent);
		// Auto-cancel removes the notification from the shade once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
	
	private String GetActivityName(){
		return GCMUtility.ACTIVITY_NAME;
	}
	
	/**
	 * generate notification 
	 * @param context
	 * @param message
	 */
	private Notification createNotificationApiLevel21(Context context, String message, String pushId){

		//アイコン設定(drawableから画像を選択)
		int icon =  getResources().getIdentifier("icon_notification_alpha", "drawable", GCMUtility.PACKAGE_NAME);
		int iconLarge =  getResources().getIdentifier("icon_notification_l", "drawable", GCMUtility.PACKAGE_NAME);

		// This path sets only the target class and the pushId extra; it adds no action, category
		// or flags.
		Intent intent = new Intent().setClassName(GCMUtility.PACKAGE_NAME, GetActivityName());
		intent.putExtra(GCMUtility.KEY_PUSH_ID, pushId);

		PendingIntent contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(),
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The large-icon resource is decoded into a Bitmap because setLargeIcon takes a Bitmap,
		// not a resource ID.
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), iconLarge);

		NotificationCompat.Builder notification = new NotificationCompat.Builder( context.getApplicationContext() );
		notification.setContentIntent(contentIntent);
		notification.setTicker(GCMUtility.APPLICATION_NAME + "\u304b\u3089\u901a\u77e5\u60c5\u5831\u304c\u5c4a\u304d\u307e\u3057\u305f");
		notification.setSmallIcon(icon);
		notification.setContentTitle(GCMUtility.APPLICATION_NAME);
		notification.setContentText(message);
		notification.setLargeIcon(bm);
		notification.setWhen(System.currentTimeMillis());
		// Auto-cancel clears the notification on tap, matching the legacy path.
		notification.setAutoCancel(true);

		return notification.build();
	}
}
