/*
 * Handles GCM callbacks delivered through the GCM library's base service and forwards them to a
 * Unity GameObject. onMessage decodes the Base64 message extra, reads noticeMessage and pushId
 * from the decoded JSON, and passes noticeMessage to Unity. When that text is non-empty it also
 * posts a status-bar notification whose tap reopens the app's activity carrying pushId.
 * Registration and unregistration hand the registration id to Unity. Each Unity call goes through
 * sendUnityMessage to the object named in GCMNotification.unityObjectName, which only Initialize
 * sets.
 */
package com.galnetra.souseiobt.remotepush;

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

public class GCMIntentService extends GCMBaseIntentService
{

	/**
	 * These type codes serve only to pick a Unity method name in sendUnityMessage; each maps to
	 * the string constant in the same position below.
	 */
	public static final int UNITY_FUNC_TYPE_REGISTERED        = 0;	// プッシュの登録に成功した
    public static final int UNITY_FUNC_TYPE_UNREGISTERED      = 1;	// プッシュの登録が解除された
    public static final int UNITY_FUNC_TYPE_RECEIVE_MESSAGE   = 2;	// プッシュメッセージを受信した
    public static final int UNITY_FUNC_TYPE_RECEIVE_ERROR     = 3;	// プッシュの送信に失敗した
    
	public static final String UNITY_FUNC_NAME_REGISTERED      = "registered";
    public static final String UNITY_FUNC_NAME_UNREGISTERED    = "unregistered";
    public static final String UNITY_FUNC_NAME_RECEIVE_MESSAGE = "receiveMessage";
    public static final String UNITY_FUNC_NAME_RECEIVE_ERROR   = "receiveError";
    
	public GCMIntentService()
	{
		super(GCMUtility.SENDER_ID);
	}

    /**
     * GCMサーバーからのメッセージをjsonとして解釈し、UnityGameObjectへの送信を行う。
     * @param context コンテキスト
     * @param intent sendMessageがWeb側から呼び出された際のパラメータ
     */
    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	// The payload arrives Base64-encoded in the message extra.
    	String message = intent.getStringExtra("message");
    	String noticeMessage = "";
    	String pushId = "";	

		// Only IOException is caught; on it noticeMessage becomes empty, and pushId also stays
		// empty when the failure comes before it is read.
		try{
    		byte b[] = Base64.decode( message );
    		// new String uses the platform default charset to turn the decoded bytes into JSON
    		// text.
    		String messageDecoded = new String( b );

    		JSONParam jsonBase = new JSONParam( messageDecoded);

    		noticeMessage = jsonBase.getResponseData("noticeMessage");
    		pushId = jsonBase.getResponseData("pushId");

    	}catch( IOException ex ){
    		// 解析に失敗した場合は通知しない
    		noticeMessage = "";
    	}	

    	// Unityのネイティブ側が利用できない場合の例外を握りつぶす
    	try{
    		// Unity gets the notice text even when it is empty, so it hears of every push,
    		// parseable or not.
    		sendUnityMessage(UNITY_FUNC_TYPE_RECEIVE_MESSAGE, noticeMessage);
    	}catch( UnsatisfiedLinkError e ){
    		
    	}

    	if( noticeMessage.length() > 0 ){
    		// メッセージが空の場合は、Notificationを出さない
			NotificationManager nm = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
			// Both builders produce a notification that relaunches the activity with pushId; all
			// remote pushes post under GCMUtility.NOTIFICATION_ID, so a new one replaces the one
			// showing.
			Notification notification = null;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// API LEVEL 21以上であれば、createNotificationApiLevel21を使用する
			    notification = createNotificationApiLevel21(context, noticeMessage, pushId);
			}else{
				notification = createNotification(context, noticeMessage, pushId);
			}

