/*
 * Checks SystemInfo and the PhoneInfo, ResUtil and DebugLog helpers on a freshly set-up
 * ExtendedUnityPlayerActivity. The tests cover view size, package and storage values, static flags
 * and the wake lock, and the UUID kept in the files directory beside the advertising id.
 * Host.newProcess runs before each activity is built.
 */
package jp.co.bririnix.bnom_alliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.PowerManager;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import jp.co.bririnix.Host;
import jp.co.bririnix.debug.DebugLog;
import jp.co.bririnix.util.PhoneInfo;
import jp.co.bririnix.util.ResUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Y1–Y4: system values Unity reads. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
	private Activity activity;
	private SystemInfo info;

	@Before
	public void start() {
		Host.newProcess();
		activity = Robolectric.buildActivity(com.galnetra.sousei.ExtendedUnityPlayerActivity.class).setup().get();
		info = new SystemInfo();
	}

	@Test
	public void viewSizeSetWinsOverTheContentViewAndIsTruncated() {
		// Before SetViewSize the width follows the content view. After it, float sizes are cut
		// toward zero, not rounded: 719.9 becomes 719 and 1280.6 becomes 1280.
		assertEquals(activity.findViewById(android.R.id.content).getWidth(), info.getWidth());
		SystemInfo.SetViewSize(719.9f, 1280.6f);
		assertEquals(719, info.getWidth());
		assertEquals(1280, info.getHeight());
	}

	@Test
	public void packageFilesAndStorage() {
		assertEquals(1, info.getVersionCode());
		assertEquals("1.0", info.getVersionName());
		assertEquals(activity.getFilesDir().getPath(), info.getDataDirectory());
		// Registers 1000 blocks, 300 free and 300 available for /sdcard; the delta of 0.0 demands
		// exactly 1.0 back.
		ShadowStatFs.registerStats("/sdcard", 1000, 300, 300);
		assertEquals(1.0, info.getFreeStorageSize("/sdcard"), 0.0);
	}

	@Test
	public void flagsAndWakeLock() {
		SystemInfo.saveHardwareAcceleration(true);
		assertTrue(SystemInfo.isEnabledHardwareAcceleration());
		// finishActivityOnPause is a static field, switched by these two instance methods.
		info.setFinishActivityOnPause();
		assertTrue(SystemInfo.finishActivityOnPause);
		info.setNotFinishActivityOnPause();
		assertFalse(SystemInfo.finishActivityOnPause);
		// The lock is read back from the most recent wake lock Robolectric saw created;
		// endPowerManager must release that same lock.
		SystemInfo.startPowerManager();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		SystemInfo.endPowerManager();
		assertFalse(lock.isHeld());
	}

	@Test
	public void uuidIsMadeOnceAndKept() throws Exception {
		// GetUUID(false) writes the id under "uuid" in a JSON file named data in the files
		// directory. A new SystemInfo returns the same id, so it does not depend on the instance.
		String id = info.GetUUID(false);
		File data = new File(activity.getFilesDir(), "data");
		String json = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		assertEquals(id, JsonParser.parseString(json).getAsJsonObject().get("uuid").getAsString());
		assertEquals(id, info.GetUUID(false));
		assertEquals(id, new SystemInfo().GetUUID(false));
	}

	@Test
	public void advertisingIdOffTheMainThreadOnlyElseTheLastValue() throws Exception {
		// On the main thread GetUUID(true) returns the last known advertising id, which is the
		// UUID itself before any worker call. A worker-thread call fetches a 36-character id that
		// differs from the UUID. Later main-thread calls return that id, while GetUUID(false)
		// keeps the stored UUID.
		String id = info.GetUUID(false);
		assertEquals(id, info.GetUUID(true));
		final String[] ad = new String[1];
		// A one-element array carries the result out, because a lambda cannot assign a local
		// variable.
		Thread worker = new Thread(() -> ad[0] = info.GetUUID(true));
		worker.start();
		worker.join();
		assertNotEquals(id, ad[0]);
		assertEquals(36, ad[0].length());
		assertEquals(ad[0], info.GetUUID(true));
		assertEquals(id, info.GetUUID(false));
	}

	@Test
	public void terminalIsNotIllegalHere() {
		assertFalse(info.checkTerminalIllegal());
	}

	@Test
	public void phoneInfoResourcesAndLog() {
		assertEquals(java.util.Locale.getDefault().getLanguage(), PhoneInfo.getNativeLanguage());
		assertEquals("ja", PhoneInfo.getNativeLocale());
		assertEquals(Build.VERSION.RELEASE, PhoneInfo.getNativeOsVersion());
		// With no type given, getResourceID looks for a drawable, and an unknown name gives 0.
		assertEquals(com.galnetra.sousei.R.drawable.app_icon, ResUtil.getResourceID("app_icon"));
		assertEquals(com.galnetra.sousei.R.layout.sousei, ResUtil.getResourceID("sousei", "layout"));
		assertEquals(0, ResUtil.getResourceID("no_such_art"));
		// DebugLog.d returns 0 and leaves no entry under its tag.
		assertEquals(0, DebugLog.d("UnityPlugin", "%s", "quiet"));
		assertTrue(ShadowLog.getLogsForTag("UnityPlugin").isEmpty());
	}
}
