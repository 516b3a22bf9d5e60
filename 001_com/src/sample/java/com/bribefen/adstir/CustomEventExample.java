/*
 * Each call to request prints the parameter and calls requestBannerAd with a listener that prints
 * what it hears; StandIn.run then gives the queued work time to finish. Adsta is asked with
 * "sample,1" and with "sample". RTB is asked with "SAMPLE_APP,1", has its page's status set by
 * hand, and is then asked with "SAMPLE_APP". The server starts before the activity opens and stops
 * after the activity is detached.
 */
package com.bribefen.adstir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.bribefen.adsta.AdstaMediationAdapter;
import com.bribefen.adstir.rtb.RTBMediationAdapter;
import com.bribefen.adstir.rtb.RTBView;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Does AdMob mediation's part for the two custom events, against the stand-in server: requests a
 * banner with a good server parameter and with a bad one and prints what each listener hears. For
 * RTB it also does the part of the page's script, which no WebView runs here. Run by the README;
 * it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomEventExample {

	@Test
	public void run() throws Exception {
		StandInServer server = StandIn.start();
		Activity activity = StandIn.open(Activity.class);

		request(new AdstaMediationAdapter(), activity, "Adsta", "sample,1");
		request(new AdstaMediationAdapter(), activity, "Adsta", "sample");
		StandIn.run(2);

		request(new RTBMediationAdapter(), activity, "RTB", "SAMPLE_APP,1");
		StandIn.run(1);
		// The page's script: it asks the RTB ad server for the ad and tells the view through the
		// adstir_rtb_android interface.
		Map<String, WebView> pages = ReflectionHelpers.getStaticField(RTBView.class, "oldWebview");
		// RTBView keeps its pages in a static map; this request's page is read under the media id
		// followed by the spot number, "SAMPLE_APP1".
		WebView page = pages.get("SAMPLE_APP" + "1");
		// Fetches the same script the page would load, asked for with the request's kind, media
		// and spot but with no uid or origin.
		InputStream script = new URL("http://rtb.adserver.example/ad.js?kind=app&media=SAMPLE_APP&spot=1").openStream();
		String answer = new String(script.readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("RTB ad server: " + answer.trim());
		// The object added to the page as adstir_rtb_android is the RTBView itself, so its status
		// is set on it directly.
		RTBView view = (RTBView) shadowOf(page).getJavascriptInterface("adstir_rtb_android");
		// Mirrors adstir_rtb_show: an answer that calls it with null counts as no ad ("-1"), and
		// any other answer as a fill ("1").
		view.setAdStatus(answer.contains("adstir_rtb_show(null)") ? "-1" : "1");
		request(new RTBMediationAdapter(), activity, "RTB", "SAMPLE_APP");
		StandIn.run(1);

		StandIn.detach(activity);
		server.stop();
	}

	private static void request(CustomEventBanner event, Activity activity, final String label, String serverParameter) {
		System.out.println(label + ": requestBannerAd(\"" + serverParameter + "\", AdSize.BANNER)");
		event.requestBannerAd(new CustomEventBannerListener() {
			public void onReceivedAd(View view) {
				System.out.println(label + ": received " + view.getClass().getName());
			}

			public void onFailedToReceiveAd() {
				System.out.println(label + ": failed");
			}
		}, activity, label, serverParameter, AdSize.BANNER, new MediationAdRequest());
	}
}
