/*
 * Static entry points, called with UnityPlayer.currentActivity as context, that schedule and
 * cancel one-shot wake-up alarms delivered to LocalPushReceiver. setNotification parses the due
 * time and builds a broadcast Intent carrying the notification's text and icon. It hands that
 * Intent to AlarmManager and saves the same fields as one comma-joined record in the shared
 * preference file under the manageId key, so the receiver can replay it after a reboot.
 * cancelNotification reads those records back, rebuilds the matching Intent to cancel the alarm,
 * and deletes the record. Both hold LocalPushReceiver.lockObject, the lock the receiver takes
 * while replaying or firing.
 */
package com.galnetra.souseiobt.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * ローカルプッシュ通知プラグイン
 */
public class LocalPushPlugin {

	/** ログ用タグ */
	private static final String TAG = "LocalPushPlugin";
	
	/** アクション名の接尾辞 */
	private static final String ACTION_SUFFIX = ".ALARM";

	/**
	 * アラームを登録する
	 * @param manageId    管理用ID
	 * @param date        アラームを設定する日時
	 * @param message     ステータスバーに表示するメッセージ
	 */
	public static void setNotification( String manageId, String date, String message ){
		Debug.d( TAG, date + " | " + message );

		// Holding the receiver's lock keeps this scheduling and preference write from interleaving
		// with a boot-time replay or a firing alarm that edits the same preference file in this
		// process.
		synchronized( LocalPushReceiver.lockObject ){
			try{
				long now           = System.currentTimeMillis();
				// The date must be in yyyy-MM-dd HH:mm:ss form and is read in the device's default
				// time zone; a string in another form, or null, throws and is swallowed below, so
				// no alarm is set and nothing is stored.
				long time          = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).parse( date ).getTime();
				// The receiver treats any action other than boot-completed or power-connected as a
				// firing alarm, and this same action is saved so a replay rebuilds an equal
				// Intent.
				String action      = UnityPlayer.currentActivity.getPackageName() + ACTION_SUFFIX;
				String className   = "com.galnetra.souseiobt.ExtendedUnityPlayerActivity";
				// getIdentifier returns 0 when the drawable is missing. On API 21 and later the
				// receiver builds its notification with its own icon lookup, so this value is used
				// only on older devices.
				int icon           = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) ?
						UnityPlayer.currentActivity.getResources().getIdentifier( "icon_notification_alpha", "drawable", UnityPlayer.currentActivity.getPackageName() ) :
						UnityPlayer.currentActivity.getResources().getIdentifier( "icon_notification", "drawable", UnityPlayer.currentActivity.getPackageName() );
				String title       = "双星の陰陽師β";
				// The notification id is fixed, so each fired alarm posts under id 1 and replaces
				// whatever local notification is still showing.
				int id             = 1;

				Debug.d( TAG, "setNotification()" );
				Debug.d( TAG, "manageId  : " + manageId );
				Debug.d( TAG, "time      : " + time );
				Debug.d( TAG, "action    : " + action );
				Debug.d( TAG, "className : " + className );
				Debug.d( TAG, "icon      : " + icon );
				Debug.d( TAG, "message   : " + message );
				Debug.d( TAG, "title     : " + title );
				Debug.d( TAG, "id        : " + id );

				// A time equal to or before now is dropped silently: no alarm, no stored record,
				// and any earlier record for this manageId is left untouched.
				if( now < time ){
					Intent intent = new Intent();
					intent.setClass( UnityPlayer.currentActivity, LocalPushReceiver.class );
					// The type takes part in Intent matching, so each manageId gets its own
					// PendingIntent even though the request code is always 0. Setting the same
					// manageId again replaces that alarm's time and text.
					intent.setType( manageId );
					intent.setAction( action );
					intent.putExtra( "manageId", manageId );
					intent.putExtra( "className", className );
					intent.putExtra( "icon", icon );
					intent.putExtra( "message", message );
					intent.putExtra( "title", title );
					intent.putExtra( "id",  id );
					// FLAG_UPDATE_CURRENT swaps the new extras into an existing matching
					// PendingIntent instead of keeping the old message.
					PendingIntent pending = PendingIntent.getBroadcast( UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
					AlarmManager am = ( AlarmManager )UnityPlayer.currentActivity.getSystemService( UnityPlayer.currentActivity.ALARM_SERVICE );
					// RTC_WAKEUP takes wall-clock milliseconds, the same value parse produced and
					// that is stored as field 0 below; on API 19 and later set is inexact, so
					// delivery may come somewhat late.
					am.set( AlarmManager.RTC_WAKEUP, time, pending );
					
					// The field order must match the PREFS_PARAM_* indices in LocalPushReceiver
					// (time at 0, id at 7), because the fields are split on commas when read back
					// (a message's own commas are joined back).
					String param = String.valueOf( time ) + "," + 
								   manageId               + "," + 
								   action                 + "," + 
								   className              + "," + 
								   String.valueOf( icon ) + "," + 
								   message                + "," + 
								   title                  + "," + 
								   String.valueOf( id );
					
					SharedPreferences prefs =
							UnityPlayer.currentActivity.getSharedPreferences(
								  LocalPushReceiver.PREFS
								, Context.MODE_PRIVATE );
					SharedPreferences.Editor editor = prefs.edit();
					// Keyed by manageId, so a second call with the same id overwrites the earlier
					// record; the record also carries manageId as field 1, which is what
					// cancelNotification and the replay read.
					editor.putString( manageId, param );
					// commit writes synchronously, so the record is on disk before the lock is
					// released.
					editor.commit();
				}
			}catch( Exception e ){
				// Every failure is swallowed; the caller gets no result either way.
				if( Debug.enableLog ){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 指定のマネージャIDを持つアラームをキャンセルする
	 * @param cancelManageId キャンセルするアラームのマネージャID
	 */
	public static void cancelNotification( String cancelManageId ){
		synchronized( LocalPushReceiver.lockObject ){
			try{
				Debug.d( TAG, "cancelNotification()" );
				Debug.d( TAG, "cancelManageId : " + cancelManageId );
				final SharedPreferences prefs =
						UnityPlayer.currentActivity.getSharedPreferences(
								  LocalPushReceiver.PREFS
								, Context.MODE_PRIVATE );
				// getAll returns every record in the file and each is checked, so any record whose
				// manageId field matches is cancelled.
				Map<String, ?> datas = prefs.getAll();
				
				// Matches on the stored manageId field, not the key. An id with no stored entry
				// cancels nothing, and an entry whose icon or id field is not a number throws and
				// is skipped.
				for( Map.Entry<String, ?> data : datas.entrySet() ){
				  try{
					String dataParams = String.valueOf( data.getValue() );
					// splitParams restores the eight fields; a record with fewer fields makes the
					// indexing throw, which the inner catch turns into a skip.
					String params[]   = LocalPushReceiver.splitParams( dataParams );
					String manageId   = params[LocalPushReceiver.PREFS_PARAM_MANAGE_ID];
					
					if( manageId.equals( cancelManageId ) ){
						String action    = params[LocalPushReceiver.PREFS_PARAM_ACTION];
						String className = params[LocalPushReceiver.PREFS_PARAM_CLASS_NAME];
						int icon         = Integer.parseInt( params[LocalPushReceiver.PREFS_PARAM_ICON] );
						String message   = params[LocalPushReceiver.PREFS_PARAM_MESSAGE];
						String title     = params[LocalPushReceiver.PREFS_PARAM_TITLE];
						int id           = Integer.parseInt( params[LocalPushReceiver.PREFS_PARAM_ID] );

						// The Intent is rebuilt with the same class, type and action as when
						// scheduled; AlarmManager.cancel matches on those Intent fields, and
						// extras take no part in that match.
						Intent intent = new Intent();
						intent.setClass( UnityPlayer.currentActivity, LocalPushReceiver.class );
						intent.setType( manageId );
						intent.setAction( action );
						intent.putExtra( "manageId", manageId );
						intent.putExtra( "className", className );
						intent.putExtra( "icon", icon );
						intent.putExtra( "message", message );
						intent.putExtra( "title", title );
						intent.putExtra( "id",  id );
						PendingIntent pending = PendingIntent.getBroadcast( UnityPlayer.currentActivity, 0, intent, 0 );
						AlarmManager am = ( AlarmManager )UnityPlayer.currentActivity.getSystemService( UnityPlayer.currentActivity.ALARM_SERVICE );
						am.cancel( pending );
						
						SharedPreferences.Editor editor = prefs.edit();
						// setNotification stores each record under its manageId string, so
						// removing that key deletes the matched record.
						editor.remove( manageId );
						editor.commit();
					}
				  }catch( Exception e ){
					if( Debug.enableLog ){
						e.printStackTrace();
					}
				  }
				}
			}catch( Exception e ){
				if( Debug.enableLog ){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * LOGを有効にする
	 */
	public static void enableLog(){
		// The flag gates stack-trace printing in this class; the receiver prints its own stack
		// traces regardless of it.
		Debug.enableLog = true;
		return;
	}
	
	/**
	 * LOGを無効にする
	 */
	public static void disableLog(){
		Debug.enableLog = false;
		return;
	}	
}
