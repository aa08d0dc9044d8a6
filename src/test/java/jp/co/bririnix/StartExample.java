package jp.co.bririnix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.talveren.unitywebview.WebViewPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.unity3d.player.UnityPlayer;

import jp.co.bririnix.billing.v3.BillingManager;

/**
 * The start: each of the four builds in turn starts its application and activity under
 * Robolectric, then plays the Unity scene's part and the host's, and prints what reached Unity.
 * An example, not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	@Config(application = com.galnetra.sousei.BnomApplication.class)
	public void sousei() throws Exception {
		run(com.galnetra.sousei.ExtendedUnityPlayerActivity.class, "com.galnetra.sousei");
	}

	@Test
	@Config(application = jp.co.bririnix.bnom_alliance.BnomApplication.class)
	public void bnomAlliance() throws Exception {
		run(jp.co.bririnix.bnom_alliance.ExtendedUnityPlayerActivity.class, "jp.co.bririnix.bnom_alliance");
	}

	@Test
	@Config(application = com.galnetra.souseiobt.BnomApplication.class)
	public void souseiobt() throws Exception {
		run(com.galnetra.souseiobt.ExtendedUnityPlayerActivity.class, "com.galnetra.souseiobt");
	}

	@Test
	@Config(application = com.galnetra.BNEI0260.BnomApplication.class)
	public void bnei0260() throws Exception {
		run(com.galnetra.BNEI0260.ExtendedUnityPlayerActivity.class, "com.galnetra.BNEI0260");
	}

	private void run(Class<? extends Activity> activityClass, String build) throws Exception {
		Host.newProcess();
		Activity activity = Robolectric.buildActivity(activityClass).setup().get();
		System.out.println("== " + build + ": application " + activity.getApplication().getClass().getName()
				+ ", activity " + UnityPlayer.currentActivity.getClass().getName());

		// The Unity scene opens the game's page.
		WebViewPlugin web = new WebViewPlugin();
		web.Init("WebViewObject", 0);
		web.SetMargins(0, 0, 0, 0);
		web.LoadURL("http://app-debug.example/top", "1001", "", "b1");
		Host.idle();
		// The WebView engine reports the page.
		String url = shadowOf(web.curWebView).getLastLoadedUrl();
		WebViewClient engine = shadowOf(web.curWebView).getWebViewClient();
		engine.onPageStarted(web.curWebView, url, null);
		engine.onPageFinished(web.curWebView, url);

		// Push: remote registration and a local notification a minute ahead.
		Object gcm = Class.forName(build + ".remotepush.GCMNotification").getConstructor().newInstance();
		Object regId = gcm.getClass().getMethod("Initialize", String.class).invoke(gcm, "PushObject");
		System.out.println("GCMNotification.Initialize -> \"" + regId + "\"; request "
				+ shadowOf(activity).getNextStartedService());
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
		Method set = Class.forName(build + ".localpush.LocalPushPlugin")
				.getMethod("setNotification", String.class, String.class, String.class);
		set.invoke(null, "7", time, "The expedition is back");
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		System.out.println("alarm at " + time + ": " + (shadowOf(am).getNextScheduledAlarm() != null));

		// Billing: the store stand-in sells nothing, so the player sees an error and taps OK.
		BillingManager.staticInitilalize("public-key");
		Host.idle();
		BillingManager.start("gem_100");
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		for (String message : Host.unity()) {
			System.out.println("Unity <- " + message);
		}
	}
}
