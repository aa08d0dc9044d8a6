/*
 * Handles every broadcast tied to local notifications and keeps the stored alarm records in step
 * with them. On boot or power connection it walks the PREFS store, re-arms an RTC_WAKEUP alarm for
 * each record still in the future, and deletes the expired ones. Any other action is treated as a
 * fired alarm from LocalPushPlugin: it posts a notification built from the intent extras and
 * deletes that record. Records are comma-joined strings whose field positions are fixed by the
 * PREFS_PARAM_* constants and read back through splitParams. All work runs under lockObject, the
 * monitor LocalPushPlugin also holds while it sets or cancels alarms.
 */
package jp.co.bririnix.bnom_alliance.localpush;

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

import jp.co.bririnix.debug.DebugLog;

/**
 * @brief AlarmManager発行後、Intent受け取り用のBroadcastReceiver
 */
public class LocalPushReceiver extends BroadcastReceiver {

    /**
     * @brief アラーム情報を保持するためのName
     */
    public static final String PREFS = "jp.co.bririnix.bnom_alliance.localpush.prefs";
    /**
     * @brief アラーム情報を保持するためのClass index
     *
     */
    public static final int PREFS_PARAM_TIME          = 0;    // アラーム設定時間（UTCミリ秒）
    public static final int PREFS_PARAM_MANAGE_ID     = 1;    // アラームID
    public static final int PREFS_PARAM_ACTION        = 2;    // アクション
    public static final int PREFS_PARAM_CLASS_NAME    = 3;    // クラス名
    public static final int PREFS_PARAM_ICON          = 4;    // アイコン
    public static final int PREFS_PARAM_MESSAGE       = 5;    // メッセージ
    public static final int PREFS_PARAM_TITLE         = 6;    // タイトル
    public static final int PREFS_PARAM_ID            = 7;    // 通知ID

    /**
     * Splits a stored record into its fields in PREFS_PARAM_* order. Commas inside the message
     * are joined back, so title and id keep their places.
     */
    public static String[] splitParams(String value) {
        // Limit 0 drops trailing empty strings, so a record ending in empty fields comes back with
        // fewer than eight entries, and indexing it later throws.
        String[] params = value.split(",", 0);
        // For example, the message "a,b" splits the record into nine pieces, so extra is 1.
        int extra = params.length - (PREFS_PARAM_ID + 1);    // commas inside the message
        if (extra > 0) {
            String[] fields = Arrays.copyOf(params, PREFS_PARAM_ID + 1);
            // With extra 1 this joins pieces 5 and 6 into the message. The range end, TITLE +
            // extra, is exclusive and equals 7.
            fields[PREFS_PARAM_MESSAGE] = TextUtils.join(",", Arrays.copyOfRange(params, PREFS_PARAM_MESSAGE, PREFS_PARAM_TITLE + extra));
            // Title and id come from the last two pieces; with extra 1 they are pieces 7 and 8.
            fields[PREFS_PARAM_TITLE] = params[PREFS_PARAM_TITLE + extra];
            fields[PREFS_PARAM_ID] = params[PREFS_PARAM_ID + extra];
            return fields;
        }
        // With no extra commas, or with fewer than eight pieces, the raw split is returned
        // unchanged. Callers index into it, so a short array throws there.
        return params;
    }

