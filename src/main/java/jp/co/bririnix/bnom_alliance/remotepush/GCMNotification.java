/*
 * Holds push state shared between Unity and GCMIntentService. Initialize records the Unity object
 * name that the service sends to, starts GCM registration if none exists yet, and captures the
 * pushId extra from the activity's launch intent. The remaining methods let Unity read, test and
 * clear that pushId.
 */
package jp.co.bririnix.bnom_alliance.remotepush;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import jp.co.bririnix.debug.DebugLog;

public class GCMNotification {
    private static GCMNotification instance = null;

    public static String unityObjectName = null;
    public String pushId = null;
    
    private String registrationId = "";

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static GCMNotification GetInstance() {
        // Returns null until Initialize has been called on some instance.
        return instance;
    }

    /**
     * 初期化処理
     */
    public String Initialize(String _unityObjName) {
        instance = this;
        unityObjectName = _unityObjName;
        
        Activity activity = UnityPlayer.currentActivity;
        try {
            GCMRegistrar.checkDevice(activity);
            GCMRegistrar.checkManifest(activity);
            registrationId = GCMRegistrar.getRegistrationId(activity);
            if (registrationId.equals("")) {
                // Registration runs asynchronously and its id arrives later through
                // GCMIntentService.onRegistered, so on a first run this method returns an empty
                // string.
                GCMRegistrar.register(activity, GCMUtility.SENDER_ID);
            }
        } catch (Exception e) {
            
        }
        
        Intent intent = activity.getIntent();
        // This is null when the activity was started without a KEY_PUSH_ID extra, that is, not
        // from a push notification.
        pushId = intent.getStringExtra( GCMUtility.KEY_PUSH_ID );
        
        return registrationId;
    }

    /**
     * PushIDの設定
     * @param id ID
     */
    public void SetPushID(String id) {
        pushId = id;
    }
    /**
     * PushIDの取得
     */
    public String GetPushID() {
        return pushId;
    }
    /**
     * PushIDの有無
     * @return : true  あり
     */
    public boolean HasPushID() {
    	DebugLog.d(GCMUtility.TAG, "HasPushID" );
        return pushId != null;
    }
    
    /**
     * PushIDの除去
     */
    public void ClearPushID() {
        pushId = null;
    }
}
