/*
 * Holds a process-wide static log switch, turned on and off through LocalPushPlugin.enableLog and
 * disableLog and checked before stack traces are printed; d is the tag-and-message log entry point
 * gated by it.
 */
package com.galnetra.souseiobt.localpush;

public class Debug {

	// LOGCATの有効/無効設定
	public static boolean enableLog = false;


	//==============================================================================
    //
    //  LogCat関係
    //
    //==============================================================================

    /**
     * デバッグログ出力の窓口（現状は何も出力しない）
     * @param tag ログのタグ文字列
     * @param msg ログの内容
     */
    public static void d(String tag, String msg) {
        if (enableLog) {
        }
    }

}
