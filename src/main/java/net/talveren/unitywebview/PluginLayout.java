/*
 * Builds a bottom-anchored footer menu of twelve image buttons in four rows of three, and on a
 * click sends that button's command string to a Unity game object. MakeFooterLayout creates the
 * views and stores them in static fields. setLayoutMode later resizes the root to full width or to
 * a 9:16 column and rescales every button. The two getters expose the resulting params and width.
 * Button images are chosen by view ID, resolved through ResUtil and redrawn at a scale taken from
 * the current view width. A pressed background replaces the normal one on touch down and is
 * restored on touch up. All state is static, so each MakeFooterLayout call replaces what the
 * previous call stored.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import jp.co.bririnix.bnom_alliance.SystemInfo;
import jp.co.bririnix.util.ResUtil;

/**
 * Each MakeFooterLayout call appends its twelve buttons to buttonList, and nothing in this class
 * removes them.
 */
public class PluginLayout {

	//プラグイン用IDの定数
	public static final int PLUGIN_LAYOUT_ID_FOOTER_LAYOUT = 0x10000;
	/**
	 * In each button ID the last two hex digits are row then column. For example 0x40023 is row 2,
	 * column 3. The two SetImageResource switches key on these values, and they are positive, so
	 * they pass the id >= 0 checks.
	 */
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_11 = 0x40011;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_12 = 0x40012;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_13 = 0x40013;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_21 = 0x40021;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_22 = 0x40022;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_23 = 0x40023;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_31 = 0x40031;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_32 = 0x40032;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_33 = 0x40033;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_41 = 0x40041;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_42 = 0x40042;
	public static final int PLUGIN_LAYOUT_ID_MENU_BUTTON_43 = 0x40043;

	//レイアウトモード
	public static final int LAYOUT_MODE_FULL = 0;
	/**
	 * Selects the footer as a 9:16 column sized from the screen height. LAYOUT_MODE_FULL spans the
	 * full width instead.
	 */
	public static final int LAYOUT_MODE_BASE_16_9 = 1;

	/**
	 * One background is shared by all buttons. The pressed state uses the same name with "_on"
	 * appended.
	 */
	private static final String[] FOOTER_BUTTON_BGIMAGE = {
	    "footer_subbtn_bg"
	};
	/**
	 * Indexed 0 to 11 in the row-major order of the buttons: index = (row-1)*3 + (column-1), so
	 * button 22 uses index 4.
	 */
	private static final String[] FOOTER_BUTTON_TOPIMAGE = {
	    "footer_subbtn_text01",
	    "footer_subbtn_text02",
	    "footer_subbtn_text03",
	    "footer_subbtn_text04",
	    "footer_subbtn_text05",
	    "footer_subbtn_text06",
	    "footer_subbtn_text07",
	    "footer_subbtn_text08",
	    "footer_subbtn_text09",
	    "footer_subbtn_text10",
	    "footer_subbtn_text11",
	    "footer_subbtn_text12"
	};

	/**
	 * Button bitmaps are scaled by currentViewWidth / 1536. At a width of 1080 the ratio is about
	 * 0.703.
	 */
	private static float BUTTON_IMAGE_BASE_WIDTH = 1536;
	/**
	 * Button height is 60 * width / 480 pixels. At a width of 1080 that gives 135.
	 */
	private static float MENU_BASE_HEIGHT = 60;

	private static FrameLayout rootLayout = null;
	private static LinearLayout menuButtonLayout = null;
	/**
	 * Holds whatever params were last applied to rootLayout, for GetRootLayoutParams.
	 */
	private static FrameLayout.LayoutParams rootLayoutParams;
	//コールバック関連



	private static String  GameObject = null;

	/**
	 * Lets setLayoutMode resize and re-image every button after creation.
	 */
	private static ArrayList<ImageButton> buttonList = new ArrayList<ImageButton>();

	/**
	 * baseViewWidth stays at the screen width taken at creation. currentViewWidth changes with the
	 * layout mode and drives both button height and image scale.
	 */
	private static float baseViewWidth = 0;
	private static float currentViewWidth = 0;

