/*
 * Schedules and cancels local notifications called from Unity. setNotification parses a local
 * date, sets an RTC_WAKEUP alarm whose broadcast goes to LocalPushReceiver, and stores the alarm's
 * fields as one comma-joined record in shared preferences under its manageId. cancelNotification
 * finds records by manageId, rebuilds an equal PendingIntent to cancel the alarm, and deletes the
 * record. Both hold LocalPushReceiver.lockObject, the same lock the receiver takes while reading
 * or rewriting those records.
 */
package com.galnetra.BNEI0260.localpush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class LocalPushPlugin {
	/**
	 * タグ
	 */
	private static final String TAG = "LocalPushPlugin";
	
	/**
	 *  ACTION_SUFFIX
	 */
	private static final String ACTION_SUFFIX = ".ALARM";
	
	/**
	 * ローカル通知登録
	 * @param manageId		管理用ID
	 * @param date			日時
	 * @param message		メッセージ
	 */
	public static void setNotification(String manageId, String date, String message) {
		Debug.d(TAG, date+" | "+message);
		
		// Held for the whole request so this work and the receiver's work on the same preferences
		// run one at a time.
		synchronized (LocalPushReceiver.lockObject) {
			try {
				//現在の時間をミリ秒で取得
				long currentTime = System.currentTimeMillis();

				//UnixTime取得
				// date must match this pattern and is read in the default time zone. If parsing
				// fails, the catch below drops the whole request.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Date aDate = sdf.parse(date);
			    // Epoch milliseconds, compared with currentTime below and given to the alarm as a
			    // wall-clock time.
			    long time = aDate.getTime();

				//action は文字列で
				String action = UnityPlayer.currentActivity.getPackageName() + ACTION_SUFFIX;

			    //className は文字列で
				String className = "com.galnetra.BNEI0260.ExtendedUnityPlayerActivity";

			    //icon は int型で
				int icon;
				// getIdentifier returns 0 when the drawable is not found; API 21 and later use the
				// alpha icon variant.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon_notification_alpha", "drawable", UnityPlayer.currentActivity.getPackageName());
				}
				else {
					icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon_notification", "drawable", UnityPlayer.currentActivity.getPackageName());
				}
				
			    //title は文字列で
				String title = "OM";
				
			    //id は int型で
				int id = 1;

				Debug.d(TAG, "setNotification()");
				Debug.d(TAG, "manageId  : " + manageId);
				Debug.d(TAG, "time      : " + time);
				Debug.d(TAG, "action    : " + action);
				Debug.d(TAG, "className : " + className);
				Debug.d(TAG, "icon      : " + icon);
				Debug.d(TAG, "message   : " + message);
				Debug.d(TAG, "title     : " + title);
				Debug.d(TAG, "id        : " + id);
				
				// A date at or before now schedules and stores nothing; e.g. time 5000 with
				// currentTime 6000 just returns.
				if (currentTime < time) {
					Intent i = new Intent();
					i.setClass(UnityPlayer.currentActivity, LocalPushReceiver.class);
					i.setType(manageId);		//管理IDごとにPendingIntentを区別するためにセット
					i.setAction(action);
					i.putExtra("manageId", manageId);
					i.putExtra("className", className);
					i.putExtra("icon", icon);
					i.putExtra("message", message);
					i.putExtra("title", title);
					i.putExtra("id", id);
					// Intents with the same type, action and class give the same PendingIntent, so
					// FLAG_UPDATE_CURRENT refreshes its extras and set below replaces the earlier
					// alarm for that manageId.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					
					//Alarmを作成
					AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

					// The field order must match LocalPushReceiver.PREFS_PARAM_*: time, manageId,
					// action, className, icon, message, title, id. Readers split the string back
					// apart on "," and join a message's own commas back.
					String param = (String.valueOf(time) + "," + manageId + "," + action + "," + className + "," + String.valueOf(icon) + "," + message + "," + title + "," + String.valueOf(id));

					// Keyed by manageId, so registering the same ID again overwrites the earlier
					// record; commit writes it synchronously.
					SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(LocalPushReceiver.PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(manageId, param);
					editor.commit();
				}
			} catch (Exception e) {
				// Any failure, such as a bad date or no current activity, drops the request; the
				// stack trace prints only when logging is on.
				if (Debug.enableLog) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * ローカル通知をキャンセルする
	 * @param cancelManageId		キャンセル対象の管理用ID
	 */
	public static void cancelNotification(String cancelManageId) {
		synchronized (LocalPushReceiver.lockObject) {
			try {
				Debug.d(TAG, "cancelNotification()");
				Debug.d(TAG, "cancelManageId : "+cancelManageId);
				SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(LocalPushReceiver.PREFS, Context.MODE_PRIVATE);
				Map<String, ?> map = sharedPreferences.getAll();
				String[] param;
				String manageId;
				String action;
				String className;
				int icon;
				String message;
				String title;
				int id;
				// Every stored record is checked, matching on its manageId field. A record that
				// fails to parse is skipped.
				for (Map.Entry<String, ?> entry : map.entrySet()) {
				  try {
					String value = String.valueOf(entry.getValue());
					// splitParams keeps a message that contains commas as one field, so the later
					// indices still line up.
					param = LocalPushReceiver.splitParams(value);
					manageId = param[LocalPushReceiver.PREFS_PARAM_MANAGE_ID];
					if (manageId.equals(cancelManageId)) {
						action = param[LocalPushReceiver.PREFS_PARAM_ACTION];
						className = param[LocalPushReceiver.PREFS_PARAM_CLASS_NAME];
						icon = Integer.parseInt(param[LocalPushReceiver.PREFS_PARAM_ICON]);
						message = param[LocalPushReceiver.PREFS_PARAM_MESSAGE];
						title = param[LocalPushReceiver.PREFS_PARAM_TITLE];
						id = Integer.parseInt(param[LocalPushReceiver.PREFS_PARAM_ID]);
						
						Intent i = new Intent();
						i.setClass(UnityPlayer.currentActivity, LocalPushReceiver.class);
						i.setType(manageId);		//管理IDごとにPendingIntentを区別するためにセット
						i.setAction(action);
						i.putExtra("manageId", manageId);
						i.putExtra("className", className);
						i.putExtra("icon", icon);
						i.putExtra("message", message);
						i.putExtra("title", title);
						i.putExtra("id", id);
						// PendingIntent matching ignores extras but compares action, type, class
						// and request code 0, so this rebuilt intent finds the one set by
						// setNotification and cancel removes its alarm.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, i, 0);
					
						AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);
					
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// The record is removed whether or not an alarm was still pending.
						editor.remove(manageId);
						editor.commit();
					}
				  } catch (Exception e) {
					if (Debug.enableLog) {
						e.printStackTrace();
					}
				  }
				}
			} catch (Exception e) {
				if (Debug.enableLog) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * ログ表示有効にする
	 * デバック用メソッド
	 * ※本番リリース用は無効にすること
	 */
	public static void enableLog() {
		// Debug.enableLog also gates the stack traces printed in this class's catch blocks.
		Debug.enableLog = true;
	}

	/**
	 * ログ表示無効にする
	 * デバック用メソッド
	 */
	public static void disableLog() {
		Debug.enableLog = false;
	}
}
