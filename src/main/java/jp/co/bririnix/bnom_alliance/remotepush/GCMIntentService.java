/*
 * Receives push events from the GCM client library and relays them to Unity and the status bar.
 * For a message, the Base64 "message" extra is decoded to JSON, its noticeMessage is sent to the
 * Unity receiveMessage function, and when it is non-empty a notification is posted whose tap
 * intent reopens the launcher activity with the pushId as an extra. Registration and
 * unregistration ids go to Unity the same way. Every Unity call targets the object name stored
 * statically by GCMNotification.Initialize, so delivery to Unity depends on that name having been
 * set.
 */
package jp.co.bririnix.bnom_alliance.remotepush;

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
import jp.co.bririnix.debug.DebugLog;

public class GCMIntentService extends GCMBaseIntentService {
	
	// Unityの関数呼び出し用定数
    public static final String UNITY_FUNC_NAME_REGISTERED = "registered";
    public static final String UNITY_FUNC_NAME_UNREGISTERED = "unregistered";
    public static final String UNITY_FUNC_NAME_RECEIVE_MESSAGE = "receiveMessage";
    public static final String UNITY_FUNC_NAME_RECEIVE_ERROR = "receiveError";
    /**
     * Integer codes passed to sendUnityMessage, which maps each one to the matching name constant
     * above; for example, 2 selects receiveMessage.
     */
    public static final int UNITY_FUNC_TYPE_REGISTERED = 0;
    public static final int UNITY_FUNC_TYPE_UNREGISTERED = 1;
    public static final int UNITY_FUNC_TYPE_RECEIVE_MESSAGE = 2;
    public static final int UNITY_FUNC_TYPE_RECEIVE_ERROR = 3;
	
