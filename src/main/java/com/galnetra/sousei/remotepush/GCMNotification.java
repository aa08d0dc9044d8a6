/*
 * Holds push state for Unity as a singleton set by Initialize. It exposes the Unity object name
 * that the intent service targets, the GCM registration id, and the push id from the launching
 * intent. The activity can overwrite that push id on relaunch until Unity reads it and clears it.
 */
package com.galnetra.sousei.remotepush;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMNotification {
	
	private static GCMNotification	instance			= null;
	public static String			unityObjectName		= null;
	public String            		pushId				= null;
	
	private String registrationId = "";
	
	public static GCMNotification GetInstance() {
		return instance;
	}
	
	public String Initialize(String _unityObjName) {
		
		// Set first so GetInstance works even if registration throws; before any Initialize,
		// GetInstance returns null.
		instance = this;
		unityObjectName = _unityObjName;
        
        Activity activity = UnityPlayer.currentActivity;
        
        try {
        	GCMRegistrar.checkDevice(activity);
        	GCMRegistrar.checkManifest(activity);
        	
        	this.registrationId = GCMRegistrar.getRegistrationId(activity);
        	
			// With no stored id, registration starts and "" is returned. The real id reaches Unity
			// later through the service's onRegistered.
			if (this.registrationId.equals("")) {
				GCMRegistrar.register(activity, GCMUtility.SENDER_ID);
			}
		} catch (Exception e) {
			
		}
        
        final Intent intent = activity.getIntent();
		// Catches a push id when the app is cold-started by tapping a notification.
		this.pushId = intent.getStringExtra(GCMUtility.KEY_PUSH_ID);
        
        return this.registrationId;
        
	}
	
	public void SetPushID(String id) {
		this.pushId = id;
	}
	
	public String GetPushID() {
		return this.pushId;
	}
	
	public boolean HasPushID() {
		// Only null counts as absent, so an empty id still counts as present.
		return ! (this.pushId == null);
	}
	
	public void ClearPushID() {
		this.pushId = null;
	}
}
