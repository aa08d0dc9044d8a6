/*
 * Schedules and cancels local notifications for Unity code, using UnityPlayer.currentActivity as
 * the context for every system call. setNotification turns a local date-time string into epoch
 * milliseconds and arms an RTC_WAKEUP alarm whose broadcast goes to LocalPushReceiver. It also
 * saves the same fields as one comma-joined record under manageId in the PREFS store. That record
 * lets the receiver re-arm alarms after boot, and lets cancelNotification rebuild a matching
 * intent to cancel. Both methods hold LocalPushReceiver.lockObject, the monitor the receiver also
 * takes, so record edits and alarm changes in one process do not interleave.
 */
package jp.co.bririnix.bnom_alliance.localpush;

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

/**
 * @brief AlarmManagerをラップしたプラグインクラス
 */
@SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
public class LocalPushPlugin {
    /**
     * ログ出力用TAG
     */
    private static final String TAG = "LocalPushPlugin";

    /**
     * Intent Action指定用サフィックス
     */
    private static final String ACTION_SUFFIX = ".ALARM";

    /**
     * @brief 通知を行う
     * @note 同じ通知を行いたい場合は、manageIdの値は同一のものを設定することで上書きされる
     * @param manageId 通知を個別に識別するためID
     * @param timeFormatString 通知日時をyyyy-MM-dd HH:mm:ss形式の文字列で表現したもの
     * @param contentText              通知メッセージ
     */
    public static void setNotification(final String manageId, final String timeFormatString, final String contentText) {
        Debug.d(TAG, timeFormatString + " | " + contentText);

        synchronized ( LocalPushReceiver.lockObject )
        {
            try {

                final long nowTime = System.currentTimeMillis();
                // The string is parsed in the device's default time zone. A string that does not
                // match the pattern throws ParseException, which the catch below swallows, so
                // nothing is scheduled or stored.
                final long timeMsec = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(timeFormatString).getTime();
                // The action is the app package name plus ".ALARM". It is stored in the record so
                // that re-armed and cancelled intents carry the same action.
                final String action = UnityPlayer.currentActivity.getPackageName() + ACTION_SUFFIX;
                final String className = "jp.co.bririnix.bnom_alliance.ExtendedUnityPlayerActivity";
                final int icon;
                // From API 21 the alpha icon variant is chosen. getIdentifier returns 0 when the
                // drawable is absent, and that 0 is passed on as the icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon_notification_alpha", "drawable", UnityPlayer.currentActivity.getPackageName());
                } else {
                    icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon_notification", "drawable", UnityPlayer.currentActivity.getPackageName());
                }
                final String title = "双星の陰陽師";
                // Every notification uses id 50, so when the receiver posts one it replaces any
                // earlier one still shown.
                final int id = 50;

                Debug.d(TAG, "setNotification()");
                Debug.d(TAG, "manageId  : " + manageId);
                Debug.d(TAG, "time      : " + timeMsec);
                Debug.d(TAG, "action    : " + action);
                Debug.d(TAG, "className : " + className);
                Debug.d(TAG, "icon      : " + icon);
                Debug.d(TAG, "message   : " + contentText);
                Debug.d(TAG, "title     : " + title);
                Debug.d(TAG, "id        : " + id);

                // 現在時間よりも前の日時の場合は実行しない
                if (nowTime >= timeMsec) {
                    return;
                }

                // アラームをセット
                final Intent myIntent = new Intent();
                myIntent.setClass(UnityPlayer.currentActivity, LocalPushReceiver.class);
                // The type is set to manageId because PendingIntent matching compares action,
                // type, class and data but not extras. Since every call uses request code 0, the
                // type is what keeps each manageId's alarm separate.
                myIntent.setType(manageId);
                myIntent.setAction(action);
                myIntent.putExtra("manageId", manageId);
                myIntent.putExtra("className", className);
                myIntent.putExtra("icon", icon);
                myIntent.putExtra("message", contentText);
                myIntent.putExtra("title", title);
                myIntent.putExtra("id", id);

                // If a PendingIntent for this manageId already exists, FLAG_UPDATE_CURRENT swaps
                // in the new extras. AlarmManager.set then replaces the alarm tied to that
                // PendingIntent, so repeating a manageId reschedules rather than adds.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, timeMsec, pendingIntent);

                // アラーム情報を保存
                final String param = String.valueOf(timeMsec) + "," +
                        manageId + "," +
                        action + "," +
                        className + "," +
                        String.valueOf(icon) + "," +
                        contentText + "," +
                        title + "," +
                        String.valueOf(id);
                final SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences(LocalPushReceiver.PREFS,Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = pref.edit();
                // The record is keyed by manageId, so a repeat call overwrites the earlier record.
                // commit writes synchronously before the lock is released.
                editor.putString(manageId, param);
                editor.commit();

            } catch (Exception e) {
                if (Debug.enableLog) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @brief 通知をキャンセル
     * @param cancelManageId 通知を識別するID
     */
    public static void cancelNotification(final String cancelManageId) {
        synchronized ( LocalPushReceiver.lockObject )
        {
            try
            {
                Debug.d(TAG, "cancelNotification()");
                Debug.d(TAG, "cancelManageId : " + cancelManageId);


                // The cancel intent is rebuilt from the stored record, so only alarms that still
                // have a record can be cancelled. An id with no record matches nothing and does
                // nothing.
                SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences(LocalPushReceiver.PREFS,Context.MODE_PRIVATE);

                final Map<String, ?> prefs = pref.getAll();
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                  // Each record gets its own try, so one unreadable record does not stop the scan
                  // of the rest.
                  try
                  {
                    final String value = String.valueOf(entry.getValue());
                    final String[] params = LocalPushReceiver.splitParams(value);

                    final String manageId = params[LocalPushReceiver.PREFS_PARAM_MANAGE_ID];
                    // The match is made on the manageId field inside the record, not on the map
                    // key. For records written by setNotification the two are the same.
                    if ( manageId.equals( cancelManageId ) )
                    {
                        final String action = params[LocalPushReceiver.PREFS_PARAM_ACTION];
                        final String className = params[LocalPushReceiver.PREFS_PARAM_CLASS_NAME];
                        // A malformed record throws here and is skipped; the scan goes on.
                        final int icon = Integer.parseInt( params[LocalPushReceiver.PREFS_PARAM_ICON] );
                        final String message = params[LocalPushReceiver.PREFS_PARAM_MESSAGE];
                        final String title = params[LocalPushReceiver.PREFS_PARAM_TITLE];
                        final int id = Integer.parseInt( params[LocalPushReceiver.PREFS_PARAM_ID] );

                        // The intent is rebuilt with the same class, type and action used when the
                        // alarm was set, which is what PendingIntent matching compares. The extras
                        // are not compared.
                        final Intent myIntent = new Intent();
                        myIntent.setClass(UnityPlayer.currentActivity, LocalPushReceiver.class);
                        myIntent.setType( manageId );
                        myIntent.setAction( action );
                        myIntent.putExtra( "manageId", manageId );
                        myIntent.putExtra( "className", className );
                        myIntent.putExtra( "icon", icon );
                        myIntent.putExtra( "message", message );
                        myIntent.putExtra( "title", title );
                        myIntent.putExtra( "id", id );

                        // With flags 0 this yields the PendingIntent that matches the original, or
                        // an equal new one. am.cancel then removes any alarm tied to it.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, myIntent, 0);
                        final AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pendingIntent);

                        // アラーム情報を削除
                        final SharedPreferences.Editor editor = pref.edit();
                        // Removing the record stops the receiver from re-arming this alarm on the
                        // next boot or power connection.
                        editor.remove(manageId);
                        editor.commit();
                    }
                  }
                  catch(Exception e)
                  {
                    if ( Debug.enableLog)
                    {
                        e.printStackTrace();
                    }
                  }
                }
            }
            catch(Exception e)
            {
                if ( Debug.enableLog)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @brief Debug出力を有効化
     */
    public static void enableLog()
    {
        // The switch affects only Debug.d and the stack traces printed by this class.
        // LocalPushReceiver prints its stack traces regardless of it.
        Debug.enableLog = true;
    }

    /**
     * @brief Debug出力を無効化
     */
    public static void disableLog()
    {
        // Resets the switch to false, its initial value.
        Debug.enableLog = false;
    }

}
