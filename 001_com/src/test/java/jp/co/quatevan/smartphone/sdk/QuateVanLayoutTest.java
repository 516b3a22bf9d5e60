/*
 * Drives QuateVanLayout against a StandInServer. Attaching the layout loads the spot's settings
 * and an ad into its WebView, and a tap opens the landing URL. Ads rotate on scheduler through
 * future, and some settings ask for GPS locations. Each test changes the spot or the device id
 * before setContentView.
 */
package jp.co.quatevan.smartphone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.bribefen.adstir.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuateVanLayoutTest {
	@Rule
	public final StandIn.Host host = new StandIn.Host();
	private QuateVanLayout layout;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		layout = new QuateVanLayout(host.activity);
		layout.init(host.activity);
		// Set after init and before the layout is attached; tests that need other settings
		// overwrite it, e.g. with "ssp-gps".
		layout.mad.spotId = "ssp-sample";
		web = (WebView) layout.findViewWithTag(QuateVanLayout.TAG_WEBVIEW);
	}

	@Test
	public void shownLayoutLoadsSettingsAndAdAndATapOpensTheLandingUrl() throws Exception {
		host.activity.setContentView(layout);
		StandIn.await(10, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

		assertEquals("#1A237E", layout.mad.color);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("SSP ad"));

		// A single ACTION_DOWN at (10, 10) is enough to start the landing activity.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("http://advertiser.example/ssp", shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsLoadedAgainKeepTheAdsRotating() throws Exception {
		host.activity.setContentView(layout);
		StandIn.await(10, () -> layout.future != null);

		// As a settings load that ends while the ads rotate ends.
		layout.new SettingsApiTask().onPostExecute(null);
		// get blocks until the no-op task has run on scheduler, and only then is future checked.
		layout.scheduler.submit(() -> { }).get();
		assertFalse(layout.future.isCancelled());
	}

	@Test
	public void noThreadIsLeftOnceNothingIsScheduled() throws Exception {
		// These settings load the ad once.
		layout.mad.spotId = "ssp-gps";
		host.activity.setContentView(layout);
		// future being done means the single load has run; the pool then has up to 5 seconds to
		// let its thread end.
		StandIn.await(10, () -> layout.future != null && layout.future.isDone());

		StandIn.await(5, () -> layout.scheduler.getPoolSize() == 0);
	}

	@Test
	public void noAdIsRequestedWithoutADeviceId() throws Exception {
		// Overwrites the id that StandIn.open stored; the settings still load, and reload is
		// called afterwards so that an ad request would be attempted.
		Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		host.activity.setContentView(layout);
		StandIn.await(10, () -> layout.apiSettings != null && layout.apiSettings.isLoaded());
		layout.reload();
		StandIn.run(2);

		assertEquals(null, shadowOf(web).getLastLoadDataWithBaseURL());
		assertEquals(null, layout.mad.getRedirectUrl());
	}

	@Test
	public void settingsAskingForGpsGiveTheFixToTheAdRequests() throws Exception {
		layout.mad.spotId = "ssp-gps";
		host.activity.setContentView(layout);
		StandIn.await(10, () -> layout.apiSettings != null && layout.apiSettings.isLoaded());

		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.68);
		fix.setLongitude(139.76);
		final LocationManager locations = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
		// The GPS gives a fix now and then, whether or not anyone asked for it yet.
		StandIn.await(5, () -> {
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);
			return layout.mad.haveLocation();
		});

		assertEquals(35.68, layout.mad.getLocation().getLatitude(), 0.001);
	}
}
