/*
 * Fires local notifications and restores their alarms. A boot-completed or power-connected
 * broadcast walks every record in the PREFS file, sets the alarm again for records still in the
 * future and deletes the rest; any other action is treated as a fired alarm whose extras become a
 * notification before its record is deleted. Records are comma-joined strings laid out by the
 * PREFS_PARAM_* indices and parsed by splitParams. All work runs under lockObject, which
 * LocalPushPlugin also holds.
 */
package com.galnetra.BNEI0260.localpush;

import android.annotation.TargetApi;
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
    public static final String PREFS = "jp.co.bririnix.localpush.prefs";
	/**
	 * Static, so it serializes callers only within one process; LocalPushPlugin locks on this same
	 * object.
	 */
	public static Object lockObject = new Object();
	
	/**
	 * Field positions in a stored record; setNotification writes the fields in this order.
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
		// Limit 0 drops trailing empty strings; a record with fewer than eight fields is returned
		// short, and the callers' indexing then throws and skips it.
		String[] params = value.split(",", 0);
		int extra = params.length - (PREFS_PARAM_ID + 1);	// commas inside the message
		if (extra > 0) {
			String[] fields = Arrays.copyOf(params, PREFS_PARAM_ID + 1);
			// Example: 5000,m1,p.ALARM,C,12,Hi, all,OM,1 splits into 9 pieces, so extra is 1;
			// pieces 5 and 6 join back into the message "Hi, all", piece 7 becomes the title and
			// piece 8 the id.
			fields[PREFS_PARAM_MESSAGE] = TextUtils.join(",", Arrays.copyOfRange(params, PREFS_PARAM_MESSAGE, PREFS_PARAM_TITLE + extra));
			fields[PREFS_PARAM_TITLE] = params[PREFS_PARAM_TITLE + extra];
			fields[PREFS_PARAM_ID] = params[PREFS_PARAM_ID + extra];
			return fields;
		}
		return params;
	}

	public LocalPushReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (lockObject) {
			try {
				// A null action throws here, and the outer catch ends the call without doing
				// anything.
				if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
					long currentTime = System.currentTimeMillis();
					SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
					Map<String, ?> map = sharedPreferences.getAll();
					String[] param;
					long time;
					String manageId;
					String action;
					String className;
					int icon;
					String message;
					String title;
					int id;
					for (Map.Entry<String, ?> entry : map.entrySet()) {
					  // A record that fails to parse is skipped; the others are still set again.
					  try {
						String value = String.valueOf(entry.getValue());
						param = splitParams(value);
						time = Long.parseLong(param[PREFS_PARAM_TIME]);
						manageId = param[PREFS_PARAM_MANAGE_ID];
						action = param[PREFS_PARAM_ACTION];
						className = param[PREFS_PARAM_CLASS_NAME];
						icon = Integer.parseInt(param[PREFS_PARAM_ICON]);
						message = param[PREFS_PARAM_MESSAGE];
						title = param[PREFS_PARAM_TITLE];
						id = Integer.parseInt(param[PREFS_PARAM_ID]);
						// Future records get their alarm again, since alarms do not survive a
						// reboot; e.g. with currentTime 6000, a record at 9000 is rescheduled and
						// one at 5000 is deleted.
						if (currentTime < time) {
							Intent i = new Intent();
							i.setClass(context, LocalPushReceiver.class);
							i.setType(manageId);		//管理IDごとにPendingIntentを区別するためにセット
							i.setAction(action);
							i.putExtra("manageId", manageId);
							i.putExtra("className", className);
							i.putExtra("icon", icon);
							i.putExtra("message", message);
							i.putExtra("title", title);
							i.putExtra("id", id);
							PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
							//アラーム作成
							AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
						}
						else {
							// Past-due records are deleted without their notification being shown.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.remove(manageId);
							editor.commit();
						}
					  }
					  catch (Exception e) {
					  }
					}
				}
				else {
					String manageId = intent.getStringExtra("manageId");
					String className = intent.getStringExtra("className");
					// Missing extras fall back to 0 for icon and id and to null for the strings.
					int icon = intent.getIntExtra("icon", 0);
					String message = intent.getStringExtra("message");
					String title = intent.getStringExtra("title");
					int id = intent.getIntExtra("id", 0);
					
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent notifyIntent = new Intent();
					notifyIntent.setClassName(context.getPackageName(), className);
					notifyIntent.setAction(Intent.ACTION_MAIN);
					notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					Notification n;
					// API 21 and later build the notification from fixed resources and a fixed
					// name and use only the message; older versions use the icon, title and
					// message extras.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						n = createNotificationApiLevel21(context, message);
					}
					else {
                        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notifyIntent, 0);

                        // ==ノーティフィケーションを作成==
                        n = new NotificationCompat.Builder(context)
                                .setSmallIcon(icon)                                 // ステータスバーに表示されるアイコン
                                .setTicker(message)                                    // ステータスバー表示時のテキスト
                                .setWhen(System.currentTimeMillis())                // 時間
                                .setAutoCancel(true)                                // 選択時に自動的にキャンセルされる
                                .setContentTitle(title)                                // ノーティフィケーションエリア上でのタイトル
                                .setContentText(message)                               // ノーティフィケーションエリア上でのテキスト
                                .setContentIntent(pendingIntent)                    // ノーティフィケーションタップで開くPendingIntent
                                .build();
					}
					
					// ==ノーティフィケーションを画面に表示==
					notificationManager.notify(id, n);
					
					// After posting, the record is deleted so a later boot pass will not set this
					// alarm again; notify with the same id replaces a shown notification, and
					// setNotification always stores id 1.
					SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove(manageId);
					editor.commit();
				}
			}
			catch (Exception e) {
			}
		}
	}


    /**
     * Builds the API 21+ notification from a fixed package, app name and activity, not from the
     * className or title extras; tapping it opens that activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification createNotificationApiLevel21(Context context, String message) {
        // パッケージ名
        String packageName = "com.galnetra.BNEI0260";

        String appName = "OM";
        String applicationClassName = "com.galnetra.BNEI0260.ExtendedUnityPlayerActivity";

        // 小さい方のアイコン
        int smallIcon = context.getResources().getIdentifier("icon_notification_alpha", "drawable", packageName);
        // 大きい方のアイコン　
        int largeIcon = context.getResources().getIdentifier("icon_notification_l", "drawable", packageName);
        // 通知バーが呼ばれた際のインテント
        final Intent pushIntent = new Intent().setClassName(packageName, applicationClassName);
        // 通知バーに表示する為の準備
        final PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 大きい方のアイコン
        final Bitmap image = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        // 通知設定
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

        // With request code 0 and FLAG_UPDATE_CURRENT, all notifications built here share one
        // PendingIntent to the same activity.
        builder.setContentIntent(pendingIntent);
        // The ticker names the app followed by a fixed Japanese phrase; the message itself appears
        // only as content text.
        builder.setTicker(appName + "から通知情報が届きました");
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(appName);
        builder.setContentText(message);
        builder.setLargeIcon(image);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        
        return builder.build();
    }

}
