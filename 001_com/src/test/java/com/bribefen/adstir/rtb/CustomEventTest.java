/*
 * Calls the Adsta and RTB AdMob custom events as AdMob's mediation does and records each listener
 * callback as a string in heard, so a test compares the whole sequence.
 */
package com.bribefen.adstir.rtb;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.bribefen.adsta.AdstaMediationAdapter;
import com.bribefen.adstir.StandIn;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The AdMob custom events, called as AdMob's mediation calls them. */
@RunWith(RobolectricTestRunner.class)
public class CustomEventTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own activity and an empty
	 * heard.
	 */
	private final Activity activity = StandIn.open(Activity.class);
	private final List<String> heard = new ArrayList<String>();

	private void request(CustomEventBanner event, String serverParameter, AdSize size) {
		event.requestBannerAd(new CustomEventBannerListener() {
			public void onReceivedAd(View view) {
				heard.add("received " + view.getClass().getSimpleName());
			}

			public void onFailedToReceiveAd() {
				heard.add("failed");
			}
		}, activity, "label", serverParameter, size, new MediationAdRequest());
	}

	@Test
	public void badServerParameterOrUnsupportedSizeFailsAtOnce() {
		// One part ("sample", "SAMPLE_APP") or three ("sample,1,2") fail, and "SAMPLE_APP,1" fails
		// for its 300x250 size; no server is started and nothing is awaited, so each failure is
		// heard at once.
		request(new AdstaMediationAdapter(), "sample", AdSize.BANNER);
		request(new AdstaMediationAdapter(), "sample,1,2", AdSize.BANNER);
		request(new RTBMediationAdapter(), "SAMPLE_APP", AdSize.BANNER);
		request(new RTBMediationAdapter(), "SAMPLE_APP,1", new AdSize(300, 250));

		assertEquals("[failed, failed, failed, failed]", heard.toString());
	}

	@Test
	public void adstaEventReportsTheReceivedAdOnce() throws Exception {
		StandInServer server = StandIn.start();
		try {
			request(new AdstaMediationAdapter(), "sample,1", AdSize.BANNER);
			StandIn.await(10, () -> !heard.isEmpty());
			// One more second after the first callback shows that no second callback follows.
			StandIn.run(1);

			assertEquals("[received AdView]", heard.toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void rtbEventFailsWhenThePageGivesNoAnswer() throws Exception {
		// This test starts no server; full width with automatic height passes the size check, so
		// the failure must come from the page within 8 seconds.
		request(new RTBMediationAdapter(), "SAMPLE_APP,4", new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
		StandIn.await(8, () -> !heard.isEmpty());

		assertEquals("[failed]", heard.toString());
	}
}
