/*
 * Holds static settings shared with other classes, such as the finish-on-pause flag that
 * ExtendedUnityPlayerActivity.onPause reads, and a view size that overrides measured sizes. It
 * also answers device queries through UnityPlayer.currentActivity. A persistent per-install id is
 * kept as JSON in the app files directory and cached per instance, and the advertising id is
 * fetched separately. It also holds a lazily created wake lock that callers acquire and release in
 * pairs.
 */
package jp.co.bririnix.bnom_alliance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

import jp.co.bririnix.debug.DebugLog;

/**
 * All fields but cacheUuid and cacheAdvertisingId are static, so values set through one instance
 * or static call are seen everywhere.
 */
public class SystemInfo {
	public static boolean finishActivityOnPause = false;
	private static String TAG = "SystemInfo";
	private static String debugDomain = null;
	private static int buildTarget = 0;
	public static String connectAppId = "50";
	/**
	 * Both are -1 until SetViewSize runs. getWidth and getHeight check isSetViewSize, not these
	 * values.
	 */
	private static float viewWidth = -1.0f;
	private static float viewHeight = -1.0f;
	private static boolean isSetViewSize = false;
	private static boolean enabledHardwareAcceleration = false;
	
	private String cacheUuid;
	private String cacheAdvertisingId;
	
	public SystemInfo() {
		cacheUuid = null;
	}
	
	public void Init() {
	}

	public static void SetDebugDomain(final String domain) {
		debugDomain = domain;
	}

	public static String GetDebugDomain() {
		return debugDomain;
	}

	/**
	 * Integer.parseInt turns "2" into 2 and throws NumberFormatException on non-numeric text.
	 */
	public static void SetBuildTarget(final String target){
		buildTarget = Integer.parseInt(target);
	}

	public static int GetBuildTarget() {
		return buildTarget;
	}

	public static void SetViewSize(float w, float h){
		viewWidth = w;
		viewHeight = h;
		isSetViewSize = true;
	}

	public static boolean IsSetViewSize(){
		return isSetViewSize;
	}

