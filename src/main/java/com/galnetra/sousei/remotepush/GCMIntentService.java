/*
 * Relays push events from the GCM library to Unity and the status bar. Registration and
 * unregistration pass the id straight to a Unity callback. An incoming message has its "message"
 * extra Base64-decoded and parsed as JSON for noticeMessage and pushId. The notice text is sent to
 * Unity and, when non-empty, shown as a notification whose tap reopens the game activity with the
 * push id as an extra. Unity calls target the object name stored by GCMNotification.Initialize,
 * and the notification builder is picked by OS version.
 */
package com.galnetra.sousei.remotepush;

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

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Codes that sendUnityMessage maps onto the callback names below, so each code needs a
	 * matching case there.
	 */
	public static final int UNITY_FUNC_TYPE_REGISTERED			= 0;
	public static final int UNITY_FUNC_TYPE_UNREGISTERED		= 1;
	public static final int UNITY_FUNC_TYPE_RECEIVE_MESSAGE		= 2;
	public static final int UNITY_FUNC_TYPE_RECEIVE_ERROR		= 3;

	public static final String UNITY_FUNC_NAME_REGISTERED		= "registered";
	public static final String UNITY_FUNC_NAME_UNREGISTERED		= "unregistered";
	public static final String UNITY_FUNC_NAME_RECEIVE_MESSAGE	= "receiveMessage";
	public static final String UNITY_FUNC_NAME_RECEIVE_ERROR	= "receiveError";
	
	public GCMIntentService() {
		// The base service receives the sender id that the GCM library uses for registration.
		super(GCMUtility.SENDER_ID);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String noticeMessage = "";
		String pushId = "";
		try {
			// The decoded bytes are turned into text with the platform default charset, which is
			// UTF-8 on Android.
			byte[] decoded = Base64.decode(message);
			String decodedString = new String(decoded);
			
			JSONParam jsonBase = new JSONParam(decodedString);

			noticeMessage = jsonBase.getResponseData("noticeMessage");
			pushId = jsonBase.getResponseData("pushId");
			
		} catch (IOException e) {
			// A decode or parse failure blanks the text, so no notification is posted. pushId
			// keeps whatever was read before the failure, possibly "".
			noticeMessage = "";
		}
		try {
			// Unity receives the notice text even when it is empty. If the native Unity bridge is
			// not loaded, the call throws UnsatisfiedLinkError, and catching it still lets the
			// notification be posted.
			sendUnityMessage(UNITY_FUNC_TYPE_RECEIVE_MESSAGE, noticeMessage);
		} catch (UnsatisfiedLinkError e) {
			
		}
		// An empty notice, whether from the payload or from a failed parse, shows nothing.
		if (noticeMessage.length() > 0) {
			NotificationManager nmg =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification = this.createNotificationApiLevel21(context, noticeMessage, pushId);
			} else {
				notification = this.createNotification(context, noticeMessage, pushId);
			}
			// Every push uses the same id, so a new notification replaces the previous one rather
			// than stacking.
			nmg.notify(GCMUtility.NOTIFICATION_ID, notification);
		}
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		try {
			sendUnityMessage(UNITY_FUNC_TYPE_REGISTERED, registrationId);
		} catch (UnsatisfiedLinkError e) {
			
		}
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		try {
			sendUnityMessage(UNITY_FUNC_TYPE_UNREGISTERED, registrationId);
		} catch (UnsatisfiedLinkError e) {
			
		}
	}
	
	/**
	 * Turns a type code into a Unity callback name and sends the message string as its single
	 * argument.
	 */
	private void sendUnityMessage(int funcType, String message) {
		
		String funcName = "";
		switch (funcType) {
		case UNITY_FUNC_TYPE_REGISTERED:
			funcName = UNITY_FUNC_NAME_REGISTERED;
			break;
		case UNITY_FUNC_TYPE_UNREGISTERED:
			funcName = UNITY_FUNC_NAME_UNREGISTERED;
			break;
		case UNITY_FUNC_TYPE_RECEIVE_MESSAGE:
			funcName = UNITY_FUNC_NAME_RECEIVE_MESSAGE;
			break;
		case UNITY_FUNC_TYPE_RECEIVE_ERROR:
			funcName = UNITY_FUNC_NAME_RECEIVE_ERROR;
			break;
		}
		
		// An unrecognised type leaves the name empty, and nothing is sent.
		if (!funcName.equals("")) {
			// This needs GCMNotification.unityObjectName, which is set by Initialize, to name the
			// GameObject that has these methods.
			UnityPlayer.UnitySendMessage(GCMNotification.unityObjectName, funcName, message);
		}
	}
	
    private Notification createNotification(Context context, String message, String pushId)
    {
    	// The icon is looked up by name in the app package; getIdentifier returns 0 when no such
    	// drawable exists.
    	int icon = this.getResources().getIdentifier("icon_notification", "drawable", GCMUtility.PACKAGE_NAME);
    		
        //ステータスバーに表示されるテキスト
        String tickerText = GCMUtility.APPLICATION_NAME + "から通知情報が届きました";

        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());

        //ステータスに表示されるテキスト情報
        String contentTitle = GCMUtility.APPLICATION_NAME;

        //通知実行時のインテント情報
        Intent notifyIntent = new Intent().setClassName(GCMUtility.PACKAGE_NAME, GetActivityName());
        notifyIntent.setAction(Intent.ACTION_MAIN);                         // メインアクションとして起動
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);                 // ランチャーから起動
        // With both flags, an instance already on top gets this intent through onNewIntent instead
        // of being recreated.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |             // 前と同じアクティビティは起動しない
                              Intent.FLAG_ACTIVITY_CLEAR_TOP); // 上に積まれたアクティビティを閉じる
        // The target activity reads the push id back from this extra.
        notifyIntent.putExtra(GCMUtility.KEY_PUSH_ID, pushId);
        
        //ペンディングインテント 通知したとき、このインテントが起動
        PendingIntent contentIntent = PendingIntent.getActivity(
                context.getApplicationContext(),
                0,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT );

        //ステータスバーに表示されるテキスト情報
        notification.setLatestEventInfo(context.getApplicationContext(), contentTitle, message,contentIntent);

        // Plain assignment overwrites any flags set earlier, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        return notification;
    }
    
    private String GetActivityName() {
    	return GCMUtility.ACTIVITY_NAME;
    }
    
    /**
     * API 21+ variant. The small icon uses a separate alpha drawable, because the status bar draws
     * it as a silhouette from its alpha channel. The full-colour image goes in as the large icon.
     */
    private Notification createNotificationApiLevel21(Context context, String message, String pushId)
    {
    	String packageName = GCMUtility.PACKAGE_NAME;
    	String applicationName = GCMUtility.APPLICATION_NAME;
    	String activityName = this.GetActivityName();
    	String pushIdKey = GCMUtility.KEY_PUSH_ID;
    	int iconAlpha = this.getResources().getIdentifier("icon_notification_alpha","drawable",packageName);
    	int iconL = this.getResources().getIdentifier("icon_notification_l","drawable",packageName);
    	
    	Intent intent = new Intent().setClassName(packageName, activityName);
    	intent.setAction(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra(pushIdKey, pushId);
    	// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
    	// PendingIntent, and its push id extra is replaced by the latest one.
    	PendingIntent contentIntent = PendingIntent.getActivity(
    			context.getApplicationContext(),
    			0,
    			intent,
    			PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// A bitmap is decoded from the separate "_l" drawable for the expanded view.
    	Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), iconL);

    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
    	builder.setContentIntent(contentIntent);
    	builder.setTicker(applicationName + "から通知情報が届きました");
    	builder.setSmallIcon(iconAlpha);
    	builder.setContentTitle(applicationName);
    	builder.setContentText(message);
    	builder.setLargeIcon(largeIcon);
    	builder.setWhen(System.currentTimeMillis());
    	builder.setAutoCancel(true);

    	return builder.build();
	}
}
