/*
 * Reads the app's manifest meta-data into a static test-mode flag each time load runs; AdLogic
 * adds test=1 to its ad requests while the flag is set.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;

/**
 * The app's meta-data settings for the SSP: QUATEVAN_TEST_MODE other than 0 asks for test ads.
 */
public class SettingsUtil {
	private static boolean testMode = false;

	public static void load(Activity activity) {
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			testMode = info.metaData != null && info.metaData.getInt("QUATEVAN_TEST_MODE", 0) != 0;
		} catch (Exception e) {
			MLog.w("meta-data could not be read", e);
		}
	}

	public static boolean isTestMode() {
		return testMode;
	}
}
