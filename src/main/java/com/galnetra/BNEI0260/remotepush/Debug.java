/*
 * Holds a static switch, enableLog, that d tests on every tag-and-message call.
 */
package com.galnetra.BNEI0260.remotepush;

public class Debug {

	public static boolean enableLog = true;
	
	public static void d(String tag, String msg){
	
		if(enableLog){
		}
		
	}
}
