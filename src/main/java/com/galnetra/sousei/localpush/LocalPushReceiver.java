/*
 * Delivers the alarms LocalPushPlugin schedules and restores them after a reboot. onReceive holds
 * lockObject, the monitor the plugin also uses, and branches on the action. A boot-completed or
 * power-connected broadcast re-registers each future record in the shared preferences file and
 * removes past ones. Any other action is taken as a fired alarm: its extras become a posted
 * notification, and its record is then removed. splitParams and the PREFS_PARAM_* indices define
 * the comma-joined record format that both classes read.
 */
package com.galnetra.sousei.localpush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;

public class LocalPushReceiver extends BroadcastReceiver {
	/**
	 * Name of the private preferences file shared with LocalPushPlugin; each key is a manageId and
	 * each value is one comma-joined record.
	 */
	public static final String PREFS = "jp.co.bririnix.localpush.prefs";
	/**
	 * The PREFS_PARAM_* constants give each field's position in a record, in the order
	 * LocalPushPlugin writes them.
	 */
	public static final int PREFS_PARAM_TIME = 0;
	public static final int PREFS_PARAM_MANAGE_ID = 1;
	public static final int PREFS_PARAM_ACTION = 2;
	public static final int PREFS_PARAM_CLASS_NAME = 3;
	public static final int PREFS_PARAM_ICON = 4;
	public static final int PREFS_PARAM_MESSAGE = 5;
	public static final int PREFS_PARAM_TITLE = 6;
	public static final int PREFS_PARAM_ID = 7;

	/**
	 * Splits a stored record into its fields in PREFS_PARAM_* order. Commas inside the message
	 * are joined back, so title and id keep their places.
	 */
	public static String[] splitParams(String value) {
		String[] params = value.split(",", 0);
		// Example: "T,m,a,c,5,hi, there,t,1" splits into nine parts, so extra is 1; the message
		// becomes parts 5 and 6 joined as "hi, there", and title and id come from parts 7 and 8.
		// With fewer than eight parts the short array is returned as is, and the callers' indexing
		// throws.
		int extra = params.length - (PREFS_PARAM_ID + 1);	// commas inside the message
		if (extra > 0) {
			String[] fields = Arrays.copyOf(params, PREFS_PARAM_ID + 1);
			fields[PREFS_PARAM_MESSAGE] = TextUtils.join(",", Arrays.copyOfRange(params, PREFS_PARAM_MESSAGE, PREFS_PARAM_TITLE + extra));
			fields[PREFS_PARAM_TITLE] = params[PREFS_PARAM_TITLE + extra];
			fields[PREFS_PARAM_ID] = params[PREFS_PARAM_ID + extra];
			return fields;
		}
		return params;
	}
	