	/**
	 * Returns 0 if the package lookup throws.
	 */
	public int getVersionCode(){
		int result = 0;
		try {
			result = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
					UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch( Exception e ){ e.printStackTrace(); }
		return result;
	}

	public String getVersionName(){
		String result = "";
		try {
			result = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
					UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch( Exception e ){ e.printStackTrace(); }
		return result;
	}

	public int getWidth(){
		int width;
		// A size set through SetViewSize is truncated, so 1080.7f gives 1080. Otherwise the
		// content view's measured width is used, which is 0 before the first layout.
		if( isSetViewSize ){
			width = (int)viewWidth;
		} else {
			View contentView = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			width = contentView.getWidth();
		}
		return width;
	}
	
	public int getHeight(){
		int height;
		if( isSetViewSize ){
			height = (int)viewHeight;
		} else {
			View contentView = UnityPlayer.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			height = contentView.getHeight();
		}
		return height;
	}
	
	public long getLinuxHeapAll(){
		return 0;
	}

	public void setFinishActivityOnPause() {
		DebugLog.d(TAG, "setFinishActivityOnPause()");
		finishActivityOnPause = true;
	}

	public void setNotFinishActivityOnPause() {
		DebugLog.d(TAG, "setNotFinishActivityOnPause()");
		finishActivityOnPause = false;
	}
	
	public double getFreeStorageSize(final String path) {
		double dmb;
		StatFs sf = new StatFs(path);
		// The block count is cast to long first, so the product is taken in long arithmetic. The
		// division is integer division, so the result is whole MiB before it becomes a double. For
		// example, 1000 blocks × 4096 bytes = 4,096,000 bytes, which gives 3, not 3.9.
		dmb = ((long)sf.getFreeBlocks() * sf.getBlockSize()) / 1048576L;
		DebugLog.d("UnityPlugin", "path : " + path + " free : " + dmb + "MB");
		return dmb;
	}
	
	public String getDataDirectory() {
		String path = null;
		try{
			// Returns null if the activity or its files directory can't be reached.
			path = UnityPlayer.currentActivity.getFilesDir().getPath();
		} catch(Exception e){
			e.printStackTrace();
		}
		return path;
	}
	
	public static boolean saveHardwareAcceleration(boolean enabled) {
		enabledHardwareAcceleration = enabled;
		DebugLog.d("UnityPlugin", "save hardware acceleration:%s", enabled);
		return true;
	}
	
	public static boolean isEnabledHardwareAcceleration() {
		return enabledHardwareAcceleration;
	}
	
	public static void setBadgeNumber(int count) {
	}
	
	public static int getBadgeNumber() {
		return 0;
	}
	
	/**
	 * @return 固有ID
	 */
	public String GetUUID(boolean isAdvertisingId) {
		// The stored id is read or created only while cacheUuid is null. The file at files/data
		// holds a SystemSaveInfo as JSON. If the file exists but is empty, nothing is cached and
		// null is returned. If createNewFile returns false, this call returns null and a later
		// call reads the file.
		if(!isAdvertisingId) {
			if(cacheUuid == null) {
				Gson gson = new Gson();
				String mainDirPath = getDataDirectory();
				String mainFilePath = mainDirPath + "/data";
				File directory = new File(mainDirPath);
				File file = new File(mainFilePath);
				
				if(!directory.exists()) {
					directory.mkdirs();
				}
				
				if(file.exists()) {
					String fileText = "";
					try {
						FileReader reader = new FileReader(file);
						BufferedReader br = new BufferedReader(reader);
						// Lines are joined without separators, which is harmless for single-object
						// JSON.
						for(;;) {
							String str = br.readLine();
							if(str == null) {
								break;
							}
							fileText += str;
						}
						br.close();
					} catch (Exception e) {
						DebugLog.e("UnityPlugin", e.toString());
					}
					if(fileText.length() > 0) {
						// Gson's syntax exception is unchecked and is not caught here, so a
						// malformed file makes this method throw.
						SystemSaveInfo info = gson.fromJson(fileText, SystemSaveInfo.class);
						cacheUuid = info.uuid;
					}
				} else {
					try {
						if(file.createNewFile()) {
							SystemSaveInfo info = new SystemSaveInfo();
							info.uuid = UUID.randomUUID().toString();
							String jsonStr = gson.toJson(info);
							FileWriter fileWriter = new FileWriter(file);
							fileWriter.write(jsonStr);
							fileWriter.close();
							cacheUuid = info.uuid;
						}
					} catch (Exception e) {
						// Left empty, the file would make every later call return null.
						file.delete();
						DebugLog.d("UnityPlugin", e.toString());
					}
				}
			}
		} else {
			try{
				// The advertising id is queried on every call and kept apart from the stored id.
				// Play services throws when this runs on the main thread. On any failure the
				// previous advertising id is returned, or the stored id if there is none yet.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
				cacheAdvertisingId = adInfo.getId();
			}catch(Exception e){
			}
			return cacheAdvertisingId != null ? cacheAdvertisingId : cacheUuid;
		}
		return cacheUuid;
	}
	
	public boolean checkTerminalIllegal() {
		boolean ret = false;
		
		// Each string becomes a path by subtracting one from every byte. The result is true if
		// either path can be opened for reading, and false if both opens fail.
		String encodeCommandPath = "0tztufn0ycjo0tv";
		byte[] temp = encodeCommandPath.getBytes();
		for(int index = 0; index < temp.length; index++) {
			temp[index]--;
		}
		String decodeCommandPath = new String(temp);
		
		File file = new File(decodeCommandPath);
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.close();
			ret = true;
		}catch (Exception e) {}
		
		encodeCommandPath = "0tztufn0cjo0tv";
		temp = encodeCommandPath.getBytes();
		for(int index = 0; index < temp.length; index++) {
			temp[index]--;
		}
		decodeCommandPath = new String(temp);
		
		file = new File(decodeCommandPath);
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.close();
			ret = true;
		}catch (Exception e) {}
		
		return ret;
	}
	
	/**
	 * The wake lock is created once, on the first start call. Wake locks count references by
	 * default, so each startPowerManager needs a matching endPowerManager before the lock is fully
	 * released. Ending before any start does nothing, because wakeLock is still null.
	 */
	static PowerManager powerManager = null ;
	static PowerManager.WakeLock wakeLock = null ;
	public static void startPowerManager() {
		if(powerManager == null)
		{
			powerManager = (PowerManager)UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE) ;
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag") ;
		}
		wakeLock.acquire() ;
	}   
	public static void endPowerManager() {
		if( wakeLock != null ) wakeLock.release() ;
	} 
}