    /**
     * This object is shared with LocalPushPlugin. Every read or change of PREFS and of the alarms
     * in either class synchronizes on it, so within one process a record is not rescheduled while
     * it is being cancelled.
     */
    public static Object lockObject = new Object();


    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized ( lockObject )
        {
            try
            {
                // 端末起動もしくは電源接続時はアラームを再設定
                if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                        || intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                    // Alarms do not survive a reboot, so each stored record is re-armed here. The
                    // power-connected case runs the same pass; re-arming an existing alarm only
                    // replaces it, because the rebuilt PendingIntent matches the old one.
                    final long nowTime = System.currentTimeMillis();
                    final SharedPreferences pref = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
                    final Map<String, ?> prefs = pref.getAll();
                    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                      try {
                        final String value = String.valueOf(entry.getValue());
                        final String[] params = splitParams(value);

                        // A record with fewer than eight fields or a non-numeric field throws here
                        // and is skipped; later records are still rescheduled.
                        final long time = Long.parseLong(params[PREFS_PARAM_TIME]);
                        final String manageId = params[PREFS_PARAM_MANAGE_ID];
                        final String action = params[PREFS_PARAM_ACTION];
                        final String className = params[PREFS_PARAM_CLASS_NAME];
                        final int icon = Integer.parseInt(params[PREFS_PARAM_ICON]);
                        final String message = params[PREFS_PARAM_MESSAGE];
                        final String title = params[PREFS_PARAM_TITLE];
                        final int id = Integer.parseInt(params[PREFS_PARAM_ID]);

                        // 現在時間よりも前の日時は設定しない
                        if (nowTime >= time) {
                            // 設定を削除
                            final SharedPreferences.Editor editor = pref.edit();
                            // An expired record is deleted without a notification ever being
                            // posted for it.
                            editor.remove(manageId);
                            editor.commit();
                            continue;
                        }

                        // アラームを再設定
                        final Intent myIntent = new Intent();
                        // Class, type and action are rebuilt from the record exactly as
                        // setNotification set them, so a later cancelNotification still matches
                        // this PendingIntent.
                        myIntent.setClass(context, LocalPushReceiver.class);
                        myIntent.setType(manageId);
                        myIntent.setAction(action);
                        myIntent.putExtra("manageId", manageId);
                        myIntent.putExtra("className", className);
                        myIntent.putExtra("icon", icon);
                        myIntent.putExtra("message", message);
                        myIntent.putExtra("title", title);
                        myIntent.putExtra("id", id);

                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
                        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // Times equal to now were deleted above, so only strictly future times
                        // reach this call.
                        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                      } catch (Exception e) {
                        // Unlike the plugin, this prints regardless of Debug.enableLog.
                        e.printStackTrace();
                      }
                    }

                }
                // 通知を行う
                else {
                    // A fired alarm arrives with the extras set by the plugin. Missing int extras
                    // default to 0.
                    final String manageId = intent.getStringExtra("manageId");
                    final String className = intent.getStringExtra("className");
                    final int icon = intent.getIntExtra("icon", 0);
                    final String message = intent.getStringExtra("message");
                    final String title = intent.getStringExtra("title");
                    final int id = intent.getIntExtra("id", 0);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent notifyIntent = new Intent();
                    DebugLog.d("","className:" + className );
                    // Tapping the notification launches className in this package through a
                    // launcher MAIN intent.
                    notifyIntent.setClassName(context.getPackageName(), className);
                    notifyIntent.setAction(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    Notification notification = null;

                    // From API 21 the notification is built with a fixed title and icons, so the
                    // title and icon extras are used only on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // AndroidのSDKバージョンが21以上の場合
                        notification = createNotificationApiLevel21(context, message, notifyIntent);
                    } else {
                        // AndroidのSDKバージョンが21未満の場合
                        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notifyIntent, 0);
                        // Below API 21 the small icon, title and text all come from the alarm's
                        // extras, and auto-cancel clears the notification when it is tapped.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setSmallIcon(icon);
                        builder.setTicker(message);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setAutoCancel(true);
                        builder.setContentTitle(title);
                        builder.setContentText(message);
                        builder.setContentIntent(contentIntent);
                        notification = builder.build();
                    }

                    // Posting with an id already in use replaces the earlier notification with
                    // that id; the plugin always sends 50.
                    notificationManager.notify(id, notification);

                    // 設定を削除
                    final SharedPreferences pref = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
                    // The record is removed after posting so a later boot or power connection does
                    // not re-arm an alarm that has already fired.
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.remove(manageId);
                    editor.commit();
                }

            } catch (Exception e) {
                // This also catches an intent with a null action, whose equals call throws before
                // either branch runs.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the API 21 and later notification from a fixed package, application name and drawable
     * lookups, taking only the message and the launch intent from the caller. Any exception is
     * printed and null is returned.
     */
    private Notification createNotificationApiLevel21(final Context context, final String message, final Intent intent)
    {
        Notification notification = null;
        
        try
        {
            final String packageName = "jp.co.bririnix.bnom_alliance";
            final String applicationName = "双星の陰陽師";
            final String activityName = "jp.co.bririnix.bnom_alliance.ExtendedUnityPlayerActivity";
            // Drawables are looked up in the fixed package name rather than the context's package.
            // getIdentifier returns 0 for a missing name.
            final int resIdSmallIcon = context.getResources().getIdentifier("icon_notification_alpha", "drawable", packageName );
            final int resIdLargeIcon = context.getResources().getIdentifier("icon_notification_l", "drawable", packageName );
            
            DebugLog.d("LoacalPushReceiver", "packageName:" + packageName );
            DebugLog.d("LoacalPushReceiver", "activityName" + activityName );
            DebugLog.d("LoacalPushReceiver", "" + intent.getClass().getName() );

            // Request code 0 with FLAG_UPDATE_CURRENT means each post reuses one activity
            // PendingIntent for this launch intent and updates it in place.
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final Bitmap bmpLargeIcon = BitmapFactory.decodeResource(context.getResources(), resIdLargeIcon);
            
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setContentIntent(contentIntent);
            // The ticker is the application name plus a fixed suffix; the message appears only as
            // the content text.
            builder.setTicker(applicationName + "から通知情報が届きました");
            builder.setSmallIcon(resIdSmallIcon);
            builder.setContentTitle(applicationName);
            builder.setContentText(message);
            builder.setLargeIcon(bmpLargeIcon);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);

            notification = builder.build();
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }
        
        return notification;
    }
}
