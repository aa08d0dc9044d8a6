package jp.co.bririnix.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives HttpTask's result on the main thread: the Bundle's http_post_success picks
 * onPostCompleted(body) or onPostFailed(error text).
 */
public abstract class HttpHandler extends Handler {
	public HttpHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		if (b.getBoolean("http_post_success")) {
			onPostCompleted(b.getString("http_response"));
		} else {
			onPostFailed(b.getString("http_response"));
		}
	}

	public abstract void onPostCompleted(String result);

	public abstract void onPostFailed(String error);
}
