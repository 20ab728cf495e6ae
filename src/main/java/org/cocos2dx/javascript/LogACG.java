/*
 * Thin wrappers that log at info or warning level under the fixed tag LogACG.
 */
package org.cocos2dx.javascript;

import android.util.Log;

public class LogACG {
	private static final String TAG = "LogACG";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
