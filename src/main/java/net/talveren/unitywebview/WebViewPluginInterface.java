package net.talveren.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * The page's JavaScript bridge, added to the WebView as "Unity": Unity.call(message) reaches
 * Unity as CallFromJS on the plug-in's game object.
 */
public class WebViewPluginInterface {
	private final String gameObject;

	public WebViewPluginInterface(String gameObject) {
		this.gameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
	}
}
