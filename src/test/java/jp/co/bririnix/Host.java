package jp.co.bririnix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's side for tests and the start example: each test is a new app process, so the
 * process-wide statics of the plug-in go back to their start values; Unity's messages are read
 * back from the Unity stand-in's log.
 */
public final class Host {
	/** A device's WebView user agent (Robolectric's default one names no Chrome version). */
	public static final String CHROME_UA = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36"
			+ " (KHTML, like Gecko) Chrome/131.0.6778.200 Mobile Safari/537.36";

	private Host() {
	}

	public static void newProcess() {
		set("jp.co.bririnix.billing.v3.BillingManager", "instance", null);
		set("jp.co.bririnix.bnom_alliance.TransactionManager", "Instance", null);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "finishActivityOnPause", false);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "debugDomain", null);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "buildTarget", 0);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "isSetViewSize", false);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "enabledHardwareAcceleration", false);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "powerManager", null);
		set("jp.co.bririnix.bnom_alliance.SystemInfo", "wakeLock", null);
		set("net.talveren.unitywebview.WebViewPlugin", "webViewList", new ArrayList<Object>());
		set("net.talveren.unitywebview.WebViewPlugin", "rebuildWebview", true);
		set("net.talveren.unitywebview.WebViewPlugin", "defaultwebviewparams", null);
		set("net.talveren.unitywebview.WebViewPlugin", "footer", null);
		set("net.talveren.unitywebview.PluginLayout", "rootLayout", null);
		set("net.talveren.unitywebview.PluginLayout", "rootLayoutParams", null);
		set("net.talveren.unitywebview.PluginLayout", "buttonList", new ArrayList<Object>());
		ShadowLog.clear();
		RoboWebSettings.setDefaultUserAgentOverride(CHROME_UA);
	}

	/** Runs what the plug-in posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each message Unity got, as "object method message". */
	public static List<String> unity() {
		idle();
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			out.add(item.msg);
		}
		return out;
	}

	private static void set(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
