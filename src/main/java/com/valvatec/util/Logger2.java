/*
 * Static debug and error logging that writes to the platform log only while the public enabled
 * flag is true, and that flag starts false.
 */
package com.valvatec.util;

import android.util.Log;

public final class Logger2 {

	public static String TAG = "mylog";
	public static boolean enabled = false;

	public static void d(String message) {
		if (enabled) {
			Log.d("mylog", message);
		}
	}

	public static void d(String tag,String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}
	
	public static void e(String tag,String message){
		if (enabled) {
			Log.e(tag, message);
		}
	}
}
