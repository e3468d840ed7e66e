/*
 * Forwards to android.util.Log only while DEBUG is true, so i, d, e and both w overloads are
 * silent as written.
 */
package com.lornerel.update;

import android.util.Log;

public class MyLog {
	private static final boolean DEBUG = false;

	public static void i(String TAG, String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String TAG, String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}

	public static void w(String TAG, String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void w(String TAG, Throwable tr) {
		if (DEBUG) {
			Log.w(TAG, tr);

		}
	}

	/**
	 * Unlike the other methods, this one logs regardless of DEBUG.
	 */
	public static void wOfPermission(String TAG, String msg) {
		Log.w(TAG, msg);
	}
}
