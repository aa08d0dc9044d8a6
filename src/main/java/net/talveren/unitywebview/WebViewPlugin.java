/*
 * Hosts an Android WebView over the Unity activity and relays its page events to a named Unity
 * game object through UnityPlayer.UnitySendMessage. Init must run first. On the UI thread it
 * builds the WebViewClient and JavaScript interface, adds the top layout and a FrameLayout that
 * holds the WebView, and creates one footer shared by the whole process. LoadURL routes each
 * request to an app command, an external browser intent or loadWWWUrl, and loadWWWUrl creates or
 * recreates the WebView when needed. The inner PluginWebViewClient turns page start, finish and
 * error callbacks, and the custom URL schemes, into Unity messages and manages cookies through
 * CookieManager. Unity sends are serialised on lockObject.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.debug.DebugLog;
import jp.co.bririnix.util.AlertDialogQuit;
import jp.co.bririnix.util.ResUtil;

public class WebViewPlugin {

	static final String TAG = "UnityPlugin";		//!< ログ表示用のTAG

	// ======================================
	// 定数宣言
	// ======================================
	private static final String SCHEME_APPCOMMAND = "sousei-appcommand://" ;
	/**
	 * Prefixes recognised by execAppCommand; for the browser and store schemes the text after the
	 * prefix is URL-decoded and opened with an ACTION_VIEW intent.
	 */
	private static final String SCHEME_BROWSER    = "sousei-browserto://" ;
	private static final String SCHEME_STORE	= "sousei-storeto://" ;

	/**
	 * Build targets used directly as indexes into domainList and connectDomainList, so
	 * SystemInfo.GetBuildTarget must return 0, 1 or 2 or the lookup throws.
	 */
	public static final int TARGET_DEBUG   = 0 ;
	public static final int TARGET_STAGING = 1 ;
	public static final int TARGET_RELEASE = 2 ;

	/**
	 * A non-null debug domain from SystemInfo takes priority; otherwise the entry for the build
	 * target is used, for example target 1 selects the second entry of domainList.
	 */
	public String getGameDomain() {
		String domain = SystemInfo.GetDebugDomain();
		if (domain == null){
			domain = domainList[ getBuildTarget() ];
		}
		return domain;
	}

	/**
	 * Entry order must match TARGET_DEBUG, TARGET_STAGING and TARGET_RELEASE.
	 */
	String[] domainList = {
			"app-debug.example", "app-staging.example", "app.example"
	};

	/****	<adb_connect>	*/
	String [] connectDomainList = {
			"connect-dev.example", "connect-dev.example", "connect-pls.com"
	};
	/****	</adb_connect>	*/

	static final boolean enableHTML5Cache = false;  //enable HTML5 Application cache API
	static final boolean enableWebCache = false;	//enable HTTP cache.

	// ======================================
	// メンバ変数
	// ======================================
	public PluginWebViewClient WebClient;			//!< WebViewClient
	private String GameObjectName;					//!< UnityゲームオブジェクトのName
	private int	  PartsType;						//!< パーツタイプ

	/**
	 * Written by SetVisibility and read by AdaptWebViewVisibility after each real page finishes,
	 * so a page finishing while this is false stays hidden.
	 */
	private boolean 		WebViewVisibility;		//!< webViewの表示ステータス(visible:true)

	private LinearLayout toplayout = null;			//!< layout領域
	private FrameLayout  weblayout = null;			//!< WebViewの処理ラッパー（Indicator等）
	/**
	 * Static, so every instance shares the footer built by the first Init call.
	 */
	private static FrameLayout footer = null;		//!< フッターエリア(PluginLayoutがプロセスに1つ持つ)
	/**
	 * Replaced by AddWebView and by onPageFinished, and nulled by Destroy.
	 */
	public WebView curWebView = null;


	private WebViewPluginInterface mWPI = null;

	/**
	 * A pending footer layout mode; setLayoutMode stores it and the next OpenSubMenu applies it
	 * once.
	 */
	private int updatedLayoutMode = 0;
	private boolean isUpdatedFooterLayout = false;
	/**
	 * Set by SetVisibility and passed to the client's event lock; it is cleared when an empty or
	 * blank page finishes loading.
	 */
	private boolean TouchEventLock ;

	// ======================================
	// 定数宣言(ユニティとの通信関連)
	// ======================================
	final static int PARTS_WEB_ID_MAIN   = 0 ;
	final static int PARTS_WEB_ID_FOOTER = 1 ;

	/**
	 * PutCookie keeps the value after "name=" in connectId, for example "opensocial_viewer_id=123"
	 * becomes "123" because the cut starts at index 20 + 1.
	 */
	final static String COOKIE_CONNECT_ID = "opensocial_viewer_id";

	/**
	 * アプリバージョンを取得
	 */
	public static String GetWebViewVersion(){
		// Empty until AddWebView parses the user agent on API 21 or later.
		return webViewAppVersion;
	}
	
	private int getBuildTarget() {
		return SystemInfo.GetBuildTarget();
	}
	
	//ライフサイクル
	public void Init(String gameObject, final int type) {
		// Both fields are set before posting because the Runnable reads them, and the
		// PluginWebViewClient constructor reads PartsType.
		PartsType = type;
		GameObjectName = gameObject;
		
		DebugLog.d( TAG, ">>Init WebViewPlugin type/target/gameObject[ %s/%s/%s ], API Level:%s", 
				PartsType, getBuildTarget(), GameObjectName, android.os.Build.VERSION.SDK_INT);
		
		// 通常動作
		Activity a = UnityPlayer.currentActivity;
		
		WebViewPlugin plugin = this;
		
		// All view work is posted to the UI thread, so Init returns before the layouts exist.
		a.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// The null checks let Init run again without replacing the client or the
				// JavaScript interface.
				if (WebClient == null){
					WebClient = new PluginWebViewClient(plugin);
				}
				
				if (mWPI == null){
					mWPI = new WebViewPluginInterface(GameObjectName);
				}
				
				// Already on the UI thread here, so PutCookie's runOnUiThread runs at once and
				// uses the WebClient created just above.
				if (PartsType == PARTS_WEB_ID_MAIN){
					PutCookie("device-os=android");
				}

				// The layout resource is inflated without a parent and added full size on top of
				// the activity content.
				toplayout = (LinearLayout)a.getLayoutInflater().inflate( 
						ResUtil.getResourceID("sousei", "layout"), 
						null );	
				a.addContentView (toplayout, 
						new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.FILL_PARENT));				
				toplayout.setPadding(0, 0, 0, 0);
				toplayout.setFocusable(false);
				toplayout.setFocusableInTouchMode(false);
				
				{
					// weblayout is added after toplayout, so it sits above it until
					// toplayout.bringToFront at the end of this Runnable.
					weblayout = new FrameLayout (UnityPlayer.currentActivity.getApplicationContext());
					a.addContentView (weblayout, 
							new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, 
									ViewGroup.LayoutParams.FILL_PARENT));				
					weblayout.setPadding(0, 0, 0, 0);
					weblayout.setFocusable(true);
					weblayout.setFocusableInTouchMode(true);
				}
						
				// Only the first Init in the process builds the footer, and it starts hidden.
				if (footer == null) {
					footer = PluginLayout.MakeFooterLayout(a, GameObjectName);
					footer.setVisibility(View.GONE);
					a.addContentView(footer, PluginLayout.GetRootLayoutParams());
				}

				// The loading indicator is bound to toplayout, and the bringToFront that follows
				// keeps toplayout above weblayout and the footer.
				LoadingLayout.getInstance().Init(toplayout);
			
				toplayout.bringToFront();
			}
			
		});
	}
	
	private String CreateCacheDirectory(String dirName) {
		return "";
	}
	
	//CreateWebView
	private void CreateWebView(){
		// The old view is taken out of the layout and its clients are detached before destroy. The
		// list is then cleared, so every tracked WebView is forgotten, not just the current one.
		if (null != weblayout && null != curWebView)
		{//存在している場合
			weblayout.removeView(curWebView);
			curWebView.removeAllViews();
			curWebView.stopLoading();
			curWebView.setWebChromeClient(null);
			curWebView.setWebViewClient(null);
			curWebView.destroy();
			curWebView = null;
			webViewList.clear();
		}
		
		final Activity a = UnityPlayer.currentActivity;		
		// AddWebView sets curWebView, which the next two calls configure and place.
		AddWebView(a);
		
		InitWebView(curWebView);

		// The layout params come from SetMargins, so SetMargins should be called before the first
		// load.
		buildWebLayout(curWebView, defaultwebviewparams, true);
	}
	
	/**
	 * Static and shared by every instance. AddWebView sets it false for Chrome 50 or later with
	 * the Chromium engine, and loadWWWUrl sets it back to true whenever hardware acceleration is
	 * off.
	 */
	static boolean rebuildWebview = true;		//!< webViewを毎回rebuildするかのFlag(falseで再利用する)

	public static String connectId = "";				//!< adb_connect用
	public static ArrayList<WebView> GetWebViewList() { return webViewList; }
	/**
	 * Holds the WebViews made by AddWebView. It is read by onPageStarted to stop other views, by
	 * capture as a fallback and by clearWebViewCache.
	 */
	private static ArrayList<WebView> webViewList = new ArrayList<WebView>();

	/**
	 * Android API levels: 15 is 4.0.3, 17 is 4.2, 19 is 4.4 and 21 is 5.0.
	 */
	private static int BUILD_OS_4_0_3 = 15;
	private static int BUILD_OS_4_2 = 17;
	private static int BUILD_OS_4_4 = 19;
	private static int BUILD_OS_5_0 = 21;

	
	/**
	 * Re-adding the child at index 0 draws it first and so behind its siblings. A view with no
	 * parent is left as it is.
	 */
	public static void sendViewToBack(final View child) {
		final ViewGroup parent = (ViewGroup)child.getParent();
		if (parent != null) {
			parent.removeView(child);
			parent.addView(child, 0);
		}
	}
	
	/**
	 * New WebViews are created unfocusable, and this gives them focus once a real page has
	 * finished.
	 */
	private synchronized void loadFinishWebView(WebView wv) {
		if (null != wv)
		{
			wv.clearAnimation();
			wv.setFocusable(true);
			wv.setFocusableInTouchMode(true);
			wv.requestFocus();				
		}
	}
	
	/**
	 * Initialize Webview.
	 * @param wv WebView
	 */
	private void InitWebView(WebView wv) {
		// A null view is ignored. Each call attaches a new chrome client and the shared WebClient.
		if (wv != null) {
			wv.setWebChromeClient(new MyWebChromeClient());
	    	
			wv.setWebViewClient(this.WebClient);
	    	wv.setBackgroundColor(Color.TRANSPARENT);

			// The JavaScript interface named "Unity" is attached only below API 17; on newer
			// devices pages get no such object.
			if (android.os.Build.VERSION.SDK_INT < BUILD_OS_4_2) {
				wv.addJavascriptInterface(this.mWPI, "Unity");
			}

			wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			
			WebSettings webSettings = wv.getSettings();
	    	
	    	webSettings.setSupportZoom(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			// No-cache mode together with clearCache(true) makes every load fetch from the
			// network.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.clearCache(true);
			wv.setDrawingCacheEnabled(false);
		}
	}
	

	/**
	 * True only on API 19 or later with hardware acceleration enabled.
	 */
	public static boolean IsUsedChromiumEngine() {
		return ((Build.VERSION.SDK_INT >= BUILD_OS_4_4) 
				&&(SystemInfo.isEnabledHardwareAcceleration()));
	}

	static boolean finishedTutorialFlag = false;
	public static Object lockObject = new Object();
	private static String EMPTY_PAGE = "file:///android_asset/empty.html";

	/**
	 * 新しくWebViewを追加して、curWebViewに設定する
	 * @param a アクティビティ
	 */
	private void AddWebView(Activity a) {
		// Anonymous WebView subclass whose onTouchEvent always returns true after passing the
		// event on, so touches never fall through to views behind it.
		WebView wv = new WebView( a ) {
	    	private int previousEvent;
			
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
	    		if (ev == null)
	    		{
					return false;
	    		}
	    		else if (ev.getAction() == MotionEvent.ACTION_DOWN)
	    		{
					// Scrolling down one pixel and back on ACTION_DOWN forces a redraw at tap time
					// while leaving the scroll position unchanged.
					int temp_ScrollY = getScrollY();
					scrollTo(getScrollX(), getScrollY() + 1);//Tap時の描画をさせている
					scrollTo(getScrollX(), temp_ScrollY);
	    		}
    			super.onTouchEvent(ev);


				return true;
			}
		};

		//アプリバージョン(WebView)を利用してrebuildをさせるか判断する
		
		if (Build.VERSION.SDK_INT < BUILD_OS_5_0){
			//Android5.0未満ではWebViewのバージョンまでチェックしない
		}
		else {
			// The user agent is read to find the WebView's Chrome version. For "...
			// Chrome/55.0.2883.91 Mobile ...", the text between "Chrome/" and the next space is
			// "55.0.2883.91", the part before the first dot gives 55, and 55 >= 50 turns
			// rebuilding off when the Chromium engine is in use.
			String userAgent = wv.getSettings().getUserAgentString();

			if (userAgent != null){
				String keyword = "Chrome/";
				int keyLength = keyword.length();
				int topIndex = userAgent.indexOf(keyword);
				String workString = userAgent.substring(topIndex);	
				int endIndex = workString.indexOf(" ");
				webViewAppVersion = workString.substring(keyLength,endIndex);
				webViewAppMajorVersion = Integer.parseInt(webViewAppVersion.substring(0,webViewAppVersion.indexOf(".")));
				if ( (webViewAppMajorVersion >= 50) && (IsUsedChromiumEngine()) ) {
					rebuildWebview = false;
				}
			}
		}
		
		// New views start invisible and unfocusable. SetVisibility or AdaptWebViewVisibility shows
		// them, and loadFinishWebView makes them focusable.
		wv.setVisibility(View.INVISIBLE);
		wv.setFocusable(false);
		wv.setFocusableInTouchMode(false);
		// Returning true consumes the long press, so the WebView's own long-press handling never
		// runs.
		wv.setOnLongClickListener (new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		//ハードウェアアクセラレーション機能を切っている場合はリフレクションによるレイヤー描画指定
		if (!SystemInfo.isEnabledHardwareAcceleration()){
			Method method;
			try {
				// setLayerType is reached through reflection to force a software layer when
				// hardware acceleration is off. Any failure is only printed, and the view keeps
				// its default layer.
				method = View.class.getMethod( "setLayerType", int.class, Paint.class );
				if (method != null) {
				     method.invoke( wv, View.LAYER_TYPE_SOFTWARE, null );
				}
			}catch( Exception e ){
				e.printStackTrace();
			}
		}

		// The new view becomes current and is tracked only after it has been fully configured.
		curWebView = wv;
		webViewList.add(wv);
		wv.bringToFront();
		DebugLog.d(TAG, "AddWebView curWebView入れ替え");
	}

	
	/**
	 * Only the current view is destroyed and removed from the list. The loading indicator is
	 * closed in every branch.
	 */
	public void Destroy() {
		Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				if (null == weblayout)
				{

				}
				else 
				if (null == curWebView)
				{
				}

				else
				{
			    	webViewList.remove(curWebView);					
					weblayout.removeView(curWebView);
					curWebView.removeAllViews();
					curWebView.stopLoading();
					curWebView.setWebChromeClient(null);
					curWebView.setWebViewClient(null);
					curWebView.destroy();
					curWebView = null;
				}
				LoadingLayout.getInstance().CloseIndicator();
			}
		});
	}	

	/*
	 * http_access.
	 * 
	 * set cookie.
	 */
	public void PutCookie(final String cookieStr) {
		// The cookie goes to the game domain. A cookie whose name starts with COOKIE_CONNECT_ID
		// also updates the static connectId.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				String url = getGameDomain();
				
				WebClient.setCookieParam(url, cookieStr);
				
				if (cookieStr.length() > 0 && cookieStr.startsWith(COOKIE_CONNECT_ID)){
					connectId = cookieStr.substring(COOKIE_CONNECT_ID.length()+1);
				}
			}
		});
	}	
	
	/**
	 * ConnectにCookieを設定する
	 * @param cookieStr cookie文字列
	 */
	public void PutCookieToConnect(final String cookieStr){
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				// The connect domain is chosen by build target in the same way as domainList.
				String url = connectDomainList[getBuildTarget()];

				WebClient.setCookieParam(url, cookieStr);
			}
		});
	}	
	
	/**
	 * 指定URL+CookieKeyの値を削除する
	 */
	public void ClearCookie(final String url, final String cookieKey) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				// An empty url means the game domain. Clearing any key that starts with
				// COOKIE_CONNECT_ID also empties connectId.
				String cookieUrl = url;
				if ("".equals(url)){
					cookieUrl = getGameDomain();
				}
				if (cookieKey.length() > 0 && cookieKey.startsWith(COOKIE_CONNECT_ID)){
					connectId = "";
				}

				WebClient.clearCookie(cookieUrl, cookieKey);
			}
		});
	}
	
	/**
	 * Stops the current page if there is one; it neither clears nor hides it.
	 */
	public void CancelLoad() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				if (null != curWebView) {
					curWebView.stopLoading();
				}
			}
		});
	}
	
	/**
	 * Chooses by URL: "view/" URLs are ignored, ".localhost" URLs go to execAppCommand, the review
	 * and call-application paths are decoded and handed to an external app, and any other URL is
	 * loaded in the WebView with a bk parameter added.
	 */
	public void LoadURL(final String url, final String gid, final String sid, final String bk) {
		Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				
				// Unlocks events first so a command sent by this load is not dropped by
				// execAppCommand.
				WebClient.SetEventLock(false);

				DebugLog.d(TAG, "WebViewPlugin->LoadURL()[%s] url:%s, gid:%s, sid:%s", PartsType, url, gid, sid);
				if (url.startsWith("view/")){
					/*
					 * SNSVIEW URL
					 */
				}
				else if (url.indexOf(".localhost") >= 0){
					WebClient.execAppCommand(url, "loadUrl");
				}
				else if (url.indexOf("http://"+getGameDomain()+"/review")>=0){
					/* ブラウザを開く */
					try {
						String urlFull = URLDecoder.decode(url,"UTF-8");
						Intent intent = new Intent(Intent.ACTION_VIEW , 
								Uri.parse(urlFull));
						UnityPlayer.currentActivity.startActivity(intent);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else if (url.indexOf("http://"+getGameDomain()+"/call-application")>=0){
					try {
						String urlFull = URLDecoder.decode(url,"UTF-8");
						Intent intent = new Intent(Intent.ACTION_VIEW , 
								Uri.parse(urlFull));
						UnityPlayer.currentActivity.startActivity(intent);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					/* WEBView処理用 */
					if (gid != null && !gid.trim().equals("")){
						String domain = getGameDomain();
						WebClient.setCookieParam(domain, COOKIE_CONNECT_ID, gid);
					}
					
					try {
						if (!url.contains("?")){
							loadWWWUrl( url + "?bk=" + bk );						
						}
						else{
							loadWWWUrl( url + "&bk=" + bk );														
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}	
	
	/**
	 * Synchronized with the other synchronized instance methods. The WebView is created when none
	 * exists or when rebuilding is on, under lockObject so that no Unity send runs at the same
	 * time.
	 */
	private synchronized void loadWWWUrl( String url ) throws InterruptedException
	{
		//ハードウェアアクセラレーションを切っている場合はrebuild
		if (!SystemInfo.isEnabledHardwareAcceleration()){
			rebuildWebview = true;
		}

		//webviewの再構築
		if ((curWebView == null) || (rebuildWebview == true)){
			synchronized (lockObject) {
				CreateWebView();
			}
		}
		DebugLog.d(TAG, "loadWWWUrl()[%s] url :%s", PartsType, url);

		// On the Chromium engine the view first loads about:blank and is hidden. onPageStarted and
		// onPageFinished skip about:blank, so Unity sees only the real URL, and the view is shown
		// again by the visibility calls.
		if (WebViewPlugin.IsUsedChromiumEngine()) {
			curWebView.loadUrl("about:blank");
			curWebView.setVisibility(View.INVISIBLE);
		}
		curWebView.stopLoading();
		curWebView.loadUrl(url);
	}

	
	/**
	 * Returns at once when no view exists. Otherwise the script runs as a "javascript:" URL on the
	 * UI thread.
	 */
	public synchronized void EvaluateJS( final String js ) {
		if (curWebView == null) {
			return;
		}
		
		Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				curWebView.loadUrl( "javascript:" + js );
			}
		});
	}
	
	/**
	 * Static, so margins set by one instance apply to every view built afterwards.
	 */
	static FrameLayout.LayoutParams defaultwebviewparams = null;
	static FrameLayout.LayoutParams defaultfooterparams = null;

	public void SetMargins( int left, int top, int right, int bottom ) {
		SetMargins( left, top, right, bottom, true );
	}
		
	/**
	 * The params are built even when no view exists yet, so they can be used when the view is
	 * created. When views are reused, the current one is hidden before its layout changes.
	 * enableScrollBar is only logged.
	 */
	public void SetMargins( int left, int top, int right, int bottom, boolean enableScrollBar ) {

		defaultwebviewparams = 
				new FrameLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, 
														ViewGroup.LayoutParams.FILL_PARENT,
														Gravity.NO_GRAVITY);
		defaultwebviewparams.setMargins(left, top, right, bottom);	
		Activity a = UnityPlayer.currentActivity;
		
		if (null != curWebView){
			a.runOnUiThread (new Runnable () {			
				@Override
				public void run() {
					
					if (rebuildWebview == false){
						curWebView.setVisibility( View.INVISIBLE );
					}
					curWebView.setLayoutParams(defaultwebviewparams);
				}
			});
		}
		DebugLog.d( TAG, "SetMargins()[%s](%s, %s, %s, %s, %s)", PartsType, left, top, right, bottom, enableScrollBar );
	}
	
	public int GetPartsType() {
		return PartsType;
	}	

	/**
	 * すべてのViewを削除してWebViewをセットするだけの処理
	 * @param view：WebView
	 * @param params：LayoutParams
	 * @param enableScrollBar：スクロールバー表示
	 */
	private void buildWebLayout( WebView view, FrameLayout.LayoutParams params, boolean enableScrollBar ) {
		// Removes every child so that weblayout holds only this view.
		weblayout.removeAllViewsInLayout();
		DebugLog.d(TAG,  "buildWebLayout removeAllViewsInLayout");
		view.setLayoutParams(params);
		weblayout.addView(view, params);
		if (enableScrollBar) {
			view.setVerticalScrollBarEnabled(true);
			view.setHorizontalScrollBarEnabled(true);
		} else {
			view.setVerticalScrollBarEnabled(false);
			view.setHorizontalScrollBarEnabled(false);
		}
        // The main part gains focus on touch down and loses it on cancel. For parts other than
        // main and footer, a move event is consumed when scroll bars are disabled, which stops
        // those views from scrolling.
        view.setOnTouchListener(new View.OnTouchListener() {
 
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				boolean ret = false;
				
				if ( event.getAction() == MotionEvent.ACTION_CANCEL ) {
					if ( PartsType == PARTS_WEB_ID_MAIN ) {
						v.clearFocus();
					}					
				}
				else if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					if ( PartsType == PARTS_WEB_ID_MAIN ) {
						v.requestFocus();
					}
				}
				else if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
					if ( ( PartsType != PARTS_WEB_ID_MAIN ) && ( PartsType != PARTS_WEB_ID_FOOTER ) ) {
						ret = enableScrollBar ? false : true;
					}
				}
				
				return ret;
			}
        	
        });
	}
	
	/**
	 * Only ever shows the view; hiding is left to SetVisibility.
	 */
	private void AdaptWebViewVisibility() {
		/* Webviewの表示チェック */
		if ( WebViewVisibility ) {
			DebugLog.d( TAG, "AdaptWebViewVisibility()[%d] mWebView.setVisibility(View.VISIBLE)", PartsType );
			if (null != curWebView) {
				curWebView.setVisibility( View.VISIBLE );
			}
		}		
	}
	
	/**
	 * Below API 11 Unity gets ha_nonsupport and on API 15 exactly it gets ha_off, both without a
	 * dialog. Other versions show a dialog that cannot be cancelled, so one of its two buttons
	 * sends the answer.
	 */
	public void AlertHalSelect() {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			UnityPlayer.UnitySendMessage(GameObjectName, "CallFromButton", "appcommand://button=ha_nonsupport");
		} else if (Build.VERSION.SDK_INT == BUILD_OS_4_0_3) {
			UnityPlayer.UnitySendMessage(GameObjectName, "CallFromButton", "appcommand://button=ha_off");
		} else {
			// 通常動作
			Activity a = UnityPlayer.currentActivity;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a);
					alertDialogBuilder.setIcon( ResUtil.getResourceID("app_icon") );
					alertDialogBuilder.setTitle("高速化設定");
					alertDialogBuilder.setMessage("高速化設定を利用すると強制終了する頻度が減少するなど\n"
							+ "アプリのパフォーマンスが向上します\n"
							+ "＊一部端末では、消費電力があがる可能性がございます\n"
							+ "＊メニューのユーザー設定で、いつでも変更が可能です");
					// The negative button labelled "利用する" sends ha_on, and the positive button
					// labelled "利用しない" sends ha_off.
					alertDialogBuilder.setNegativeButton("利用する",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,	int which) {
									UnityPlayer.UnitySendMessage(GameObjectName, "CallFromButton", "appcommand://button=ha_on");
								}
							});
					alertDialogBuilder.setPositiveButton(" 利用しない",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,	int which) {
									UnityPlayer.UnitySendMessage(GameObjectName, "CallFromButton", "appcommand://button=ha_off");
								}
							});
					alertDialogBuilder.setCancelable(false);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
	
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK opens the URL in a separate task from the game.
	 */
	public static void openBrowser( final String url ) {
		Intent intent = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		UnityPlayer.currentActivity.startActivity( intent );
	}
	
	public static void openMarket( String url ) {
		String uri_string = url.substring( SCHEME_STORE.length() );
		try {
			String uri_decode = URLDecoder.decode( uri_string, "UTF-8" );
			
			Uri uri = Uri.parse( uri_decode.replace("details/?", "details?") );
			DebugLog.d( TAG, "uri=" + uri );
			Intent intent = new Intent( Intent.ACTION_VIEW , uri );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			UnityPlayer.currentActivity.startActivity( intent );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Only records the mode; OpenSubMenu applies it on its next call.
	 */
	public void setLayoutMode(int _mode) {
		isUpdatedFooterLayout = true;
		updatedLayoutMode = _mode;		
	}

	/**
	 * signal後、余った時間は他のスレッドに譲る
	 */
	public void waitAfterSend() {
		Thread.yield();
	}
	

	/**
	 * Each send holds lockObject and yields afterwards, so sends from different threads reach
	 * Unity one at a time. The payload is "key:value".
	 */
	public void SendUnityCookie( String cookieKey, String cookieParam ) {
		synchronized(lockObject) {
			UnityPlayer.UnitySendMessage( GameObjectName, "CallFromCookie", cookieKey + ":" + cookieParam );  
			waitAfterSend();
		}

	}
	public void SendLoadFinish(String url) {
		synchronized(lockObject) {
			DebugLog.d( TAG, "SendLoadFinish:%s", url);  
			// ロードを終了したことをUnityに通知  
			UnityPlayer.UnitySendMessage( GameObjectName, "CallFromWebViewLoadFinish", String.valueOf(PartsType) );  
			waitAfterSend();
		}
	}
	
	/**
	 * urlをUnityに引き渡す
	 */
	public void SendLoadStart(String url) {
		synchronized(lockObject) {
			DebugLog.d( TAG, "SendLoadStart:%s", url);
			String param = String.valueOf(PartsType);
			// paramにurlを追加  
			if ( url != null ) {
				param += ","+url;
			}
			UnityPlayer.UnitySendMessage(GameObjectName, "CallFromWebViewLoadStart", param);  
			waitAfterSend();
		}
	}
	
	public void SendWebNetworkError() {
        // Reported to Unity as an app-command URL on CallFromUrl rather than through its own
        // method.
        String url = SCHEME_APPCOMMAND + "state="+"webnetworkerror";
		synchronized(lockObject) {
			UnityPlayer.UnitySendMessage( GameObjectName, "CallFromUrl", url);  
			DebugLog.d( TAG, "Call Network Error!");
			waitAfterSend();
		}
	}
	
	public String GetGameObjectName() {
		return GameObjectName;
	}
	
	/**
	 * Handles page callbacks for one plugin instance, passing app commands and load progress to
	 * Unity through Parent.
	 */
	class PluginWebViewClient extends WebViewClient 
	{
    	
		/**
		 * Stays null until the first real page start, so the first start never stops the other
		 * views.
		 */
		public String prevstartedurl;
    	
    	private boolean enableCookie = false;
    	private WebViewPlugin Parent = null;
    	private boolean eventLock = false;
    	
    	private String lastOnPageStartedUrl = "";		//!< 一番最後のUrl
    	/**
    	 * These two fields keep a command from being sent to Unity twice when the same URL arrives
    	 * both through onPageStarted and through shouldOverrideUrlLoading or onReceivedError.
    	 */
    	private String lastOnPageStartedAppCommand = "";//!< 一番最後のAppCommand（onPageStarted, Errorで処理されたかの確認用）
    	private String lastOnReceivedErrorAppCommand = "";//!< 一番最後のAppCommand（onPageStarted, Errorで処理されたかの確認用）
    	public String lastOnReceivedErrorUrl = "";		//!< 一番最後にonReceivedErrorが起きたURL
		public PluginWebViewClient(WebViewPlugin p)
		{
			Parent = p;
			
			// Only the main part enables cookies. Building it wipes all cookies, through
			// CookieSyncManager below API 21 and through removeAllCookies and flush on newer
			// versions.
			if (Parent.GetPartsType() == WebViewPlugin.PARTS_WEB_ID_MAIN) {
				enableCookie = true;
			}
			
	        if (enableCookie) 
	        {
	        	Activity a = UnityPlayer.currentActivity;
	        	if (Build.VERSION.SDK_INT < BUILD_OS_5_0) {
		        	CookieSyncManager.createInstance( a );
		        	CookieSyncManager.getInstance().startSync();
		        	CookieManager.getInstance().setAcceptCookie(true);
					CookieManager.getInstance().removeAllCookie();
		        	
		        	CookieSyncManager.getInstance().sync();
		        } else {
		        	CookieManager.getInstance().setAcceptCookie(true);
		        	CookieManager.getInstance().removeAllCookies(null);
		        	CookieManager.getInstance().flush();
		        }
	        }
		}

        /**
         * Set by a failed page load that is not an app command, and consumed by the next
         * onPageFinished.
         */
        private boolean isReceivedError = false;
    	
		/*
		 * appCommand
		 * sousei-appcommand:// の処理
		 */
		public boolean execAppCommand(String url, String from) {
			
			boolean command_called = false;

			if (eventLock == true) {
				DebugLog.d( TAG, "execAppCommand canceled(EventLock=true):%s, from:%s", url, from);
				return command_called;
			}
			
			if (url.startsWith(SCHEME_APPCOMMAND)) {
				
				if (from.equals("onPageStarted")){
					DebugLog.e( TAG, "execAppCommand[%s]from %s. lastUrl :%s cmdUrl :%s", Parent.GetPartsType(),
							from, lastOnPageStartedUrl, url);
				}

				// lockObject is reentrant, so the nested lock taken in SendLoadFinish does not
				// block.
				synchronized(lockObject) {

					if (!from.equals("onPageStarted")){
						/* onPageStarted()がAppCommandをすでに処理している場合は弾く */
						if (lastOnPageStartedAppCommand.equals(url)){
							DebugLog.w( TAG, "execAppCommand[%s]from %s. appCommand was proceeded onPageStarted. cmdUrl :%s", Parent.GetPartsType(),
									from, url);
							lastOnPageStartedAppCommand = "";
							return true;
						}
					}
					else {
						if (lastOnReceivedErrorAppCommand.equals(url)){
							DebugLog.w( TAG, "execAppCommand[%s]from %s. appCommand was proceeded onPageStarted(2). cmdUrl :%s", Parent.GetPartsType(),
									from, url);
							lastOnReceivedErrorAppCommand = "";
							return true;						
						}
						else{
							lastOnPageStartedAppCommand = url;
						}
					}
					//使用後リセットする
					lastOnReceivedErrorAppCommand = "";
					
					// アプリコマンド処理
					UnityPlayer.UnitySendMessage( Parent.GetGameObjectName(), "CallFromUrl", url );  
					
					command_called = true;
					// shouldOverrideUrlLoading is the only source that does not also report a load
					// finish.
					if (!from.equals("shouldOverrideUrlLoading")) {
						Parent.SendLoadFinish(url);
					}
					waitAfterSend();
				}
			}
			else if (url.startsWith(SCHEME_BROWSER)) {
				String encoded = url.substring(SCHEME_BROWSER.length());
				try {
		           	String urlFull = URLDecoder.decode(encoded,"UTF-8");
					Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(urlFull));
					UnityPlayer.currentActivity.startActivity(intent);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				command_called = true;
			}
			else if (url.startsWith(SCHEME_STORE)) {
				String encoded = url.substring(SCHEME_STORE.length());
				try {
					String decoded = URLDecoder.decode(encoded,"UTF-8");
					
					Uri uri = Uri.parse(decoded.replace("details/?", "details?"));
					DebugLog.d( TAG, "uri=" + uri );
					Intent intent = new Intent(Intent.ACTION_VIEW , uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					UnityPlayer.currentActivity.startActivity(intent);
				}
				catch (Exception e){
					e.printStackTrace();
				}
				command_called = true;
			}
			return command_called;
		}
		
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			DebugLog.d(TAG, "PluginWebViewClient->shouldOverrideUrlLoading[%s] :%s", Parent.GetPartsType(), url);			

			WebClient.SetEventLock(false);

			// The check is "> 0", so "state=movie" at index 0 does not load the empty page.
			if ( url.indexOf( "state=movie" ) > 0 ) {
				Parent.curWebView.loadUrl( EMPTY_PAGE );
			}

			synchronized( lockObject ) {
	        	// アプリコマンド処理
				boolean ret = execAppCommand( url, "shouldOverrideUrlLoading" );
				// Android 4.0.3以上4.2未満では、アプリコマンド以外の新しいURLをWebViewを作り直して読み込む
				if ( (Build.VERSION.SDK_INT >= BUILD_OS_4_0_3) && (Build.VERSION.SDK_INT < BUILD_OS_4_2) ) {
					DebugLog.d(TAG, "shouldOverrideUrlLoading url:%s, lastOnPageStartedUrl:%s", url, lastOnPageStartedUrl );			

					if ( !ret && !url.equals( lastOnPageStartedUrl ) ) {
						DebugLog.d(TAG, "shouldOverrideUrlLoading webview作り直し");			
						try {
							view.stopLoading();
							lastOnPageStartedUrl = url;
							loadWWWUrl( url );
						} catch ( Exception e ) {
							DebugLog.d(TAG, "shouldOverrideUrlLoading webview作り直し Exception");			
							e.printStackTrace();
							return ret;
						}
						ret = true;
					}
				}
				
				return ret;
			}
		}
		
		/*
		 * イベントのロックを設定する
		 */
		public void SetEventLock(boolean flag) {
			eventLock = flag;
			DebugLog.d( TAG, "SetEventLock()%s", eventLock );
		}
		
		/**
		 * onPageStarted
		 */
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {		
			DebugLog.d(TAG, "onPageStarted()[%s] %s", Parent.GetPartsType(), url );			


			if (url.indexOf("empty.html") >= 0 || url.equals("about:blank")) {
				DebugLog.d(TAG, "onPageStarted() cancel %s", url );
				return;
			}

			DebugLog.d( TAG , "Detected WebView Stacks now :num:%s", webViewList.size());
			if (webViewList.size() != 1) {
				if (prevstartedurl != null) {
                    for (int i = 0; i < webViewList.size(); ++i) {
                        if (!webViewList.get(i).equals(view)) {
                        	webViewList.get(i).stopLoading();
                        	webViewList.get(i).setVisibility(View.GONE);
                        }
                    }
                }
            }
			prevstartedurl = url;

			// Any real page start hides the footer.
			if (footer != null) {
				footer.setVisibility( View.GONE );
			}
        	
        	synchronized(lockObject) {
			// アプリコマンド処理
            	if (!execAppCommand(url, "onPageStarted")){
            		lastOnPageStartedUrl = url;
            		lastOnReceivedErrorAppCommand = "";
            		// ロード開始したことをUnityに通知
            		Parent.SendLoadStart(url);
            	}
        	}
        }
		
		/**
		 * 現在のWebViewを破棄する
		 */
		@Override
		protected void finalize() throws Throwable
		{
			DebugLog.d(TAG, "[Java]method finalize is activated!!");
			try
			{
				super.finalize();
			}
			finally
			{
				if (null != curWebView){
			       curWebView.destroy();
				   curWebView = null;
				}
			}
		}

		@Override
		public synchronized void onPageFinished(WebView view, String url) {
			DebugLog.d(TAG, "onPageFinished url:%s", url );			

			//通信エラーがあったか否か
			if ( isReceivedError == true ) {
				isReceivedError = false;
				Parent.SendWebNetworkError();
				return;
			}

			//空ページの場合
			if (url.indexOf("empty.html") >= 0 || url.equals("about:blank")) {
				TouchEventLock = false;
				return;
			}

			WebClient.SetEventLock(false);

			// The finishing view becomes current, so later calls act on the view that finished
			// last.
			curWebView = view;
			
			synchronized(lockObject){
	            /* cookieをUnityに送る */
				String cookieStr = GetCookie (url);
				if ( cookieStr != null ) {
					DebugLog.d( TAG, "SendUnityCookie():%s, cookie:%s", url , cookieStr );
					SendUnityCookie ( "cookieall", cookieStr );
				}

		        loadFinishWebView( view );
					
				// Command URLs get no visibility change or finish message here.
				if (!url.startsWith( SCHEME_APPCOMMAND )) {
					// Webviewの表示チェック
					Parent.AdaptWebViewVisibility();
							
					// ロードを終了したことをUnityに通知
					Parent.SendLoadFinish(url);
				}
			}
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			DebugLog.e( TAG, "onReceivedError()[%s] errorCode=%s desc=%s url:%s", Parent.GetPartsType(), errorCode, description, failingUrl);

			if ( failingUrl.startsWith(SCHEME_APPCOMMAND) ) {
				lastOnReceivedErrorAppCommand = failingUrl;
				if (null != view) {
					view.setVisibility(View.INVISIBLE);
					view.stopLoading();
					view.loadUrl( "about:blank" );
					view.setDrawingCacheEnabled(true);
					view.setDrawingCacheEnabled(false);
				}
			}
			else {
				isReceivedError = true;
			}
		}
		
    	/**
    	 * Cookies are synced or flushed before reading. CookieManager returns null when the URL
    	 * has none, and onPageFinished then sends nothing.
    	 */
    	public String GetCookie( String url) {
        	CookieManager cm = CookieManager.getInstance();
        	
    		if (Build.VERSION.SDK_INT < BUILD_OS_5_0) {
				CookieSyncManager.getInstance().sync();
			} else {
				cm.flush();
			}

        	return cm.getCookie( url );
    	}
    	
		/**
		 * CookieParamをセット
		 * @param url url
		 * @param cookieKey key value
		 * @param cookieParam cookie value  
		 */
		void setCookieParam(String url, String cookieKey, String cookieParam) {
			String cookieString = cookieKey+"="+cookieParam;
			setCookieParam(url, cookieString);
		}
		
    	/**
    	 * CookieParamをセット
    	 * @param url url
    	 * @param cookieString cookie param  
    	 */
   		void setCookieParam(String url, String cookieString) {

    		// URLにゲームドメインが含まれる場合はドメインに置き換える
			String domain = getGameDomain();
			if( url.indexOf(domain)!=-1 ){
				url = domain;
			}
			
			cookieString += "; " + GetCookiePath();
    		DebugLog.d(TAG, "SetCookieParam() url:%s set-cookie:%s", url, cookieString);
        	CookieManager cm = CookieManager.getInstance();
        	
			if (Build.VERSION.SDK_INT < BUILD_OS_5_0) {
	        	CookieSyncManager.getInstance().sync();
	        	cm.setCookie(url, cookieString);
	        	CookieSyncManager.getInstance().sync();
			} else {
	        	cm.setCookie(url, cookieString);
	        	cm.flush();
	        	
			}
    		DebugLog.d(TAG, "SetCookieParam() url:%s cookie-all:%s", url, cm.getCookie(url));
    	}
    	
    	private String GetCookiePath() {
    		return "path=/;";
    	}
    	
		public void clearCookie(String url, String cookieKey) {
			CookieManager cm = CookieManager.getInstance();
			DebugLog.d(TAG, "clear key:%s, url:%s", cookieKey, url);
			DebugLog.d(TAG, "[clear before]cookie-all:%s", cm.getCookie(url));
			
			// The value is emptied and an expiry in the past is set. Below API 21
			// removeExpiredCookie then deletes it explicitly; newer versions only flush.
			String param = cookieKey + "=; expires=Fri, 01 Jan 1999 00:00:00 GMT";
			cm.setCookie(url, param);
			if (Build.VERSION.SDK_INT < BUILD_OS_5_0) {
	        	CookieSyncManager.getInstance().sync();
				CookieManager.getInstance().removeExpiredCookie();
	        	
			} else {
				cm.flush();
	        }

			DebugLog.d(TAG, "[clear after]cookie-all:%s", cm.getCookie(url));

		}

	}
	
	/**
	 * Only logs load progress.
	 */
	protected class MyWebChromeClient extends WebChromeClient {
	    @Override
	    public void onProgressChanged(WebView view, int progress) {
	    	DebugLog.d( TAG, "progress:%s", progress );
	    }
	}
	
	//フッターの表示・非表示
	public void ToggleSubMenu() {
		if ( footer != null && footer.getVisibility() == View.VISIBLE ) {
			CloseSubMenu();
		}
		else {
			OpenSubMenu();
		}
	}

	public void OpenSubMenu() {
		Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( footer != null ) {
					if ( isUpdatedFooterLayout ) {
						// A pending layout mode is applied once, with the shared margins or
						// zero-size params when SetMargins has not run.
						PluginLayout.setLayoutMode( updatedLayoutMode, defaultwebviewparams != null ? defaultwebviewparams : new FrameLayout.LayoutParams( 0, 0 ) );
						isUpdatedFooterLayout = false;
					}
					footer.setLayoutParams( PluginLayout.GetRootLayoutParams() );
					footer.setVisibility( View.VISIBLE );
					footer.bringToFront();
				}
			}
		});
	}
	
	public void CloseSubMenu() {
		Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread( new Runnable() {			
			@Override
			public void run() {
				if ( footer != null ) {
					footer.setVisibility( View.GONE );
				}
			}
		});
	}
	public void HideBackButton(){
		
	}

	private void _OpenIndicatorByUrl(String url) {
	}

	public void OpenIndicator() {
		LoadingLayout.getInstance().OpenIndicator();
	}
	public void CloseIndicator( ) {
		LoadingLayout.getInstance().CloseIndicator();
	}
	
    public void AlertDialogQuitOpen() {
    	
    	AlertDialogQuit alertdialog = new AlertDialogQuit(GameObjectName);
    	alertdialog.Dialog();
    }

	/**
	 * Runs on the UI thread. A current view with zero width falls back to the first tracked view
	 * with a nonzero width. Any exception, such as an empty picture size, results in the failure
	 * message.
	 */
	public void capture() {
		DebugLog.d( TAG, "capture called" );
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				Bitmap b = null;
				boolean isSucceeded = false;
				try {
					Picture p = curWebView.capturePicture();

					// curWebViewのキャプチャが取れない場合は他のWebViewから取得する
					if (p.getWidth() == 0){
						for (int i=0;i<webViewList.size();i++){
							p = webViewList.get(i).capturePicture();
							if (p.getWidth() != 0){
								break;
							}
						}
					}

					// スクリーンショットを作成
					b = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.RGB_565);
					Canvas c = new Canvas(b);
					p.draw(c);
					
					// アルバムに保存
					java.util.Date date = new java.util.Date();
					SimpleDateFormat sdf;
					sdf = new SimpleDateFormat("yyyy'_'MMdd'_'HHmm'_'ssSSS", Locale.US);
					// The file name is a fixed prefix plus a timestamp formatted in Locale.US down
					// to milliseconds.
					String name = "sephirot_"+sdf.format(date);
	
					MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), b, name, null);	
					isSucceeded = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (b != null) {
						b.recycle();
						b = null;
					}
				}
				
			  	
				// キャプチャ処理が終わったことをUnityに通知
				synchronized(lockObject) {
					// キャプチャ成功／失敗通知
					UnityPlayer.UnitySendMessage(
							GetGameObjectName(), 
							isSucceeded?"CallFromCaptureSucceeded":"CallFromCaptureFailed", 
						"");
					waitAfterSend();
				}
			}
		});
	}
	/**
	 * WebViewの可視設定
	 * WebViewの変更中のTouchEventを制御
	 */
	public void SetVisibility(final boolean visibility, final boolean touchLock) {
		if ( null != curWebView ) {
			TouchEventLock = touchLock;
			Activity a = UnityPlayer.currentActivity;
			a.runOnUiThread( new Runnable() {			
				@Override
				public void run() {
					DebugLog.d( TAG, "SetVisibility()[%s] visibility=%s touchLock=%s", PartsType, visibility, touchLock );
					
					WebClient.SetEventLock(TouchEventLock);

					WebViewVisibility = visibility;
					
					if ( visibility ) {
						if ( curWebView.getVisibility() != View.VISIBLE ) {
							curWebView.setVisibility( View.VISIBLE );
						}
						weblayout.setBackgroundColor( Color.argb( 0, 0, 0, 0 ) ); // 元に戻す
						weblayout.requestFocus();
						
						try {
							curWebView.requestFocus();
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					} else {
						if ( curWebView.getVisibility() != View.INVISIBLE ) {
							curWebView.setVisibility(View.INVISIBLE);
						}
						
						// Hiding the footer part also hides the shared footer; hiding the main
						// part leaves it alone.
						switch ( PartsType ) {
						case PARTS_WEB_ID_MAIN:
							break;
						case PARTS_WEB_ID_FOOTER:
							if ( footer != null ) {
								footer.setVisibility( View.GONE );
							}
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Any exception from the lookup or the launch is caught and ignored, so a missing package
	 * sends nothing to Unity.
	 */
	public void openPackage(String packageName) {
		
		DebugLog.d(TAG, "open package - %s",packageName);  
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		try{
			Intent intent = manager.getLaunchIntentForPackage(packageName);					
			UnityPlayer.currentActivity.startActivity(intent);
		}
		catch(Exception e)
		{
		}
	}
	private static int webViewAppMajorVersion = 0;

	private static String webViewAppVersion = "";

	/**
	 * Clears the cache of every tracked view and then closes the loading indicator.
	 */
	public void clearWebViewCache(){
		Activity a = UnityPlayer.currentActivity;

		a.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				for(WebView v : webViewList)
				{
					v.clearCache(true);
				}
				
				CloseIndicator();
			}
		});
	   
	}

	/**
	 * Resets the shared result to -1. The OK button does nothing and the dialog cannot be
	 * cancelled.
	 */
	public void SetAlertOkWindow( String Title, String message ) {

		alert_window_result = -1;
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( a );
				alertDialogBuilder.setIcon( ResUtil.getResourceID("app_icon") );
				alertDialogBuilder.setTitle( Title );
				alertDialogBuilder.setMessage( message );
				alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
							}
				});
				alertDialogBuilder.setCancelable( false );
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
	/**
	 * The result stays -1 until a button is tapped: 0 for the negative button and 1 for the
	 * positive one. Cancelling, when allowed, leaves it at -1. Callers poll GetAlertWindowResullt.
	 */
	public void SetAlertWindow( String Title, String message, String negativeButtonMsg, String positiveButtonMsg, boolean cancel_able ) {

		alert_window_result = -1;
		Activity a = UnityPlayer.currentActivity;

		a.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( a );
				alertDialogBuilder.setIcon( ResUtil.getResourceID("app_icon") );
				alertDialogBuilder.setTitle( Title );
				 // The message is shown in a custom TextView in white 12sp text with 20 px padding
				 // instead of through setMessage.
				 TextView tV = new TextView(a);
			     tV.setTextColor(Color.WHITE);
			     tV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			     tV.setText(message);
			     tV.setPadding(20, 20, 20, 20);

			     alertDialogBuilder.setView(tV);
			 	
				alertDialogBuilder.setNegativeButton( negativeButtonMsg,  new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								alert_window_result = 0;
							}
				});
				alertDialogBuilder.setPositiveButton( positiveButtonMsg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								alert_window_result = 1;
							}
				});
				alertDialogBuilder.setCancelable( cancel_able );
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Static, so each new dialog overwrites the result of the previous one, across all instances.
	 */
	static int alert_window_result;

	public int GetAlertWindowResullt() {
		return alert_window_result;
	}
}
