/*
 * Receives two kinds of broadcasts and shares a small store with LocalPushPlugin. On
 * boot-completed or power-connected it reads every saved alarm record from the preference file,
 * re-arms each one still in the future with AlarmManager, and deletes those already past. Any
 * other action is treated as a due alarm: it reads the extras, posts a status-bar notification
 * that opens the app's launcher activity, and deletes that alarm's record. Records are
 * comma-joined strings whose field order is fixed by the PREFS_PARAM_* indices, and every path
 * runs under lockObject, the lock LocalPushPlugin holds while writing.
 */
package com.galnetra.souseiobt.localpush;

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



    /** プリファレンスファイル名 */
    public static final String PREFS = "com.galnetra.souseiobt.localpush.prefs";

    /** アラーム処理排他制御オブジェクト */
    public static Object lockObject = new Object();

    /** 時刻のデータインデックス */
    public static final int PREFS_PARAM_TIME         = 0;
    /** マネージャID のデータインデックス */
	public static final int PREFS_PARAM_MANAGE_ID    = 1;    
	/** アクション名のデータインデックス */
	public static final int PREFS_PARAM_ACTION       = 2;
	/** CLASS名のデータインデックス */
	public static final int PREFS_PARAM_CLASS_NAME   = 3;
	/** アイコン のデータインデックス */
	public static final int PREFS_PARAM_ICON         = 4;
	/** メッセージのデータインデックス */
	public static final int PREFS_PARAM_MESSAGE      = 5;
	/** タイトルのデータインデックス */
	public static final int PREFS_PARAM_TITLE        = 6;
	/** IDのデータインデックス */
	public static final int PREFS_PARAM_ID           = 7;

	/**
	 * Splits a stored record into its fields in PREFS_PARAM_* order. Commas inside the message
	 * are joined back, so title and id keep their places.
	 */
	public static String[] splitParams(String value) {
		// Limit 0 drops trailing empty fields, so a record whose last fields are empty comes back
		// shorter than eight, and the caller's indexing throws into its catch.
		String[] params = value.split(",", 0);
		// For t,m,a,c,i,Hi, there,T,1 the split gives 9 pieces, so extra is 1; with exactly 8
		// pieces extra is 0 and the array is returned as is.
		int extra = params.length - (PREFS_PARAM_ID + 1);	// commas inside the message
		if (extra > 0) {
			String[] fields = Arrays.copyOf(params, PREFS_PARAM_ID + 1);
			// Pieces 5 up to but not including 6 + extra form the message; in the example these
			// are "Hi" and " there", joined back into "Hi, there".
			fields[PREFS_PARAM_MESSAGE] = TextUtils.join(",", Arrays.copyOfRange(params, PREFS_PARAM_MESSAGE, PREFS_PARAM_TITLE + extra));
			// Title and id are the last two pieces, shifted right by extra: pieces 7 and 8 in the
			// example.
			fields[PREFS_PARAM_TITLE] = params[PREFS_PARAM_TITLE + extra];
			fields[PREFS_PARAM_ID] = params[PREFS_PARAM_ID + extra];
			return fields;
		}
		// Eight or fewer pieces come back unchanged, including short records the callers must
		// survive.
		return params;
	}
	    
	/**
	 * アラーム処理受信
	 * @param context コンテキスト
	 * @param intent
	 */
    @Override
    public void onReceive( Context context, Intent intent ){
        // Same lock LocalPushPlugin holds, so replay or firing never interleaves with scheduling
        // or cancelling in this process.
        synchronized( lockObject ){
            try {
                // getAction returns null for an Intent without an action; that throws here, lands
                // in the outer catch, and nothing is posted.
                if( intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED ) ||
                    intent.getAction().equals( Intent.ACTION_POWER_CONNECTED ) ){
					long now = System.currentTimeMillis();			
					final SharedPreferences prefs =
							context.getSharedPreferences(
									  PREFS
									, Context.MODE_PRIVATE );
					Map<String, ?> datas = prefs.getAll();


					// Alarms do not survive a reboot, so every stored entry is replayed here. A
					// malformed entry throws and is skipped; the remaining entries are replayed.
					for( Map.Entry<String, ?> data : datas.entrySet() ){
					  try {
						String dataParams     = String.valueOf( data.getValue() );
						String params[]       = splitParams( dataParams );
						// Field 0 is the wall-clock time written by setNotification; a non-numeric
						// value throws and this record is skipped.
						long time             = Long.parseLong( params[PREFS_PARAM_TIME] );
						String manageId       = params[PREFS_PARAM_MANAGE_ID];
						String action         = params[PREFS_PARAM_ACTION];
						String className      = params[PREFS_PARAM_CLASS_NAME];
						int icon              = Integer.parseInt( params[PREFS_PARAM_ICON] );
						String message        = params[PREFS_PARAM_MESSAGE];
						String title          = params[PREFS_PARAM_TITLE];
						int id                = Integer.parseInt( params[PREFS_PARAM_ID] );
						
						// A future record is re-armed with an Intent built exactly as
						// setNotification builds it, so a later cancelNotification still matches
						// it.
						if( now < time ){
							Intent intentAlarm = new Intent();
							intentAlarm.setClass( context, LocalPushReceiver.class );
							intentAlarm.setType( manageId );
							intentAlarm.setAction( action );
							intentAlarm.putExtra( "manageId", manageId );
							intentAlarm.putExtra( "className", className );
							intentAlarm.putExtra( "icon", icon );
							intentAlarm.putExtra( "message", message );
							intentAlarm.putExtra( "title", title );
							intentAlarm.putExtra( "id",  id );                            						

							PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, intentAlarm, 0 );
							AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
							// On power-connected the alarm may still be pending; set replaces any
							// alarm scheduled with a matching Intent, so nothing is doubled.
							alarmManager.set( AlarmManager.RTC_WAKEUP, time, pendingIntent );
						}else{
							// Past-due records are deleted by their manageId field without posting
							// anything, so alarms missed while the device was off are dropped.
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove( manageId );
							editor.commit();
						}
					  } catch ( Exception e ) {
						// Printed whatever Debug.enableLog says.
						e.printStackTrace();
					  }
                    }
                } else {
                    // These extras were attached by LocalPushPlugin or by the replay above; a
                    // missing int extra falls back to 0.
                    String manageId    = intent.getStringExtra( "manageId" );
                    String className   = intent.getStringExtra( "className" );
                    int icon           = intent.getIntExtra( "icon" , 0 );
                    String message     = intent.getStringExtra( "message" );
                    String title       = intent.getStringExtra( "title" );
                    int id             = intent.getIntExtra( "id",  0 );

                    NotificationManager notificationManager =
                        ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );

                    // アプリ本体が無事アクティブ化するようにする
                    Intent notifyIntent = new Intent();
                    // className comes from the alarm extra and is resolved inside this app's own
                    // package, with MAIN and LAUNCHER added as for a launcher tap.
                    notifyIntent.setClassName( context.getPackageName(), className );
                    notifyIntent.setAction( Intent.ACTION_MAIN );
                    notifyIntent.addCategory( Intent.CATEGORY_LAUNCHER );

                    Notification notification = null;
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        // API LEVEL 21以上であれば、createNotificationApiLevel21を使用する
                        notification = createNotificationApiLevel21( context, message, notifyIntent );
                    } else {
                        PendingIntent pending = PendingIntent.getActivity(
                                context.getApplicationContext(),
                                0,        // 未使用
                                notifyIntent,
                                0 );

                        // Pre-21 devices use the icon and title carried in the extras; the icon is
                        // the id setNotification looked up.
                        notification = new NotificationCompat.Builder( context )
                                .setSmallIcon( icon )
                                .setTicker( message )
                                .setWhen( System.currentTimeMillis() )
                                .setAutoCancel( true )
                                .setContentTitle( title )
                                .setContentText( message )
                                .setContentIntent( pending )
                                .build();
                    }

                    // ステータスバーへ通知表示
                    notificationManager.notify( id, notification );

                    // The record is deleted once the notification is posted, so a later boot or
                    // power-connected replay does not re-arm it.
                    SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove( manageId );
                    editor.commit();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * API 21以上向けに、大小のアイコンを付けた通知メッセージを作る。
     * @param context    コンテキスト
     * @param message    メッセージ内容
     * @param notifyIntent 通知処理実行時に渡されるIntent
     * @return 作成した通知
     */
    private Notification createNotificationApiLevel21(Context context, String message, Intent notifyIntent ){
        // Title and small icon come from fixed values and a lookup in a fixed package, not from
        // the extras, so the extras' icon and title have no effect on API 21 and later.
        String packageName = "com.galnetra.souseiobt";
        String applicationName = "双星の陰陽師β";

        int iconSmall = context.getResources().getIdentifier( "icon_notification_alpha", "drawable", packageName );
        int iconLarge = context.getResources().getIdentifier( "icon_notification_l", "drawable", packageName );

        // With request code 0 and the same Intent on every call, all local notifications share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pending = PendingIntent.getActivity(
                context.getApplicationContext(),
                0,        // 未使用
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap iconBitmap = BitmapFactory.decodeResource( context.getResources(), iconLarge );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context.getApplicationContext() );
        builder.setContentIntent( pending );
        builder.setTicker( applicationName + "から通知情報が届きました" );
        builder.setSmallIcon( iconSmall );
        builder.setContentTitle( applicationName );
        builder.setContentText( message );
        builder.setLargeIcon( iconBitmap );
        builder.setWhen( System.currentTimeMillis() );
        builder.setAutoCancel( true );

        return builder.build();
    }
}
