/*
 * Resolves resource IDs by name and type within the current Unity activity's package.
 * getIdentifier returns 0 when nothing matches.
 */
package jp.co.bririnix.util;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class ResUtil {
  private ResUtil() {
  }

  public static int getResourceValuesID(String name) {
    return getResourceID(name, "values");
  }

  /**
   * Defaults the type to "drawable".
   */
  public static int getResourceID(String name) {
    return getResourceID(name, "drawable");
  }

  public static int getResourceID(String name, String type) {
	Activity act = UnityPlayer.currentActivity;
	return act.getResources().getIdentifier(name, type, act.getPackageName());
  }
}
