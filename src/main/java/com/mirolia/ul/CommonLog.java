/*
 * Debug logging that writes through Log.d only while isLog is true; it is false by default, so
 * messages are dropped until something sets it.
 */
package com.mirolia.ul;

import android.util.Log;

public class CommonLog {

	public static boolean isLog = false;

	public static void d(String tag, String msg) {
		if (isLog) {
			Log.d(tag, msg);
		}
	}
}
