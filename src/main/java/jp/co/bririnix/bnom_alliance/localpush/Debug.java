/*
 * Holds the process-wide log switch that LocalPushPlugin toggles and checks before it prints stack
 * traces.
 */
package jp.co.bririnix.bnom_alliance.localpush;

/**
 * @brief ログ表示用クラス
 */
public class Debug {
    public static boolean enableLog = false;

    public static void d(String TAG, String strMsg) {
        if (enableLog) {
        }
    }
}
