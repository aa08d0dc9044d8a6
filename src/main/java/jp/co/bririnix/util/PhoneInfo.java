/*
 * Static getters for the device's default-locale language code, a fixed locale string and the
 * Android release string.
 */
package jp.co.bririnix.util;

import android.os.Build;

import java.util.Locale;

public class PhoneInfo {
	/**
	 * 端末言語の取得
	 */
    public static String getNativeLanguage() {
        return Locale.getDefault().getLanguage();
	}

	/**
	 * 端末ロケールの取得
	 */
    public static String getNativeLocale() {
		// Returns a constant whatever the device settings are.
		return "ja";
	}

	/**
	 * 端末(OS)バージョンの取得
	 */
    public static String getNativeOsVersion() {
		return Build.VERSION.RELEASE;
	} 
}
