/*
 * Sets a static flag on another activity class, then runs the base application's creation.
 */
package jp.co.bririnix.bnom_alliance;

import android.app.Application;

public class BnomApplication extends Application {
	
	@Override
	public void onCreate() {
		com.galnetra.sousei.ExtendedUnityPlayerActivity.IS_BRIRINIX_APP = true;
		super.onCreate();
	}
}