    /**
     * The base service gets the same sender ID that GCMNotification.Initialize registers with.
     */
    public GCMIntentService() {
        super(GCMUtility.SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The payload arrives as a Base64 string in the "message" extra, and decoding it gives
        // JSON with noticeMessage and pushId fields.
        final String msg = intent.getStringExtra("message");
        DebugLog.d(GCMUtility.TAG, "onMessage msg : "+ msg);
        String noticeMsg = "";
        String pushId = "";
        try {
            // new String(byte[]) decodes the bytes with the platform default charset.
            String decodeMsg = new String(Base64.decode(msg));
            JSONParam param = new JSONParam(decodeMsg);
            noticeMsg = param.getResponseData("noticeMessage");
            pushId = param.getResponseData("pushId");
            DebugLog.d(GCMUtility.TAG, "onMessage msg : "+ decodeMsg);
            DebugLog.d(GCMUtility.TAG, "onMessage notice msg : "+ noticeMsg);
            DebugLog.d(GCMUtility.TAG, "onMessage pushId : "+ pushId);
        } catch (IOException ioe) {
            // デコードまたは解析に失敗
            DebugLog.d(GCMUtility.TAG, "IOException : "+ ioe);
            // When decoding or parsing fails, the notice is blanked, so Unity receives an empty
            // string and no notification is posted; pushId keeps whatever was read before the
            // failure.
            noticeMsg = "";
        }
        try {
            // UnitySendMessage is a native call, and it throws UnsatisfiedLinkError when the Unity
            // native library is not loaded in this process; the error is logged so that the
            // status-bar notification is still shown.
            sendUnityMessage(UNITY_FUNC_TYPE_RECEIVE_MESSAGE, noticeMsg);
        } catch (java.lang.UnsatisfiedLinkError e) {
            DebugLog.d(GCMUtility.TAG, "Not Link Unity : " + e.getMessage());
        }
        // 内部通知処理
        if(noticeMsg.length()>0){
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            // Lollipop (API 21) and later use the builder path with separate small and large
            // icons, and older releases use the legacy Notification constructor.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                    notification = createNotificationApiLevel21(context, noticeMsg, pushId);
            } else {
                    notification = createNotification(context, noticeMsg, pushId );
            }
            // Because every push posts under the same id, only the newest notification and its
            // pushId stay reachable from the status bar.
            nm.notify(GCMUtility.NOTIFICATION_ID, notification);
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        DebugLog.d(GCMUtility.TAG, registrationId);
        try {
            // Forwards the new id to Unity's registered function, which is how a registration
            // started asynchronously by GCMNotification.Initialize reaches the game.
            sendUnityMessage(UNITY_FUNC_TYPE_REGISTERED, registrationId);
        } catch (java.lang.UnsatisfiedLinkError e) {
            DebugLog.d(GCMUtility.TAG, "Not Link Unity - onRegistered : " + e.getMessage());
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        DebugLog.d(GCMUtility.TAG, registrationId);
        try {
            sendUnityMessage(UNITY_FUNC_TYPE_UNREGISTERED, registrationId);
        } catch (java.lang.UnsatisfiedLinkError e) {
            DebugLog.d(GCMUtility.TAG, "Not Link Unity - onUnregistered : " + e.getMessage());
        }
    }
    
    /**
     * Maps a funcType code to its Unity function name and sends message to the object named in
     * GCMNotification.unityObjectName. An unknown code leaves the name empty, and the guard below
     * then sends nothing.
     */
    private void sendUnityMessage(int funcType, String message) {
        String unityFuncName = "";
        switch (funcType) {
        case UNITY_FUNC_TYPE_REGISTERED:
            unityFuncName = UNITY_FUNC_NAME_REGISTERED;
            break;
        case UNITY_FUNC_TYPE_UNREGISTERED:
            unityFuncName = UNITY_FUNC_NAME_UNREGISTERED;
            break;
        case UNITY_FUNC_TYPE_RECEIVE_MESSAGE:
            unityFuncName = UNITY_FUNC_NAME_RECEIVE_MESSAGE;
            break;
        case UNITY_FUNC_TYPE_RECEIVE_ERROR:
            unityFuncName = UNITY_FUNC_NAME_RECEIVE_ERROR;
            break;
        }
        if (!unityFuncName.equals("")) {
            UnityPlayer.UnitySendMessage(GCMNotification.unityObjectName, unityFuncName, message);
        }
    }
    
    // InnerNotification(API Level 21未満での描画処理)
    private Notification createNotification(Context context, String message, String pushId) {
            DebugLog.d("GCMNotification", "create notifiation start" );
            DebugLog.d("GCMNotification", "context : " + context);
            DebugLog.d("GCMNotification", "package : " +GCMUtility.PACKAGE_NAME);
            DebugLog.d("GCMNotification", "activity : " + GetActivityName());
            
            // getIdentifier looks up the drawable by name at run time and returns 0 when the
            // package has no such resource.
            int icon = getResources().getIdentifier("icon_notification", "drawable", GCMUtility.PACKAGE_NAME);
            String tickerText = GCMUtility.APPLICATION_NAME + "から通知情報が届きました";
            Notification	notification = new Notification(icon, tickerText, System.currentTimeMillis());
            // PendingIntentを作成
            Intent notifyIntent = new Intent().setClassName(GCMUtility.PACKAGE_NAME, GetActivityName());
            // ACTION_MAIN with CATEGORY_LAUNCHER makes this intent match the way the launcher
            // starts the activity.
            notifyIntent.setAction(Intent.ACTION_MAIN);
            notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity at the top of
            // the task instead of stacking a new one. In that case the intent is delivered to its
            // onNewIntent rather than being returned by getIntent().
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // GCMNotification.Initialize reads this extra back from the activity's launch intent
            // to learn which push was tapped.
            notifyIntent.putExtra(GCMUtility.KEY_PUSH_ID, pushId);
            
            // Every notification shares request code 0, so FLAG_UPDATE_CURRENT overwrites the
            // extras of the existing PendingIntent, and a tap therefore delivers the most recent
            // pushId.
            PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context.getApplicationContext(), GCMUtility.APPLICATION_NAME, message, pending);
           // タップ時に通知を消す
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            return notification;
    }
    
    private String GetActivityName() {
        return GCMUtility.ACTIVITY_NAME;
    }
    
    // InnerNotification描画(API Level=21以上用)
    private Notification createNotificationApiLevel21(Context context, String message, String pushId) {
            DebugLog.d("GCMNotification", "create createNotificationApiLevel21 start" );
            DebugLog.d("GCMNotification", "context : " + context);
            DebugLog.d("GCMNotification", "package : " +GCMUtility.PACKAGE_NAME);
            DebugLog.d("GCMNotification", "activity : " + GetActivityName());
            // API Level=21以上の場合のNotification描画の処理
            String packageName = GCMUtility.PACKAGE_NAME;
            String appName = GCMUtility.APPLICATION_NAME;
            // On API 21 and later the small icon is drawn from its alpha channel only, so this
            // path loads a different drawable for it than the older path does.
            int smallIconId = getResources().getIdentifier("icon_notification_alpha", "drawable", packageName);
            int largeIconId = getResources().getIdentifier("icon_notification_l", "drawable", packageName);
            
            Intent notifyIntent = new Intent().setClassName(packageName, GetActivityName());
            notifyIntent.setAction(Intent.ACTION_MAIN);
            notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notifyIntent.putExtra(GCMUtility.KEY_PUSH_ID, pushId);
            
            DebugLog.d("GCMNotification", "notifyIntent : " + notifyIntent);
            
            PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    
            // The large icon is decoded into a Bitmap because setLargeIcon takes a Bitmap, not a
            // resource id.
            Bitmap largeIcon = BitmapFactory.decodeResource( getResources(), largeIconId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setContentIntent(pending);
            builder.setTicker(appName + "から通知情報が届きました");
            builder.setSmallIcon(smallIconId);
            builder.setContentTitle(appName);
            builder.setContentText(message);
            builder.setLargeIcon(largeIcon);
            builder.setWhen(System.currentTimeMillis());
            // Auto-cancel removes the notification when it is tapped, the same as FLAG_AUTO_CANCEL
            // in the pre-21 path.
            builder.setAutoCancel(true);
            return builder.build();
    }
}
