/*
 * Holds the shared enableLog switch that LocalPushPlugin toggles and tests before printing stack
 * traces.
 */
package com.galnetra.sousei.localpush;

public class Debug {

	public static boolean enableLog = false;
	
	public static void d(String tag, String msg) {
		if (enableLog) {
		}
    }
	

}
