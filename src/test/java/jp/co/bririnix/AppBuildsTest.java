/*
 * Runs one set of checks against each of the four builds under Robolectric, loading every
 * build-specific class by its name under the build's package prefix and calling it through
 * reflection. Each test starts from Host.newProcess() and a freshly set-up
 * ExtendedUnityPlayerActivity, then drives the activity lifecycle, local alarm notifications and
 * their SharedPreferences records, GCM registration and messages, and the install-referrer
 * receiver. Alarms, notifications and started services are read from Robolectric shadows. What
 * reached Unity is read through Host.unity(), which first runs pending main-thread work. The
 * per-build parameters are the screen-on flag, the notification title and the notification id that
 * both push paths post under.
 */
package jp.co.bririnix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.co.bririnix.billing.v3.BillingManager;
import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.bnom_alliance.TransactionManager;

import net.talveren.unitywebview.WebViewPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** Each of the four builds' activity, local and remote push and ads receiver, through its own classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AppBuildsTest {
	/**
	 * Each row is package prefix, keeps-screen-on, expected notification title, notification id.
	 * The {0} pattern names each run after its prefix. Only the second row posts under id 50, and
	 * only the first and third keep the screen on.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> builds() {
		return Arrays.asList(new Object[][] {
				{ "com.galnetra.sousei", true, "双星の陰陽師", 1 },
				{ "jp.co.bririnix.bnom_alliance", false, "双星の陰陽師", 50 },
				{ "com.galnetra.souseiobt", true, "双星の陰陽師β", 1 },
				{ "com.galnetra.BNEI0260", false, "OM", 1 } });
	}

	/**
	 * Package prefix that every reflective lookup appends a relative class name to, e.g. build +
	 * ".localpush.LocalPushPlugin".
	 */
	private final String build;
	private final boolean keepsScreenOn;
	private final String appName;
	private final int notificationId;
	/**
	 * Replaced by each start(Intent), so a second start inside a test switches every helper below
	 * to the new activity.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public AppBuildsTest(String build, boolean keepsScreenOn, String appName, int notificationId) {
		this.build = build;
		this.keepsScreenOn = keepsScreenOn;
		this.appName = appName;
		this.notificationId = notificationId;
	}

	@Before
	public void start() throws Exception {
		// Statics go back to their start values before the activity exists, so it never sees state
		// left by the previous build's run.
		Host.newProcess();
		start(new Intent());
	}

	@SuppressWarnings("unchecked")
	private void start(Intent launch) throws Exception {
		// The activity class is the prefix plus ".ExtendedUnityPlayerActivity"; setup() takes it
		// through creation up to resumed and visible.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(build + ".ExtendedUnityPlayerActivity");
		controller = Robolectric.buildActivity(cls, launch).setup();
		activity = controller.get();
	}

	/**
	 * Invokes the first public method, including inherited ones, whose name and argument count
	 * match. Overloads with the same count are not told apart. Pass a null target for static
	 * methods. A NoSuchMethodException means nothing matched.
	 */
	private Object call(Object target, String cls, String method, Object... args) throws Exception {
		for (Method m : Class.forName(build + cls).getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * The class needs a public no-argument constructor.
	 */
	private Object newObject(String cls) throws Exception {
		return Class.forName(build + cls).getConstructor().newInstance();
	}

	// ---- activity

	@Test
	public void activityStartsAsUnitysActivity() {
		// Setup must have made this activity Unity's current one.
		assertSame(activity, UnityPlayer.currentActivity);
		int flags = activity.getWindow().getAttributes().flags;
		// Masks the window flags to one bit, so only the keep-screen-on setting is compared with
		// the parameter.
		assertEquals(keepsScreenOn, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void resumeAndPauseDriveTheWebViewTimers() {
		final StringBuilder timers = new StringBuilder();
		// The activity reaches WebViews only through this plug-in list, which newProcess replaced
		// with an empty one. The subclass records each timer call in order.
		WebViewPlugin.GetWebViewList().add(new WebView(activity) {
			@Override
			public void pauseTimers() {
				timers.append("pause ");
			}

			@Override
			public void resumeTimers() {
				timers.append("resume ");
			}
		});
		// One pause then one resume must give exactly "pause resume ", and a plain pause must not
		// finish the activity.
		controller.pause().resume();
		assertEquals("pause resume ", timers.toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void finishesTenMillisecondsAfterPauseWhenAsked() throws Exception {
		// Sets the static flag that newProcess clears, so only this test finishes on pause.
		new SystemInfo().setFinishActivityOnPause();
		controller.pause();
		// Polls up to 100 times, 10 ms apart, and runs posted main-thread work each time, so the
		// delayed finish gets about one second to happen.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newIntentHandsPushIdOn() throws Exception {
		Object gcm = newObject(".remotepush.GCMNotification");
		call(gcm, ".remotepush.GCMNotification", "Initialize", "Push");
		Intent tap = new Intent().putExtra("push_id", "p7");
		// The push_id of a tap intent must reach GCMNotification, and the activity's own intent
		// must lose the extra.
		controller.newIntent(tap);
		assertEquals("p7", call(gcm, ".remotepush.GCMNotification", "GetPushID"));
		assertFalse(activity.getIntent().hasExtra("push_id"));
	}

	@Test
	public void billingTakesItsOwnActivityResultsOnly() {
		// Starts a purchase and answers the start API with respond_flag 1, which opens the billing
		// screen for a result. Idling in between runs the work posted to the main thread.
		BillingManager.staticInitilalize("key");
		BillingManager.start("gem_100");
		Host.idle();
		TransactionManager.GetInstance();
		TransactionManager._onEndApiPaymentStart("{\"respond_flag\":1,\"payment_id\":\"pay-1\"}");
		Host.idle();
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent other = new Intent("other.screen");
		// A result for an unrelated request (code 5) must send Unity nothing. Only the billing
		// screen's cancel sends OnCancelRequestPurchaseForAndroid; the trailing space stands for
		// its empty message.
		activity.startActivityForResult(other, 5);
		shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
		assertEquals(Collections.emptyList(), Host.unity());
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertEquals(Collections.singletonList("PurchaseManager OnCancelRequestPurchaseForAndroid "), Host.unity());
	}

	// ---- local push

	private static String at(long millis) {
		// Local time as "yyyy-MM-dd HH:mm:ss", the form the tests hand to setNotification.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private void set(String id, String time, String text) throws Exception {
		// setNotification is static, hence the null target; the arguments are id, time text and
		// message.
		call(null, ".localpush.LocalPushPlugin", "setNotification", id, time, text);
	}

	private SharedPreferences records() throws Exception {
		// The prefs file name is read from the receiver's public static PREFS, so the test follows
		// each build's own name.
		String name = (String) Class.forName(build + ".localpush.LocalPushReceiver").getField("PREFS").get(null);
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Calls onReceive directly on a new receiver, with the activity as context.
	 */
	private void receive(String cls, Intent intent) throws Exception {
		((BroadcastReceiver) newObject(cls)).onReceive(activity, intent);
	}

	@Test
	public void setNotificationSetsAFutureAlarmAndItsRecord() throws Exception {
		// One hour ahead, cut to whole seconds because the time text drops milliseconds. For
		// example, 12:00:00.750 becomes 12:00:00.000 + 3600000 = 13:00:00.000, which is what
		// parses back.
		long hour = System.currentTimeMillis() / 1000 * 1000 + 3600000;
		set("7", at(hour), "Come back");
		set("7", at(hour + 60000), "Come back later");
		// Setting id 7 again replaces its alarm and record: one alarm at the later time, holding
		// the later text.
		assertEquals(1, alarms().size());
		assertEquals(hour + 60000, alarms().get(0).triggerAtTime);
		assertTrue(records().getString("7", "").contains("Come back later"));
		set("8", at(System.currentTimeMillis() - 60000), "Too late");
		set("9", "tomorrow", "Bad time");
		// A past time and an unparseable time both add neither an alarm nor a record.
		assertEquals(1, alarms().size());
		assertEquals(Collections.singleton("7"), records().getAll().keySet());
		// Firing the alarm's saved intent through the receiver shows the latest text.
		receive(".localpush.LocalPushReceiver", shadowOf(alarms().get(0).operation).getSavedIntent());
		assertEquals("Come back later", shownText());
	}

	/**
	 * Reads the text of the notification under this build's id. It throws NullPointerException if
	 * none was posted.
	 */
	private String shownText() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(notificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void cancelNotificationDropsAlarmAndRecord() throws Exception {
		set("7", at(System.currentTimeMillis() + 3600000), "Come back");
		set("8", at(System.currentTimeMillis() + 3600000), "Come back, hero");
		// Cancelling an unknown id leaves both alarms.
		call(null, ".localpush.LocalPushPlugin", "cancelNotification", "99");
		assertEquals(2, alarms().size());
		call(null, ".localpush.LocalPushPlugin", "cancelNotification", "7");
		call(null, ".localpush.LocalPushPlugin", "cancelNotification", "8");
		// Cancelling both ids empties the alarms and the records alike.
		assertTrue(alarms().isEmpty());
		assertTrue(records().getAll().isEmpty());
	}

	@Test
	public void alarmPostsTheNotificationThatOpensTheActivity() throws Exception {
		set("7", at(System.currentTimeMillis() + 3600000), "Stamina is full");
		PendingIntent alarm = alarms().get(0).operation;
		receive(".localpush.LocalPushReceiver", shadowOf(alarm).getSavedIntent());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(notificationId);
		// The title is the build's app name and the text is the message that was set.
		assertEquals(appName, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stamina is full", shownText());
		// Tapping opens this build's ExtendedUnityPlayerActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(build + ".ExtendedUnityPlayerActivity", tap.getComponent().getClassName());
		// Posting the notification deletes its record.
		assertTrue(records().getAll().isEmpty());
	}

	@Test
	public void bootAndPowerSetFutureAlarmsAgainAndDropPastOnes() throws Exception {
		set("7", at(System.currentTimeMillis() + 3600000), "Come back, hero");
		String record = records().getString("7", "");
		// Builds a record for id 6 from id 7's. The part before the first comma becomes a time one
		// minute in the past, in milliseconds, and ",7," becomes ",6,".
		String past = (System.currentTimeMillis() - 60000) + record.substring(record.indexOf(',')).replace(",7,", ",6,");
		// Key "5" holds a value that is not a record; commit() writes at once.
		records().edit().putString("6", past).putString("5", "not a record").commit();
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent beforeReboot = alarms().get(0).operation;
		// Cancelling both the alarm and its PendingIntent clears it as a reboot would, so any
		// alarm seen afterwards was set by the receiver.
		am.cancel(beforeReboot);
		beforeReboot.cancel();
		receive(".localpush.LocalPushReceiver", new Intent(Intent.ACTION_BOOT_COMPLETED));
		// After boot, only id 7's future alarm is set again. The past record 6 is dropped, while
		// the malformed "5" stays.
		assertEquals(1, alarms().size());
		assertEquals(new HashSet<>(Arrays.asList("5", "7")), records().getAll().keySet());
		receive(".localpush.LocalPushReceiver", new Intent(Intent.ACTION_POWER_CONNECTED));
		// A second pass, on power connected, still leaves one alarm for id 7 rather than adding
		// another.
		assertEquals(1, alarms().size());
		receive(".localpush.LocalPushReceiver", shadowOf(alarms().get(0).operation).getSavedIntent());
		assertEquals("Come back, hero", shownText());
	}

	@Test
	public void logSwitches() throws Exception {
		// Both calls flip the build's public static Debug.enableLog.
		call(null, ".localpush.LocalPushPlugin", "enableLog");
		assertTrue(Class.forName(build + ".localpush.Debug").getField("enableLog").getBoolean(null));
		call(null, ".localpush.LocalPushPlugin", "disableLog");
		assertFalse(Class.forName(build + ".localpush.Debug").getField("enableLog").getBoolean(null));
	}

	// ---- remote push

	private Intent gcm(String action, String key, String value) {
		// Builds a GCM broadcast with the given action suffix and one extra.
		return new Intent("com.google.android.c2dm.intent." + action).putExtra(key, value);
	}

	/** The GCM server's broadcast reaches the build's receiver, and the host runs the service. */
	private Intent server(Intent broadcast) throws Exception {
		// Clearing first makes the next started service the one this broadcast started. That
		// service is then built and handed the intent on the test thread; the started intent is
		// returned.
		shadowOf(activity).clearStartedServices();
		receive(".remotepush.GCMReceiver", broadcast);
		Intent started = shadowOf(activity).getNextStartedService();
		Class<?> cls = Class.forName(started.getComponent().getClassName());
		((GCMBaseIntentService) Robolectric.buildService(cls.asSubclass(GCMBaseIntentService.class), started).create().get())
				.onHandleIntent(started);
		return started;
	}

	@Test
	public void initializeRegistersOnceAndReadsTheLaunchPushId() throws Exception {
		Object gcm = newObject(".remotepush.GCMNotification");
		// Before registration, Initialize returns an empty id and starts a REGISTER request
		// carrying the build's SENDER_ID.
		assertEquals("", call(gcm, ".remotepush.GCMNotification", "Initialize", "Push"));
		Intent request = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		Object senderId = Class.forName(build + ".remotepush.GCMUtility").getField("SENDER_ID").get(null);
		assertEquals(senderId, request.getStringExtra("sender"));
		server(gcm("REGISTRATION", "registration_id", "reg-1"));

		// A new launch carrying push_id replaces the activity.
		start(new Intent().putExtra("push_id", "p3"));
		assertEquals("reg-1", call(gcm, ".remotepush.GCMNotification", "Initialize", "Push"));
		// Once registered, Initialize returns the stored id and starts no second request, while
		// the launch intent's push_id becomes the current one.
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals("p3", call(gcm, ".remotepush.GCMNotification", "GetPushID"));
	}

	@Test
	public void receiverStartsTheBuildsServiceWhichReportsRegistration() throws Exception {
		call(newObject(".remotepush.GCMNotification"), ".remotepush.GCMNotification", "Initialize", "Push");
		Intent started = server(gcm("REGISTRATION", "registration_id", "reg-2"));
		// The receiver starts this build's own GCMIntentService.
		assertEquals(build + ".remotepush.GCMIntentService", started.getComponent().getClassName());
		server(gcm("REGISTRATION", "unregistered", "google.com"));
		// Unregistering reports the id registered before, reg-2.
		assertEquals(Arrays.asList("Push registered reg-2", "Push unregistered reg-2"), Host.unity());
	}

	@Test
	public void messageReachesUnityAndPostsANotificationCarryingItsPushId() throws Exception {
		call(newObject(".remotepush.GCMNotification"), ".remotepush.GCMNotification", "Initialize", "Push");
		String json = "{\"noticeMessage\":\"Raid boss appeared\",\"pushId\":\"p9\"}";
		// The message extra is Base64 of JSON holding noticeMessage and pushId.
		server(gcm("RECEIVE", "message", Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT)));
		assertEquals(Collections.singletonList("Push receiveMessage Raid boss appeared"), Host.unity());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(notificationId);
		assertEquals("Raid boss appeared", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap intent carries the message's pushId as push_id.
		assertEquals("p9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("push_id"));
	}

	@Test
	public void badMessageSendsEmptyTextAndNoNotification() throws Exception {
		call(newObject(".remotepush.GCMNotification"), ".remotepush.GCMNotification", "Initialize", "Push");
		// Text that is not Base64, and Base64 of text that is not JSON, each send Unity an empty
		// receiveMessage and post no notification.
		server(gcm("RECEIVE", "message", "%%not base64%%"));
		server(gcm("RECEIVE", "message", Base64.encodeToString("not json".getBytes("UTF-8"), Base64.DEFAULT)));
		assertEquals(Arrays.asList("Push receiveMessage ", "Push receiveMessage "), Host.unity());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void pushIdSetGetHasClear() throws Exception {
		Object gcm = newObject(".remotepush.GCMNotification");
		String cls = ".remotepush.GCMNotification";
		// HasPushID returns a boxed Boolean, so it is compared with false as an object.
		assertEquals(false, call(gcm, cls, "HasPushID"));
		call(gcm, cls, "SetPushID", "p5");
		assertEquals(true, call(gcm, cls, "HasPushID"));
		assertEquals("p5", call(gcm, cls, "GetPushID"));
		call(gcm, cls, "ClearPushID");
		assertEquals(false, call(gcm, cls, "HasPushID"));
	}

	// ---- ads

	@Test
	public void installReferrerIsTaken() throws Exception {
		// Only the bnom_alliance build uses the shared receiver class. The others use a receiver
		// under their own prefix, which must log nothing under the tag read below.
		boolean handsOn = build.equals("jp.co.bririnix.bnom_alliance");
		String receiver = handsOn ? "jp.co.bririnix.ads.BririnixAdsReceiver" : build + ".ads.BririnixAdsReceiver";
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad1");
		((BroadcastReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(activity, referrer);
		List<ShadowLog.LogItem> adjust = ShadowLog.getLogsForTag("Adjust");
		assertEquals(handsOn ? 1 : 0, adjust.size());
		if (handsOn) {
			assertEquals("referrer utm_source=ad1", adjust.get(0).msg);
		}
	}
}
