/*
 * Wraps android.util.Log with printf-style formatting behind a compile-time switch. Each level
 * method formats its arguments with String.format, passes the result to the matching Log call and
 * returns Log's result. When DEBUG is off it returns 0 without formatting anything.
 */
package jp.co.bririnix.debug;

import android.util.Log;

public class DebugLog {
	private static final String TAG = DebugLog.class.getSimpleName();
	private static final String EMPTY = "";
	/**
	 * Because this is a constant false, every logging call returns 0 immediately and nothing is
	 * formatted or written.
	 */
	public static final boolean DEBUG = false;
	
	public static int v(String tag, String format, Object... args) {
		if (!DEBUG) return 0;
		return Log.v(tag, format(format, args));
	}
	
	public static int d(String tag, String format, Object... args) {
		if (!DEBUG) return 0;
		return Log.d(tag, format(format, args));
	}
	
	public static int i(String tag, String format, Object... args) {
		if (!DEBUG) return 0;
		return Log.i(tag, format(format, args));
	}
	
	public static int w(String tag, String format, Object... args) {
		if (!DEBUG) return 0;
		return Log.w(tag, format(format, args));
	}
	
	public static int e(String tag, String format, Object... args) {
		if (!DEBUG) return 0;
		return Log.e(tag, format(format, args));
	}
	
	private static String format(String format, Object... args) {
		String buff = null;
		try {
			buff = String.format(format == null ? EMPTY : format, args);
		} catch (RuntimeException e) {
			w(TAG, "format error. reason=%s, format=%s", e.getMessage(), format);
			buff = String.format(EMPTY, format);
		}
		return buff;
	}
}
