/*
 * Unity-facing holder for remote-push state. Initialize records the GameObject name that
 * GCMIntentService sends to and registers this object as the static instance. It then checks the
 * device and manifest, starts GCM registration when no id is stored yet, and captures any push id
 * that the launching Intent carried from a tapped notification. The push-id accessors let the game
 * read and clear that value.
 */
package com.galnetra.souseiobt.remotepush;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMNotification {
	private static GCMNotification instance = null;

    public static String unityObjectName = null;
	
    public String pushId = null;
    private String registrationId = "";
    
    public static GCMNotification GetInstance(){
    	return instance;
    }
	
    /**
     * Returns the stored registration id, or an empty string when registration has only just
     * started or a check threw; a new id later reaches Unity through onRegistered.
     */
    public String Initialize( String _unityObjName )
    {
    	instance = this;

    	unityObjectName = _unityObjName;
    	Activity activity = UnityPlayer.currentActivity;
    	try{
    		GCMRegistrar.checkDevice( activity );	 // サポートされているかどうかチェック
    		GCMRegistrar.checkManifest( activity );  // マニフェストにパーミッション等の設定が記述されているかどうかチェック
    		registrationId = GCMRegistrar.getRegistrationId( activity ); // Ragistration IDを取得
    		if ( registrationId.equals("")){
    			// Ragistration IDを取得できていない場合は、GCMに登録する
    			GCMRegistrar.register( activity, GCMUtility.SENDER_ID );
    		}
    	} catch ( Exception exception ){ // 例外が発生した場合
    	}
    	
    	pushId = activity.getIntent().getStringExtra( GCMUtility.KEY_PUSH_ID );
    	
    	return this.registrationId;
    }
    
	public void SetPushID( String id )
	{
		this.pushId = id;
	}

    public String GetPushID()
	{
		return this.pushId;
	}

    public boolean HasPushID()
    {
        return this.pushId != null;
    }

    public void ClearPushID()
    {
        this.pushId = null;
    }
}