			//システムバーへのメッセージ登録
			nm.notify( GCMUtility.NOTIFICATION_ID, notification );

    	}
	}

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
    	// Unityのネイティブ側が利用できない場合の例外を握りつぶす
    	try{
    		sendUnityMessage(UNITY_FUNC_TYPE_REGISTERED, registrationId);
    	}catch( UnsatisfiedLinkError e ){
    		
    	}
	}

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
    	// Unityのネイティブ側が利用できない場合の例外を握りつぶす
    	try{
    		sendUnityMessage(UNITY_FUNC_TYPE_UNREGISTERED, registrationId);
    	}catch( UnsatisfiedLinkError e ){
    		
    	}
    }

    @Override
    protected void onError(Context context, String errorId)
    {
    }

    /**
     * Maps a type code to a Unity method name; an unknown code leaves the name empty and nothing
     * is sent. The target object name is GCMNotification.unityObjectName, which stays null until
     * Initialize runs.
     */
    private void sendUnityMessage(int funcType, String message)
    {
    	String funcName = "";
    	switch(funcType)
    	{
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
    	if(!funcName.equals(""))
    	{
    		UnityPlayer.UnitySendMessage(GCMNotification.unityObjectName, funcName, message);
    	}
    }

    /**
     * Pre-API-21 path: builds the notification with the older Notification constructor and
     * setLatestEventInfo, using the single icon_notification drawable.
     */
    private Notification createNotification(Context context, String message, String pushId)
    {
    	int iconId = getResources().getIdentifier( "icon_notification", "drawable", GCMUtility.PACKAGE_NAME );

        Notification notification = new Notification(
        		iconId,
        		GCMUtility.APPLICATION_NAME + "から通知情報が届きました",
        		System.currentTimeMillis());
        
        Intent it = new Intent().setClassName(
        		GCMUtility.PACKAGE_NAME,
        		GetActivityName() );
        
        it.setAction( Intent.ACTION_MAIN );
        it.addCategory( Intent.CATEGORY_LAUNCHER );
        
        // 既存のActivityを再利用するためのフラグ(FLAG_ACTIVITY_SINGLE_TOP と FLAG_ACTIVITY_CLEAR_TOP)
        it.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP );
        
        // プッシュIDを起動先のActivityへ渡す
        it.putExtra(GCMUtility.KEY_PUSH_ID, pushId);
        
        // アプリ本体が無事アクティブ化するようにする
        PendingIntent pi = PendingIntent.getActivity(
        		context.getApplicationContext(),
        		0,        // 未使用
        		it,
        		PendingIntent.FLAG_UPDATE_CURRENT );
        
        // The PendingIntent uses request code 0 and an Intent that differs between pushes only in
        // its extras, so every push reuses one PendingIntent and FLAG_UPDATE_CURRENT replaces its
        // push id with the newest.
        notification.setLatestEventInfo(
        		context.getApplicationContext(),
                GCMUtility.APPLICATION_NAME, message, pi);
        
        // Assigning rather than OR-ing leaves AUTO_CANCEL as the only flag, so a tap dismisses the
        // notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		return notification;
    }

    private String GetActivityName()
    {
        return GCMUtility.ACTIVITY_NAME;
    }
    
    /**
     * API 21以上向けに、大小のアイコンを付けた通知メッセージを作る。
     * 
     * @param context    コンテキスト
     * @param message    メッセージ内容
     * @param pushId     プッシュの識別ID
     * @return 作成した通知
     */
    private Notification createNotificationApiLevel21(Context context, String message, String pushId){
		// Same launch Intent and PendingIntent as createNotification, but built with
		// NotificationCompat and both a small and a large icon; the package name here is a literal
		// rather than GCMUtility.PACKAGE_NAME.
		String packageName = "com.galnetra.souseiobt";
		String applicationName = "双星の陰陽師β";
		String intentKey = GCMUtility.KEY_PUSH_ID;
		
		int iconSmall = getResources().getIdentifier( "icon_notification_alpha", "drawable", packageName );
		int iconLarge = getResources().getIdentifier( "icon_notification_l", "drawable", packageName );
		
        Intent intent = new Intent().setClassName(
        		packageName,
        		GetActivityName() );
        
        intent.setAction( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_LAUNCHER );
        
        // 既存のActivityを再利用するためのフラグ(FLAG_ACTIVITY_SINGLE_TOP と FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP );
        
        // プッシュIDを起動先のActivityへ渡す
        intent.putExtra(intentKey, pushId);
        
	    // アプリ本体が無事アクティブ化するようにする
        PendingIntent pending = PendingIntent.getActivity(
        		context.getApplicationContext(),
                0,        // 未使用
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), iconLarge);
        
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