	/**
	 * Shared monitor for this receiver and LocalPushPlugin, so scheduling, cancelling,
	 * rescheduling and delivery never run at the same time.
	 */
	public static Object lockObject = new Object();
	@Override
    public void onReceive(Context context, Intent intent) {
		synchronized (lockObject) {
			// 端末再起動時、再度、通知を設定する
	    	try {
	    		// Alarms don't outlive a reboot, so boot completion re-registers them; the
	    		// power-connected event runs the same pass, and repeats add nothing because
	    		// setting an equal PendingIntent replaces its alarm.
	    		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
	    	            || intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {
		    		
		            long      currentTime = System.currentTimeMillis();
		            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		            Map<String,?>     keys = sharedPreferences.getAll();
		            for(Map.Entry<String,?> entry: keys.entrySet()){
		              // A bad entry is skipped; the rest are still set again.
		              try {
		                String value = String.valueOf(entry.getValue());
		                String[] params = splitParams(value);
		                long   time       = Long.parseLong(params[PREFS_PARAM_TIME]);
		                String manageId   = params[PREFS_PARAM_MANAGE_ID];
		                String action     = params[PREFS_PARAM_ACTION];
		                String className  = params[PREFS_PARAM_CLASS_NAME];
		                int    icon       = Integer.parseInt(params[PREFS_PARAM_ICON]);
		                String message    = params[PREFS_PARAM_MESSAGE];
		                String title      = params[PREFS_PARAM_TITLE];
		                int    id         = Integer.parseInt(params[PREFS_PARAM_ID]);
		                // 実行時間より未来の時間の場合、設定
		                if (currentTime < time) {
		                    Intent intentPush = new Intent();
			                intentPush.setClass(context, LocalPushReceiver.class);
		                	intentPush.setType(manageId);
		                	intentPush.setAction(action);	                
		                	intentPush.putExtra("manageId", manageId);
		                	intentPush.putExtra("className", className);
		                	intentPush.putExtra("icon", icon);
		                	intentPush.putExtra("message", message);
		                	intentPush.putExtra("title", title);
		                	intentPush.putExtra("id", id);
		                
		                	// Flags 0 and the same class, type and action as the original intent
		                	// match the same PendingIntent, so cancelNotification can still find
		                	// the re-set alarm.
		                	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPush, 0);
		                	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		                	alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		                } else {
		                    // 実行時間より過去の時間の場合、プリファレンスから削除
		                    SharedPreferences.Editor editor = sharedPreferences.edit();
		                    editor.remove(manageId);
		                    editor.commit();
		                }
		              } catch(Exception e) {
		              }
		            }
	        	} else {
					// 通知 //////////////////////////////////////////////////////////////////////////////
		    		String manageId   = intent.getStringExtra("manageId");
		            String className  = intent.getStringExtra("className");
		            int    icon       = intent.getIntExtra("icon", 0);
		            String message    = intent.getStringExtra("message");
		            String title      = intent.getStringExtra("title");
		            int    id         = intent.getIntExtra("id", 0);
		            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		      
		            // 通知アクション&カテゴリ設定
		            Intent intentPush = new Intent();
		            // MAIN plus LAUNCHER opens className the way the launcher icon does.
		            intentPush.setClassName(context.getPackageName(), className);
		            intentPush.setAction(Intent.ACTION_MAIN);
		            intentPush.addCategory(Intent.CATEGORY_LAUNCHER);
		            
		            // 通知メッセージ設定
		            Notification notification = null;
		            // Only below Lollipop are the title and icon from the extras used; the API 21
		            // path takes a fixed title and looks up its icons itself.
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		            	
			            // Every notification uses request code 0 and an equal intent, so they all
			            // share one PendingIntent.
			            PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0, intentPush, 0);
	     		        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
						.setSmallIcon(icon)
	     		        .setTicker(message)
	     		        .setWhen(System.currentTimeMillis())
	     		        .setAutoCancel(true)
	     		        .setContentTitle(title)
	     		       .setContentText(message)
	     		       .setContentIntent(pi);
	     		        // 通知オブジェクト取得
	     		        notification = notificationBuilder.build();
	     		        
		            } else {
		// APIレベルがLOLLIPOP以上の場合////////////////////////////////////////////////////////////////////
		            	notification = createNotificationApiLevel21( context, message, intentPush);
		            }
		            // 通知="id"でnotify
		            synchronized (LocalPushReceiver.lockObject) {
		            	nm.notify(id, notification);
		            }
		      
		            // プリファレンスから削除
		            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = sharedPreferences.edit();
		            editor.remove(manageId);
		            editor.commit();
	        	}
	    	} catch(Exception e) {
	    	}
		}//↑synchronized (lockObject) {	▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲
    }
	/**
	 * Builds the API 21+ notification with a fixed title and ticker, and with small and large
	 * icons looked up by name in a fixed package; the message is the only per-alarm content.
	 */
	private Notification createNotificationApiLevel21( Context context , String message ,Intent intentPush ){
		String      packageName = "com.galnetra.sousei";
		String      contentTitle = "双星の陰陽師";
		
		
		// getIdentifier returns 0 when no drawable of that name exists in that package.
		int iconSmallResourceId = context.getResources().getIdentifier("icon_notification_alpha", "drawable", packageName);
		int iconLargeResourceId = context.getResources().getIdentifier("icon_notification_l", "drawable", packageName);
		// Notificationをタップ時に実行するIntentを格納する
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
		// Largeアイコン用のBitmapを作成する
		Bitmap largeIconBitmap = BitmapFactory.decodeResource( context.getResources(), iconLargeResourceId);
		// Notificationの各種設定を行う
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
		builder.setContentIntent( contentIntent ); // Intentを登録
		// The ticker is fixed text built from the title, not the message.
		builder.setTicker(contentTitle + "から通知情報が届きました"); // ステータスバーに表示されるテキスト
		builder.setSmallIcon(iconSmallResourceId); // ステータスバーに表示されるアイコン
		       
		builder.setContentTitle(contentTitle);     // コンテンツ部タイトル
		builder.setContentText( message);       // コンテンツ部本文
		builder.setLargeIcon(largeIconBitmap);
		builder.setWhen( System.currentTimeMillis());    // 通知時刻(タイムスタンプ)
		       
		builder.setAutoCancel(true); // 設定すると通知をタップした時にステータスバーから消える
		return builder.build();
	}
}
