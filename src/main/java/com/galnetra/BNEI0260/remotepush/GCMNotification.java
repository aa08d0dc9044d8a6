/*
 * Connects Unity to GCM. Initialize records this object as the shared instance and stores the
 * Unity object name that the intent service targets. It then registers the device if it has no ID
 * yet and captures any push ID from the launch intent. The push ID accessors let Unity check, read
 * and clear the ID of the notification that opened the app.
 */
package com.galnetra.BNEI0260.remotepush;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

/**
 * GCM Notification.
 */
public class GCMNotification {
	
	/**
	 * This stays null until Initialize runs, so GetInstance returns null before then.
	 */
	private static GCMNotification instance = null;

	public static String unityObjectName = null;
	public String pushId = null;
	private String registrationId = "";
	
	/**
	 * constructor
	 */
	public GCMNotification(){
	}
	
	/**
	 * 
	 * @return instance
	 */
	public static GCMNotification GetInstance(){
		return instance;
	}
	
	/**
	 * initialize function
	 * @return registrationId
	 */
	public String Initialize(String _unityObjName){
		
		instance = this;
		unityObjectName = _unityObjName;
		
		Activity curActivity = UnityPlayer.currentActivity;
		try {
			GCMRegistrar.checkDevice(curActivity);
			GCMRegistrar.checkManifest(curActivity);
			registrationId = GCMRegistrar.getRegistrationId(curActivity);
			// An empty ID means the device is not registered yet. Registration is started here,
			// and the new ID arrives later through onRegistered, so this call returns an empty
			// string.
			if (registrationId.equals("")) {
				Debug.d(GCMUtility.TAG, "Not registerd");
				GCMRegistrar.register(curActivity, GCMUtility.SENDER_ID);
			} else {
				Debug.d(GCMUtility.TAG, "Already registered : " + registrationId);
			}
		} catch (Exception e) {
			Debug.d(GCMUtility.TAG, e.getMessage());
		}

		Intent intent = curActivity.getIntent();
		// The value is null unless the activity was started from a notification tap carrying
		// push_id.
		pushId = intent.getStringExtra(GCMUtility.KEY_PUSH_ID);
		
		Debug.d(GCMUtility.TAG, "Push Id : " + pushId);
		return registrationId;
	}

	/**
	 * store pushId
	 * @param id
	 */
	public void SetPushID(String id){
		pushId = id;
	}
	
	/**
	 * return pushId
	 * @return 押したPush通知毎のID
	 */
	public String GetPushID(){
		return pushId;
	}
	

	/**
	 * 押したPush通知毎のIDを持っているかを返す
	 * @return 通知からの起動時 true
	 */
	public boolean HasPushID(){
		return pushId != null;
	}
	
	/**
	 * ClearPushID
	 */
	public void ClearPushID(){
		pushId = null;
	}
}
