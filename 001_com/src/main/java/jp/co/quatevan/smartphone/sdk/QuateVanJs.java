/*
 * Holds one layout's ad-request values: a size fixed by getInstance, the spot id, colour and
 * subscriber id set by the layout, and the location and landing URL filled in from other threads.
 * LocationLogic sets the location on the main looper, while AdLogic reads it and stores the
 * redirect URL in the background, so those two are read and written under the object's lock.
 */
package jp.co.quatevan.smartphone.sdk;

import android.app.Activity;
import android.location.Location;
import android.util.DisplayMetrics;

/**
 * What an ad request of one QuateVanLayout sends, and the landing URL of the ad that it shows now.
 */
public class QuateVanJs {

	/**
	 * The SSP's spot id of the ad.
	 */
	public String spotId;

	/**
	 * The ad's background colour, from the spot's settings.
	 */
	public String color;

	private final int width;
	private final int height;
	private String subscriberId;
	private Location location;
	private String redirectUrl;

	private QuateVanJs(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * A new set of request values for a layout; a maximum of 0 takes the screen's width and a
	 * banner's height of 50dp, in pixels.
	 */
	public static QuateVanJs getInstance(Activity activity, int maxHeight, int maxWidth) {
		// The height comes before the width in the arguments; for example, 0 and 0 on a screen
		// 1080 pixels wide at density 2.0 give 1080 x 100.
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int width = maxWidth > 0 ? maxWidth : metrics.widthPixels;
		int height = maxHeight > 0 ? maxHeight : (int) (50 * metrics.density);
		return new QuateVanJs(width, height);
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public synchronized void setLocation(Location location) {
		this.location = location;
	}

	public synchronized Location getLocation() {
		return location;
	}

	public synchronized boolean haveLocation() {
		return location != null;
	}

	public synchronized void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public synchronized String getRedirectUrl() {
		return redirectUrl;
	}
}
