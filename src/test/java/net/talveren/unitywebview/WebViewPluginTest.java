/*
 * Drives WebViewPlugin as Unity calls it, on a set-up ExtendedUnityPlayerActivity, with the object
 * name "Web". What reaches Unity is read from Host.unity(), a list of "object method argument"
 * strings. Page events are played by calling the WebViewClient that Robolectric's shadow holds.
 * Browser and store jumps are read as the activity's next started Intent, and dialogs through
 * ShadowDialog. Static state in SystemInfo and WebViewPlugin, such as the domains, the web view
 * list and connectId, is changed by several tests.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;

import jp.co.bririnix.Host;
import jp.co.bririnix.bnom_alliance.SystemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web view plug-in as Unity calls it, on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	/**
	 * On app-debug.example, the domain whose cookies Init and LoadURL set in these tests.
	 */
	private static final String PAGE = "http://app-debug.example/top";
	private Activity activity;
	private WebViewPlugin web;

	@Before
	public void start() {
		Host.newProcess();
		activity = Robolectric.buildActivity(com.galnetra.sousei.ExtendedUnityPlayerActivity.class).setup().get();
		web = new WebViewPlugin();
	}

	/**
	 * Zero margins and an empty viewer id, with bk "b1", so the loaded URL becomes PAGE +
	 * "?bk=b1".
	 */
	private void open(String url) {
		web.Init("Web", 0);
		web.SetMargins(0, 0, 0, 0);
		web.LoadURL(url, "", "", "b1");
		Host.idle();
	}

	private WebViewClient engine() {
		// The client the plugin installed on curWebView; calling it directly replays page events.
		return shadowOf(web.curWebView).getWebViewClient();
	}

	private ImageView indicator() {
		return (ImageView) activity.getWindow().getDecorView().findViewWithTag("loadingicon");
	}

	private Intent started() {
		// Robolectric hands out each started Intent once, then null, which lets tests assert that
		// nothing more was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private AlertDialog dialog() {
		// Idles first so that a dialog shown through posted work exists before it is read.
		Host.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String cookie(String domain) {
		// String.valueOf turns a missing cookie into "null", so contains() fails instead of
		// throwing.
		return String.valueOf(CookieManager.getInstance().getCookie(domain));
	}

	@Test
	public void initLaysTheLoadingLayerAndTheGameCookie() {
		web.Init("Web", 0);
		Host.idle();
		assertEquals(View.VISIBLE, indicator().getVisibility());
		assertTrue(((AnimationDrawable) indicator().getDrawable()).isRunning());
		// Init alone puts device-os=android on the game domain.
		assertTrue(cookie("app-debug.example").contains("device-os=android"));
	}

	@Test
	public void loadUrlAppendsBkAndPutsTheViewerCookie() {
		web.Init("Web", 0);
		web.SetMargins(0, 0, 0, 0);
		web.LoadURL(PAGE, "1001", "", "b1");
		Host.idle();
		// bk goes after "?" when the URL has no query and after "&" when it does: PAGE?a=1 with b2
		// becomes PAGE?a=1&bk=b2.
		assertEquals(PAGE + "?bk=b1", shadowOf(web.curWebView).getLastLoadedUrl());
		assertTrue(cookie("app-debug.example").contains("opensocial_viewer_id=1001"));
		web.LoadURL(PAGE + "?a=1", "", "", "b2");
		Host.idle();
		assertEquals(PAGE + "?a=1&bk=b2", shadowOf(web.curWebView).getLastLoadedUrl());
	}

	@Test
	public void reviewAndCallApplicationOpenTheBrowserOnTheChosenDomain() {
		web.Init("Web", 0);
		web.SetMargins(0, 0, 0, 0);
		// A review URL arrives percent-encoded and is opened in the browser decoded:
		// review%3Fid%3D3 becomes review?id=3.
		web.LoadURL("http://app-debug.example/review%3Fid%3D3", "", "", "b");
		Host.idle();
		assertEquals("http://app-debug.example/review?id=3", started().getDataString());
		SystemInfo.SetBuildTarget("2");
		web.LoadURL("http://app.example/call-application", "", "", "b");
		Host.idle();
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		// Once a debug domain is set, review on my.example opens the browser but review on
		// app.example starts nothing; the null check proves only one Intent was started.
		SystemInfo.SetDebugDomain("my.example");
		web.LoadURL("http://my.example/review", "", "", "b");
		web.LoadURL("http://app.example/review", "", "", "b");
		Host.idle();
		assertEquals("http://my.example/review", started().getDataString());
		assertNull(started());
	}

	@Test
	public void localhostUrlRunsAsAppCommand() {
		web.Init("Web", 0);
		// The .localhost URL reaches Unity as a command plus load finish 0 with no idle call in
		// between.
		web.LoadURL("sousei-appcommand://state=menu.localhost", "", "", "b");
		assertEquals(Arrays.asList("Web CallFromUrl sousei-appcommand://state=menu.localhost",
				"Web CallFromWebViewLoadFinish 0"), Host.unity());
	}

	@Test
	public void pageEventsReachUnity() {
		open(PAGE);
		String url = shadowOf(web.curWebView).getLastLoadedUrl();
		// Load start sends "0,<url>". Finish sends every cookie, then load finish 0.
		engine().onPageStarted(web.curWebView, url, null);
		engine().onPageFinished(web.curWebView, url);
		assertEquals(Arrays.asList("Web CallFromWebViewLoadStart 0," + url,
				"Web CallFromCookie cookieall:device-os=android",
				"Web CallFromWebViewLoadFinish 0"), Host.unity());
	}

	@Test
	public void loadErrorIsANetworkErrorCommand() {
		open(PAGE);
		// After an error, finishing sends only the webnetworkerror command, with no start or
		// finish messages.
		engine().onReceivedError(web.curWebView, -2, "host lookup", PAGE);
		engine().onPageFinished(web.curWebView, PAGE);
		assertEquals(Collections.singletonList("Web CallFromUrl sousei-appcommand://state=webnetworkerror"), Host.unity());
	}

	@Test
	public void appCommandIsSentOnceWhateverCallbackSeesIt() {
		open(PAGE);
		String command = "sousei-appcommand://state=gacha";
		// onPageStarted and the shouldOverrideUrlLoading that follows it count as one sighting,
		// sending the command and load finish once. A second override returns true again and adds
		// one more entry, making 3.
		engine().onPageStarted(web.curWebView, command, null);
		assertTrue(engine().shouldOverrideUrlLoading(web.curWebView, command));
		assertEquals(Arrays.asList("Web CallFromUrl " + command, "Web CallFromWebViewLoadFinish 0"), Host.unity());
		assertTrue(engine().shouldOverrideUrlLoading(web.curWebView, command));
		assertEquals(3, Host.unity().size());
	}

	@Test
	public void browserAndStoreSchemesStartTheirIntents() {
		open(PAGE);
		// The scheme's percent-encoded target is decoded and opened in the browser.
		assertTrue(engine().shouldOverrideUrlLoading(web.curWebView, "sousei-browserto://http%3A%2F%2Fnews.example%2Fa"));
		assertEquals("http://news.example/a", started().getDataString());
		assertTrue(engine().shouldOverrideUrlLoading(web.curWebView, "sousei-storeto://market%3A%2F%2Fdetails%2F%3Fid%3Dapp"));
		Intent store = started();
		assertEquals("market://details?id=app", store.getDataString());
		// The store Intent carries FLAG_ACTIVITY_NEW_TASK.
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// An ordinary page returns false, so the web view loads it itself.
		assertFalse(engine().shouldOverrideUrlLoading(web.curWebView, PAGE + "/next"));
	}

	@Test
	public void eventLockDropsCommands() {
		open(PAGE);
		// The second argument locks events, so a command seen at page start no longer reaches
		// Unity.
		web.SetVisibility(true, true);
		Host.idle();
		engine().onPageStarted(web.curWebView, "sousei-appcommand://state=locked", null);
		assertFalse(Host.unity().contains("Web CallFromUrl sousei-appcommand://state=locked"));
	}

	@Test
	public void evaluateMarginsVisibilityCancelAndCache() {
		open(PAGE);
		// The script is loaded as a "javascript:" URL.
		web.EvaluateJS("go(1)");
		Host.idle();
		assertEquals("javascript:go(1)", shadowOf(web.curWebView).getLastLoadedUrl());
		web.SetMargins(1, 2, 3, 4);
		Host.idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web.curWebView.getLayoutParams();
		// SetMargins(left, top, right, bottom) maps one to one onto the layout margins.
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
		web.SetVisibility(true, false);
		Host.idle();
		assertEquals(View.VISIBLE, web.curWebView.getVisibility());
		web.SetVisibility(false, false);
		Host.idle();
		assertEquals(View.INVISIBLE, web.curWebView.getVisibility());

		final boolean[] calls = new boolean[2];
		// Records stopLoading and clearCache(true). It replaces curWebView and joins
		// GetWebViewList() so that both CancelLoad and clearWebViewCache find it.
		WebView engineView = new WebView(activity) {
			@Override
			public void stopLoading() {
				calls[0] = true;
			}

			@Override
			public void clearCache(boolean includeDiskFiles) {
				calls[1] = includeDiskFiles;
			}
		};
		web.curWebView = engineView;
		WebViewPlugin.GetWebViewList().add(engineView);
		web.CancelLoad();
		web.clearWebViewCache();
		Host.idle();
		assertTrue(calls[0] && calls[1]);
		// After these calls the loading indicator is hidden.
		assertEquals(View.INVISIBLE, indicator().getVisibility());
	}

	@Test
	public void destroyRemovesTheWebView() {
		open(PAGE);
		WebView wv = web.curWebView;
		web.Destroy();
		Host.idle();
		// Destroy clears curWebView, destroys the view and empties the static list; EvaluateJS
		// afterwards must not throw.
		assertNull(web.curWebView);
		assertTrue(shadowOf(wv).wasDestroyCalled());
		assertTrue(WebViewPlugin.GetWebViewList().isEmpty());
		web.EvaluateJS("ignored()");
	}

	@Test
	public void cookiesPutForGameAndConnectDomainsAndCleared() {
		web.Init("Web", 0);
		// A PutCookie of opensocial_viewer_id also copies its value into the static connectId;
		// clearing that name resets connectId to "".
		web.PutCookie("opensocial_viewer_id=55");
		web.PutCookie("rank=3");
		// PutCookieToConnect writes to connect-dev.example, not the game domain.
		web.PutCookieToConnect("token=abc");
		Host.idle();
		assertEquals("55", WebViewPlugin.connectId);
		assertTrue(cookie("app-debug.example").contains("rank=3"));
		assertTrue(cookie("connect-dev.example").contains("token=abc"));
		web.ClearCookie("", "rank");
		web.ClearCookie("", "opensocial_viewer_id");
		Host.idle();
		assertFalse(cookie("app-debug.example").contains("rank=3"));
		assertEquals("", WebViewPlugin.connectId);
	}

	@Test
	public void footerSubMenuTogglesAndSendsItsButton() {
		web.Init("Web", 0);
		Host.idle();
		View footer = activity.findViewById(PluginLayout.PLUGIN_LAYOUT_ID_FOOTER_LAYOUT);
		// The footer's parent is the layer that is toggled, and it starts GONE.
		View root = (View) footer.getParent();
		assertEquals(View.GONE, root.getVisibility());
		web.ToggleSubMenu();
		Host.idle();
		assertEquals(View.VISIBLE, root.getVisibility());
		// Button 3_2 sends footer_menu_3_2 and leaves the layer INVISIBLE, not GONE. After
		// OpenSubMenu, ToggleSubMenu closes it to GONE.
		activity.findViewById(PluginLayout.PLUGIN_LAYOUT_ID_MENU_BUTTON_32).performClick();
		assertEquals(Collections.singletonList("Web CallFromButton appcommand://button=footer_menu_3_2"), Host.unity());
		assertEquals(View.INVISIBLE, root.getVisibility());
		web.OpenSubMenu();
		web.ToggleSubMenu();
		Host.idle();
		assertEquals(View.GONE, root.getVisibility());
	}

	@Test
	public void layoutModeSizesTheFooter() {
		// With a 1200×1600 view and margins 10 and 30, the 16:9 base mode expects a 900-wide strip
		// that keeps both margins. Full mode expects MATCH_PARENT and a width of 1200.
		SystemInfo.SetViewSize(1200, 1600);
		web.Init("Web", 0);
		web.SetMargins(10, 0, 30, 0);
		web.setLayoutMode(PluginLayout.LAYOUT_MODE_BASE_16_9);
		web.OpenSubMenu();
		Host.idle();
		ViewGroup.MarginLayoutParams strip = PluginLayout.GetRootLayoutParams();
		assertEquals(Arrays.asList(900, 10, 30), Arrays.asList(strip.width, strip.leftMargin, strip.rightMargin));
		assertEquals(900f, PluginLayout.GetViewWidth(), 0f);
		web.setLayoutMode(PluginLayout.LAYOUT_MODE_FULL);
		web.OpenSubMenu();
		Host.idle();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, PluginLayout.GetRootLayoutParams().width);
		assertEquals(1200f, PluginLayout.GetViewWidth(), 0f);
	}

	@Test
	public void quitDialogYesQuitsNoDoesNothing() {
		web.Init("Web", 0);
		web.AlertDialogQuitOpen();
		// No sends nothing; only Yes adds ApplicationQuit.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		web.AlertDialogQuitOpen();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Collections.singletonList("Web CallFromButton appcommand://button=ApplicationQuit"), Host.unity());
	}

	@Test
	public void hardwareAccelerationDialogAnswersOnOrOff() {
		web.Init("Web", 0);
		web.AlertHalSelect();
		// The negative button answers ha_on and the positive ha_off, in that order.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		web.AlertHalSelect();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("Web CallFromButton appcommand://button=ha_on",
				"Web CallFromButton appcommand://button=ha_off"), Host.unity());
	}

	@Test
	public void alertWindowsShowAndKeepTheirResult() {
		web.SetAlertOkWindow("Notice", "Maintenance at 3:00");
		assertEquals("Maintenance at 3:00", shadowOf(dialog()).getMessage());
		web.SetAlertWindow("Retry?", "Connection lost", "No", "Yes", false);
		// The result is -1 until a button is pressed, then 0 for the negative and 1 for the
		// positive button.
		assertEquals(-1, web.GetAlertWindowResullt());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(0, web.GetAlertWindowResullt());
		web.SetAlertWindow("Retry?", "Connection lost", "No", "Yes", false);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(1, web.GetAlertWindowResullt());
	}

	@Test
	public void captureSavesTheEnginesPictureOrFails() {
		open(PAGE);
		// Robolectric's WebView fails the capture, which sends CallFromCaptureFailed with an empty
		// argument. A view whose capturePicture returns a 40×30 picture gets Succeeded.
		web.capture();
		assertEquals(Collections.singletonList("Web CallFromCaptureFailed "), Host.unity());
		web.curWebView = new WebView(activity) {
			@Override
			public Picture capturePicture() {
				Picture picture = new Picture();
				picture.beginRecording(40, 30);
				picture.endRecording();
				return picture;
			}
		};
		web.capture();
		assertEquals("Web CallFromCaptureSucceeded ", Host.unity().get(1));
	}

	@Test
	public void indicatorAndOutsideApps() {
		web.Init("Web", 0);
		web.CloseIndicator();
		Host.idle();
		assertEquals(View.INVISIBLE, indicator().getVisibility());
		web.OpenIndicator();
		Host.idle();
		assertEquals(View.VISIBLE, indicator().getVisibility());

		// An installed package is launched; an absent one starts nothing.
		web.openPackage(activity.getPackageName());
		assertEquals(activity.getPackageName(), started().getComponent().getPackageName());
		web.openPackage("com.example.absent");
		assertNull(started());
		WebViewPlugin.openBrowser("http://news.example/b");
		assertEquals("http://news.example/b", started().getDataString());
		// openMarket takes the whole sousei-storeto URL and decodes its target.
		WebViewPlugin.openMarket("sousei-storeto://market%3A%2F%2Fdetails%2F%3Fid%3Dother");
		assertEquals("market://details?id=other", started().getDataString());
	}

	@Test
	public void webViewVersionAndChromiumEngine() {
		open(PAGE);
		assertEquals("131.0.6778.200", WebViewPlugin.GetWebViewVersion());
		// The Chromium check stays false until hardware acceleration is saved as on.
		assertFalse(WebViewPlugin.IsUsedChromiumEngine());
		SystemInfo.saveHardwareAcceleration(true);
		assertTrue(WebViewPlugin.IsUsedChromiumEngine());
	}

	@Test
	public void javaScriptBridgeCallsUnity() {
		// The bridge built with "Web" sends CallFromJS with the message unchanged.
		new WebViewPluginInterface("Web").call("share:1");
		assertEquals(Collections.singletonList("Web CallFromJS share:1"), Host.unity());
	}
}
