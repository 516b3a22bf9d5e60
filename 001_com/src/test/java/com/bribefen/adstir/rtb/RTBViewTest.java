/*
 * Shows an RTBView in an activity and plays the part of its page. A status that page script passes
 * through the adstir_rtb_android interface becomes a listener callback, and a link the page
 * follows starts an activity with that link's URL.
 */
package com.bribefen.adstir.rtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.bribefen.adstir.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RTBViewTest {
	private final Activity activity = StandIn.open(Activity.class);
	private final List<String> heard = new ArrayList<String>();

	/** An RTBView shown in the activity, its page loaded. */
	private WebView show(String spot) throws Exception {
		RTBView view = new RTBView(activity, "SAMPLE_APP", spot);
		view.setAdListener(new RTBListener() {
			public void onReceived() {
				heard.add("received");
			}

			public void onFailed() {
				heard.add("failed");
			}
		});
		activity.setContentView(view);
		final WebView page = (WebView) view.getChildAt(0);
		// A non-null last loadDataWithBaseURL call marks the page as loaded; the WebView is the
		// view's first child.
		StandIn.await(5, () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		return page;
	}

	@Test
	public void pageAnswersReceivedOnOneAndFailedOnMinusOneAndLinksOpenInTheBrowser() throws Exception {
		WebView page = show("1");
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
		assertTrue(loaded.data, loaded.data.contains("{kind:\"app\",media:\"SAMPLE_APP\",spot:\"1\""));
		assertTrue(loaded.data, loaded.data.contains("http://rtb.adserver.example/ad.js"));

		((RTBView) shadowOf(page).getJavascriptInterface("adstir_rtb_android")).setAdStatus("1");
		StandIn.run(1);
		assertEquals("[received]", heard.toString());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://advertiser.example/rtb");
		// Following a link starts an activity whose data is the link's URL.
		assertEquals("http://advertiser.example/rtb", shadowOf(activity).getNextStartedActivity().getDataString());

		// A second view set on the same activity replaces the first, and "-1" adds failed to the
		// same list.
		page = show("2");
		((RTBView) shadowOf(page).getJavascriptInterface("adstir_rtb_android")).setAdStatus("-1");
		StandIn.run(1);
		assertEquals("[received, failed]", heard.toString());
	}

	@Test
	public void noAnswerWithinItsWaitIsAFailure() throws Exception {
		show("3");
		// No status is passed here, so failed must arrive on its own within 8 seconds.
		StandIn.await(8, () -> !heard.isEmpty());

		assertEquals("[failed]", heard.toString());
	}
}
