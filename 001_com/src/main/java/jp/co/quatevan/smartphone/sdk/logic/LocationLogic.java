/*
 * Asks the GPS provider for updates on the main looper, hands the first location to the layout's
 * QuateVanJs and stops listening. If none comes within 60 seconds, or updates can't be requested,
 * it sets beTimeout. The layout is held weakly, so a pending request doesn't keep it alive.
 * removeUpdate cancels both the listener and the timeout, so it can run any number of times.
 */
package jp.co.quatevan.smartphone.sdk.logic;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.quatevan.smartphone.sdk.QuateVanLayout;
import jp.co.quatevan.smartphone.sdk.common.log.MLog;

/**
 * Asks for the device's location and gives the first fix to the layout's request values.
 */
public class LocationLogic implements LocationListener {
	private static final long TIMEOUT_MILLIS = 60 * 1000L;

	/**
	 * Set when no fix came in time; the layout then asks for none again.
	 */
	public boolean beTimeout = false;

	private final WeakReference<QuateVanLayout> layoutRef;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager locationManager;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			MLog.d("no location fix in time");
			beTimeout = true;
			removeUpdate();
		}
	};

	public LocationLogic(QuateVanLayout layout) {
		this.layoutRef = new WeakReference<QuateVanLayout>(layout);
	}

	public void requestUpdate(Activity activity) {
		// Clears any earlier request first, so that a second call leaves no older listener or
		// timeout behind.
		removeUpdate();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Zero minimum time and distance pass on every update, but the first one ends the
			// request.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
			handler.postDelayed(timeout, TIMEOUT_MILLIS);
		} catch (Exception e) {
			// Without the permission or a GPS provider no fix can come.
			MLog.w("location updates are not available", e);
			// No timeout is posted on this path, so beTimeout is set at once.
			beTimeout = true;
		}
	}

	public void removeUpdate() {
		handler.removeCallbacks(timeout);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		QuateVanLayout layout = layoutRef.get();
		// If the layout is gone or has no request values yet, the location is dropped, but updates
		// still stop.
		if (layout != null && layout.mad != null) {
			layout.mad.setLocation(location);
		}
		removeUpdate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
