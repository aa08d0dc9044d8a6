/*
 * Schedules and cancels local notifications for a Unity host through static calls. setNotification
 * parses a time string, aims a broadcast intent at LocalPushReceiver, sets a wake-up alarm for it
 * and saves the same fields in a private preferences file keyed by manageId. cancelNotification
 * rebuilds a matching intent from that saved record to cancel the alarm and drop the record. Both
 * hold LocalPushReceiver.lockObject and read UnityPlayer.currentActivity, and any failure is
 * caught and printed only when logging is on.
 */
package com.galnetra.sousei.localpush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Map;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class LocalPushPlugin {
    private static final String TAG = "LocalPushPlugin";
    
    // Joined to the package name to form the alarm action, which is saved with each record so that
    // cancelling and reboot rescheduling rebuild the same action.
    private static final String ACTION_SUFFIX = ".ALARM";	// アクション
    
    /**
     * 通知設定
     */
    public static void setNotification(
    		String manageId,
    		String time,
    		String message
    		) {
    		Debug.d(TAG, time + " | " + message);
    	
    	synchronized (LocalPushReceiver.lockObject) {
	    	try {
	    		long  currentTime  = System.currentTimeMillis();
	    		// The pattern is read in the device's default time zone; a string that doesn't
	    		// match throws ParseException, caught below, so nothing is scheduled or saved.
	    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        	long  notifiedTime = format.parse(time).getTime();
	            
	    		String packageName = UnityPlayer.currentActivity.getPackageName();
	            String action      = packageName + ACTION_SUFFIX; // パッケージ名＋".ALARM"
	            // The activity that the delivered notification opens when tapped; it is carried
	            // through the alarm intent rather than resolved at delivery.
	            String className   = "com.galnetra.sousei.ExtendedUnityPlayerActivity";
	            int icon;
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	        // LOLLIPOP以上の場合
	    			icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon_notification_alpha", "drawable", UnityPlayer.currentActivity.getPackageName());
	    		} else {
	    		    // LOLLIPOP未満の場合
	    			icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon_notification", "drawable", UnityPlayer.currentActivity.getPackageName());
	    		}
	            String title       = "双星の陰陽師";
	            // Every notification posts with this same id, so a later one replaces whichever is
	            // still showing instead of stacking.
	            int id             = 1;
	            Debug.d(TAG, "setNotification()");
	            Debug.d(TAG, "manageId  : " + manageId);
	            Debug.d(TAG, "time      : " + notifiedTime);
	            Debug.d(TAG, "action    : " + action);
	            Debug.d(TAG, "className : " + className);
	            Debug.d(TAG, "icon      : " + icon);
	            Debug.d(TAG, "message   : " + message);
	            Debug.d(TAG, "title     : " + title);
	            Debug.d(TAG, "id        : " + id);
	            
	            // A time at or before now is dropped with neither an alarm nor a saved record.
	            if (currentTime < notifiedTime) {
	            	// 実行時間より未来の時間の場合、設定
		            
		            Intent intent = new Intent();
	                intent.setClass(UnityPlayer.currentActivity, LocalPushReceiver.class);
		                // The request code is 0 for every alarm and extras don't count when
		                // pending intents are matched, so the type set to manageId is what keeps
		                // alarms for different ids apart.
		                intent.setType(manageId);
		                intent.setAction(action);	                
		                intent.putExtra("manageId", manageId);
		                intent.putExtra("className", className);
		                intent.putExtra("icon", icon);
		                intent.putExtra("message", message);
		                intent.putExtra("title", title);
		                intent.putExtra("id", id);
		            
		            // FLAG_UPDATE_CURRENT makes a repeat call for the same manageId reuse the
		            // existing PendingIntent with fresh extras, and set then replaces its earlier
		            // alarm rather than adding a second one.
		            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		            // RTC_WAKEUP compares against wall-clock milliseconds and wakes the device;
		            // since API 19 set is inexact, so delivery can come somewhat late.
		            am.set(AlarmManager.RTC_WAKEUP, notifiedTime, pendingIntent);
		            
		            // 通知状態を保存
		            String value =
		            		String.valueOf(notifiedTime) + "," +	// 通知時刻
		            		manageId + "," +						// 管理ID
		            		action + "," +							// アクション
		            		className + "," +						// クラス名
		            		String.valueOf(icon) + "," +			// アイコン
		            		message + "," +							// メッセージ
		            		title + "," +							// タイトル
		            		String.valueOf(id);						// 通知ID
		            // Keyed by manageId, so setting the same id again overwrites its entry. The
		            // value above joins the fields with commas in PREFS_PARAM_* order; readers join
		            // a message's own commas back, but a comma inside manageId shifts every later
		            // field when split.
		            SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(LocalPushReceiver.PREFS, Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor = sharedPreferences.edit();
		            editor.putString(manageId, value);
		            // commit writes synchronously while the lock is still held, so the receiver
		            // never sees a half-written store.
		            editor.commit();
	            }
	    	} catch(Exception e) {
	    		if( Debug.enableLog == true ) {
	    			e.printStackTrace();
	    		}
	    	}
	}//↑synchronized (LocalPushReceiver.lockObject) {	▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲
    }

	
    /**
     * 通知キャンセル
     */
    public static void cancelNotification(
    		String cancelManageId
    		) {
    		Debug.d(TAG, "cancelNotification()");
    		Debug.d(TAG, "cancelManageId : " + cancelManageId);
    	
    	synchronized (LocalPushReceiver.lockObject) {
	    	try {
		        SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(LocalPushReceiver.PREFS, Context.MODE_PRIVATE);
		        // Records are found by the manageId field inside each value, not by key, so every
		        // stored record is parsed; an id with no record changes nothing.
		        Map<String,?> keys = sharedPreferences.getAll();
		        for(Map.Entry<String,?> entry: keys.entrySet()){
		          // An entry with too few fields throws and is skipped; the scan goes on.
		          try {
		            String value = String.valueOf(entry.getValue());
		            String[] params = LocalPushReceiver.splitParams(value);
		            String manageId = params[LocalPushReceiver.PREFS_PARAM_MANAGE_ID];
		            // 通知キャンセル
		            if (manageId.equals(cancelManageId)) {
		    			
		            	// アクション
						String action = params[LocalPushReceiver.PREFS_PARAM_ACTION];
						// クラス名
						String className = params[LocalPushReceiver.PREFS_PARAM_CLASS_NAME];
						// アイコン
						int icon = Integer.parseInt(params[LocalPushReceiver.PREFS_PARAM_ICON]);
						// メッセージ
						String message = params[LocalPushReceiver.PREFS_PARAM_MESSAGE];
						// タイトル
						String title = params[LocalPushReceiver.PREFS_PARAM_TITLE];
						// 通知ID
						int id = Integer.parseInt(params[LocalPushReceiver.PREFS_PARAM_ID]);
						
						// 通知キャンセル
						Intent intent = new Intent();
			            intent.setClass(UnityPlayer.currentActivity, LocalPushReceiver.class);
				        intent.setType(manageId);
				        intent.setAction(action);
				        intent.putExtra("manageId", manageId);
		                intent.putExtra("className", className);
		                intent.putExtra("icon", icon);
		                intent.putExtra("message", message);
		                intent.putExtra("title", title);
		                intent.putExtra("id", id);
				        
				        // Flags 0 with the same class, type and action as at scheduling yields a
				        // PendingIntent equal to the stored alarm's, which is what lets cancel
				        // find and remove it.
				        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, intent, 0);
				        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				        am.cancel(pendingIntent);
				        
				        // プリファレンスから削除
				        SharedPreferences.Editor editor = sharedPreferences.edit();
				        // Removes by the parsed manageId, which matches the key setNotification
				        // wrote.
				        editor.remove(manageId);
				        editor.commit();
		            }
		          } catch(Exception e) {
		    		if( Debug.enableLog == true ) {
		    			e.printStackTrace();
		    		}
		          }
			    }
	    	} catch(Exception e) {
	    		if( Debug.enableLog == true ) {
	    			e.printStackTrace();
	    		}
	    	}
	}//↑synchronized (LocalPushReceiver.lockObject) {	▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲ ▲
    }
	
	
	// Turns on stack-trace printing in this class's catch blocks; disableLog turns it off again.
	public static void enableLog(){
		Debug.enableLog = true;
	}
	public static void disableLog(){
		Debug.enableLog = false;
	}
    
}
