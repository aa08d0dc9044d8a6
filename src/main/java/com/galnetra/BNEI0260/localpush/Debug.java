package com.galnetra.BNEI0260.localpush;

public class Debug {
	/**
	 * ログ表示有効フラグ
	 */
	public static boolean enableLog = false;
	
	/**
	 * デバック用ログテキスト
	 * @param tag		タグ
	 * @param message	ログテキスト
	 */
	public static void d(String tag, String message) {
		// Nothing is written even when enableLog is true, so the message is dropped either way.
		if (enableLog == true) {
			
		}
	}
}