	/**
	 * Creates the view tree but does not attach it. The caller adds the returned root to its
	 * hierarchy. _gameObject becomes the message target for every button.
	 */
	public static FrameLayout MakeFooterLayout(Activity _activity, String _gameObject)  {

			//画面サイズの取得
			SystemInfo	si = new SystemInfo();

			baseViewWidth = si.getWidth();
			// Starts in full-width terms until setLayoutMode narrows it.
			currentViewWidth = baseViewWidth;

			//ルートレイアウトの作成
			rootLayout = new FrameLayout(_activity);
			// Alpha 0, so the root itself is transparent and only the menu's own background shows.
			rootLayout.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));

			rootLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			rootLayout.setLayoutParams(rootLayoutParams);

			GameObject = _gameObject;


			// The inflated "menu" layout's root must be a LinearLayout, or the cast throws.
			menuButtonLayout = (LinearLayout)View.inflate(_activity.getApplicationContext(), ResUtil.getResourceID("menu", "layout"), null);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			menuButtonLayout.setId(PLUGIN_LAYOUT_ID_FOOTER_LAYOUT);

			menuButtonLayout.setLayoutParams(params);


			// Alpha 0xd0, a mostly opaque dark grey behind the buttons.
			menuButtonLayout.setBackgroundColor(Color.argb(0xd0, 0x40, 0x40, 0x40));

			//---------------------------------------------------------
			//メニューボタンの作成
			//---------------------------------------------------------
			// Same formula as in setLayoutMode; keep the two in step.
			int menuButtonHeight = (int)(MENU_BASE_HEIGHT * (currentViewWidth / 480f)) ;

			// Weight 1 shares each row's leftover width evenly among its three buttons. One params
			// object is reused for all twelve.
			LinearLayout.LayoutParams menuButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, menuButtonHeight, 1f);

			LinearLayout menuButtonLine1Layout = new LinearLayout(_activity);
			menuButtonLine1Layout.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));
			menuButtonLine1Layout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout menuButtonLine2Layout = new LinearLayout(_activity);
			menuButtonLine2Layout.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));
			menuButtonLine2Layout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout menuButtonLine3Layout = new LinearLayout(_activity);
			menuButtonLine3Layout.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));
			menuButtonLine3Layout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout menuButtonLine4Layout = new LinearLayout(_activity);
			menuButtonLine4Layout.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));
			menuButtonLine4Layout.setOrientation(LinearLayout.HORIZONTAL);

			// The command string is what UnitySendMessage delivers when the button is clicked.
			ImageButton menuButton11 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_11, _activity, "appcommand://button=footer_menu_1_1");
			menuButtonLine1Layout.addView(menuButton11, menuButtonParams);

			ImageButton menuButton12 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_12, _activity, "appcommand://button=footer_menu_1_2");
			menuButtonLine1Layout.addView(menuButton12, menuButtonParams);

			ImageButton menuButton13 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_13, _activity, "appcommand://button=footer_menu_1_3");
			menuButtonLine1Layout.addView(menuButton13, menuButtonParams);

			ImageButton menuButton21 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_21, _activity, "appcommand://button=footer_menu_2_1");
			menuButtonLine2Layout.addView(menuButton21, menuButtonParams);

			ImageButton menuButton22 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_22, _activity, "appcommand://button=footer_menu_2_2");
			menuButtonLine2Layout.addView(menuButton22, menuButtonParams);

			ImageButton menuButton23 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_23, _activity, "appcommand://button=footer_menu_2_3");
			menuButtonLine2Layout.addView(menuButton23, menuButtonParams);

			ImageButton menuButton31 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_31, _activity, "appcommand://button=footer_menu_3_1");
			menuButtonLine3Layout.addView(menuButton31, menuButtonParams);

			ImageButton menuButton32 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_32, _activity, "appcommand://button=footer_menu_3_2");
			menuButtonLine3Layout.addView(menuButton32, menuButtonParams);

			ImageButton menuButton33 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_33, _activity, "appcommand://button=footer_menu_3_3");
			menuButtonLine3Layout.addView(menuButton33, menuButtonParams);

			ImageButton menuButton41 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_41, _activity, "appcommand://button=footer_menu_4_1");
			menuButtonLine4Layout.addView(menuButton41, menuButtonParams);

			ImageButton menuButton42 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_42, _activity, "appcommand://button=footer_menu_4_2");
			menuButtonLine4Layout.addView(menuButton42, menuButtonParams);

			ImageButton menuButton43 = MakeMenuImageButton(PLUGIN_LAYOUT_ID_MENU_BUTTON_43, _activity, "appcommand://button=footer_menu_4_3");
			menuButtonLine4Layout.addView(menuButton43, menuButtonParams);


			// The order here does not affect behaviour, because setLayoutMode treats every listed
			// button the same way.
			buttonList.add(menuButton11);
			buttonList.add(menuButton12);
			buttonList.add(menuButton13);

			buttonList.add(menuButton21);
			buttonList.add(menuButton22);
			buttonList.add(menuButton23);

			buttonList.add(menuButton31);
			buttonList.add(menuButton32);
			buttonList.add(menuButton33);

			buttonList.add(menuButton41);
			buttonList.add(menuButton42);
			buttonList.add(menuButton43);

			// Each row is stacked into the inflated menu layout at full width.
			menuButtonLayout.addView(menuButtonLine1Layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			menuButtonLayout.addView(menuButtonLine2Layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			menuButtonLayout.addView(menuButtonLine3Layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			menuButtonLayout.addView(menuButtonLine4Layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			rootLayout.addView(menuButtonLayout);

			return rootLayout;
		}

		public static void setVisibility(FrameLayout layout, int Visibility)
		{
			layout.setVisibility(Visibility);
		}
		//---------------------------------------------------------
		// メニューボタン作成
		//---------------------------------------------------------
		private static ImageButton MakeMenuImageButton(int id, Activity _activity,String sendCommand) {
				// Delegates unchanged, so menu and footer buttons are built the same way.
				return MakeFooterImageButton(id, _activity, sendCommand);
		}

		private static ImageButton MakeFooterImageButton(int id, Activity _activity,final String sendCommand) {

			ImageButton ret = new ImageButton(_activity);
		// The ID must be set before the next call, because the image choice is made by switching
		// on it.
		ret.setId(id);

		SetImageResourceButtonOff(ret);


		// Swaps in the pressed image on touch down and restores the normal image on touch up. Only
		// those two actions are checked.
		ret.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		                if(event.getAction() == MotionEvent.ACTION_DOWN){
		                	SetImageResourceButtonOn((ImageButton)v);
		                }
		                else
		                if(event.getAction() == MotionEvent.ACTION_UP){
		                	SetImageResourceButtonOff((ImageButton)v);
		                }

		                // Returning false leaves the event unconsumed, so the button's click
		                // handling still runs and onClick fires.
		                return false;
		        }
		});
		// A null command yields a button that changes image on touch but sends nothing.
		if (sendCommand != null) {
			ret.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						//フッターは押すとすぐ隠す
						rootLayout.setVisibility(View.INVISIBLE);
						// Holds WebViewPlugin.lockObject so that this send is serialized with any
						// other code that synchronizes on the same object.
						synchronized (WebViewPlugin.lockObject)
						{
						UnityPlayer.UnitySendMessage(GameObject, "CallFromButton", sendCommand);
					}
					}
			});
		}
		return ret;
		}
		//オフ動作
		private static void SetImageResourceButtonOff(ImageButton ib) {
			int id = ib.getId();
			// View.NO_ID is -1, so a button without an ID is left unchanged.
			if (id >= 0) {
				String imageBgName  = null;
				String imageTopName = null;

				switch (id) {
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_11:
						imageBgName  = FOOTER_BUTTON_BGIMAGE[0];
						imageTopName = FOOTER_BUTTON_TOPIMAGE[0];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_12:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[1];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_13:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName	= FOOTER_BUTTON_TOPIMAGE[2];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_21:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName	= FOOTER_BUTTON_TOPIMAGE[3];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_22:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[4];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_23:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[5];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_31:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[6];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_32:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[7];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_33:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[8];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_41:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[9];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_42:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[10];
						break;

					case PLUGIN_LAYOUT_ID_MENU_BUTTON_43:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[11];
						break;

				}

				int resID = ResUtil.getResourceID(imageBgName);
				if (resID >= 0) {
					ib.setBackgroundResource(resID);
				}
				resID = ResUtil.getResourceID(imageTopName);
				if (resID >= 0) {
					// For example, with a width of 1080 the ratio is 1080/1536 ≈ 0.703.
					float ratio = currentViewWidth / BUTTON_IMAGE_BASE_WIDTH;
					setImageBitmap(ib, resID, ratio);
				}
			}
		}

			// ON動作
		private static void SetImageResourceButtonOn(ImageButton ib) {
			int id = ib.getId();
			if (id >= 0) {
				boolean footer = true;
				String imageBgName  = null;
				String imageTopName = null;

				switch(id) {
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_11:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[0];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_12:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[1];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_13:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName	= FOOTER_BUTTON_TOPIMAGE[2];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_21:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName	= FOOTER_BUTTON_TOPIMAGE[3];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_22:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[4];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_23:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[5];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_31:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[6];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_32:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[7];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_33:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[8];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_41:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[9];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_42:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[10];
						footer = false;
						break;
					case PLUGIN_LAYOUT_ID_MENU_BUTTON_43:
						imageBgName 	= FOOTER_BUTTON_BGIMAGE[0];
						imageTopName 	= FOOTER_BUTTON_TOPIMAGE[11];
						footer = false;
						break;
				}

				imageBgName += "_on";
				if (footer) {
					imageTopName += "_on";
				}

				int resID = ResUtil.getResourceID(imageBgName);
				if (resID >= 0) {
					ib.setBackgroundResource(resID);
				}
				resID = ResUtil.getResourceID(imageTopName);
				if (resID >= 0) {
					// The ratio is recomputed from currentViewWidth, so a pressed button matches
					// the scale of the current layout mode.
					float ratio = currentViewWidth / BUTTON_IMAGE_BASE_WIDTH;
					setImageBitmap(ib, resID, ratio);
				}
			}
		}

		/**
		 * Redraws a drawable into a new bitmap whose size is the decoded size times scale, and
		 * sets it as the button's image.
		 */
		private static void setImageBitmap(ImageButton imageButton, int resId, float scale) {
			Resources resources = UnityPlayer.currentActivity.getResources();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding targets the default 160 dpi density, so the base size does not depend on
			// the device's density bucket before scale is applied.
			options.inTargetDensity = android.util.DisplayMetrics.DENSITY_DEFAULT;
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources, resId, options);

			int sx = 0;
			int sy = 0;
			int sw = tempBitmap.getWidth();
			int sh = tempBitmap.getHeight();
			int dx = 0;
			int dy = 0;
			int dw = (int)(sw * scale);
			// A 300x90 decoded image at scale 0.703 becomes 210x63, because the int casts
			// truncate. A result of 0 on either side makes createBitmap throw.
			int dh = (int)(sh * scale);

			// ARGB_8888 keeps the source's transparency.
			Bitmap bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    // Filtering and anti-aliasing smooth the downscaled result.
	    paint.setFilterBitmap(true);

			canvas.drawBitmap(tempBitmap, new Rect(sx, sy, sx + sw, sy + sh), new RectF(dx, dy, dx + dw, dy + dh), paint);
			imageButton.setImageBitmap(bitmap);

			// The source is needed only for the draw above, so it is released once the scaled copy
			// exists.
			tempBitmap.recycle();
		}

		/**
		 * Does nothing until MakeFooterLayout has set rootLayout, and does nothing for an unknown
		 * mode. calcParams supplies the margins and must be non-null when a known mode is applied.
		 */
		public static void setLayoutMode(int _mode, FrameLayout.LayoutParams calcParams) {

			SystemInfo systemInfo;

			if (rootLayout != null) {
					// Used only for the screen height in the 16:9 mode.
					systemInfo = new SystemInfo();

					float menuWidth;
					// The cap is the full screen width, not the menu width of an earlier call.
					float screenWidth = baseViewWidth;

					FrameLayout.LayoutParams params = null;

			switch (_mode) {
					case LAYOUT_MODE_FULL:
							// In full mode the dark background moves onto the root, so it spans
							// the whole width behind the menu.
							rootLayout.setBackgroundColor(Color.argb(0xd0, 0x40, 0x40, 0x40));
							params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
							currentViewWidth = baseViewWidth;
							break;

					case LAYOUT_MODE_BASE_16_9:
							float phoneHeight = systemInfo.getHeight();
							// The width is 9/16 of the height, capped at the screen width. A
							// 1920-high screen gives 1080. On a 1000-wide screen the cap brings it
							// down to 1000.
							menuWidth = phoneHeight/16f * 9f;
							if (menuWidth > screenWidth) {
									menuWidth = screenWidth;
							}
							int marginWidth = (int)(screenWidth - menuWidth) / 2;

							// The column width is truncated to whole pixels.
							params = new FrameLayout.LayoutParams((int)menuWidth, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

							// The root is transparent here, so only the column-wide menu
							// background from MakeFooterLayout shows.
							rootLayout.setBackgroundColor(Color.argb(0x00, 0x40, 0x40, 0x40));

							// Every button's height and image scale below follow this width.
							currentViewWidth = menuWidth;
							break;
			}

			if (params != null) {
					// The caller's margins are copied onto the new params, so positioning comes
					// from calcParams.
					params.setMargins(calcParams.leftMargin, calcParams.topMargin, calcParams.rightMargin, calcParams.bottomMargin);
					rootLayout.setLayoutParams(params);
					rootLayoutParams = params;

				  // Same formula as in MakeFooterLayout. A width of 1080 gives 135.
				  int buttonHeight = (int)(MENU_BASE_HEIGHT * (currentViewWidth / 480f)) ;
				  LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight, 1f);

					for (ImageButton button : buttonList) {
							button.setLayoutParams(buttonParams);
							// Reapplies the normal images so that the bitmaps are rescaled to the
							// new currentViewWidth.
							SetImageResourceButtonOff(button);
					}
			}
			}
		}
		/**
		 * Null until MakeFooterLayout has run.
		 */
		public static FrameLayout.LayoutParams GetRootLayoutParams()
		{
			return rootLayoutParams;
		}
		
		/**
		 * 0 until MakeFooterLayout has run.
		 */
		public static float GetViewWidth()
		{
			return currentViewWidth;
		}
	
}
