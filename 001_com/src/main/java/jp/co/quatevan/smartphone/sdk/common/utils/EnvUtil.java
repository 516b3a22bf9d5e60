/*
 * Keeps the package name and an "Android_<release>_<model>" user agent in static fields that
 * setEnv fills from an activity. Before setEnv runs, both getters return "", and each later call
 * overwrites them for the whole process.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;
import android.os.Build;

/**
 * The app and device that ad requests come from, recorded from the activity.
 */
public class EnvUtil {
	private static String packageName = "";
	private static String userAgent = "";

	public static void setEnv(Activity activity) {
		packageName = activity.getPackageName();
		userAgent = String.format("Android_%s_%s", Build.VERSION.RELEASE, Build.MODEL);
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getUserAgent() {
		return userAgent;
	}
}
