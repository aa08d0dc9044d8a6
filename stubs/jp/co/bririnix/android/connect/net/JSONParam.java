package jp.co.bririnix.android.connect.net;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small replacement of the Connect library's JSON response reader, handing on to org.json. Text
 * that is not a JSON object, or a missing key, throws IOException.
 */
public class JSONParam {
	private final JSONObject json;

	public JSONParam(String text) throws IOException {
		try {
			json = new JSONObject(text);
		} catch (JSONException | NullPointerException e) {
			throw new IOException("not JSON: " + text, e);
		}
	}

	public String getResponseData(String key) throws IOException {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw new IOException("no " + key, e);
		}
	}
}
