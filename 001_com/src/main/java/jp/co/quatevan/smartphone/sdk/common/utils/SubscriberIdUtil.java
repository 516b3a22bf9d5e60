/*
 * Reads ANDROID_ID through the activity's content resolver, turning a missing activity or a null
 * answer into "" so that callers never get null.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;
import android.provider.Settings;

/**
 * The device id that an ad request identifies the user by.
 */
public class SubscriberIdUtil {
	/**
	 * @return the device's ANDROID_ID, or "" when there is no activity or the device gives none
	 */
	public static String get(Activity activity) {
		if (activity == null) {
			return "";
		}
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
