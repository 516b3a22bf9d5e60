/*
 * Passes debug, warning and error messages, the first two optionally with a throwable, to
 * Android's Log under the one tag "QuateVan", so one logcat filter shows them all.
 */
package jp.co.quatevan.smartphone.sdk.common.log;

import android.util.Log;

/**
 * The SSP view's log, under one tag.
 */
public class MLog {
	private static final String TAG = "QuateVan";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String msg, Throwable tr) {
		Log.d(TAG, msg, tr);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable tr) {
		Log.w(TAG, msg, tr);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
