/*
 * Tests AdView in an activity that the StandIn.Host rule supplies; show sets the view up for the
 * sample media and a given slot and records each listener callback in heard. Slot 1 has a text ad,
 * slot 9 has none, and slot 3 has an SSP ad that the view shows through its QuateVanLayout.
 * Another test re-attaches the view and checks that its earlier threads end.
 */
package com.bribefen.adsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bribefen.adstir.StandIn;

import java.util.ArrayList;
import java.util.List;

import jp.co.quatevan.smartphone.sdk.QuateVanLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	@Rule
	public final StandIn.Host host = new StandIn.Host();
	private final List<String> heard = new ArrayList<String>();

	/** An AdView for the sample media's slot, set up as AdstaAdapter sets it up. */
	private AdView show(String slot) {
		AdView view = new AdView(host.activity);
		view.setParam("sample", slot, false);
		view.init(host.activity);
		view.setListener(new AdListener() {
			public void onReceived() {
				heard.add("received");
			}

			public void onFailed() {
				heard.add("failed");
			}
		});
		host.activity.setContentView(view);
		return view;
	}

	/**
	 * Only direct children are searched and the first of the type is returned; a missing one fails
	 * the test with its type's name rather than with a null.
	 */
	private static <T extends View> T child(AdView view, Class<T> type) {
		for (int i = 0; i < view.getChildCount(); i++) {
			if (type.isInstance(view.getChildAt(i))) {
				return type.cast(view.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void textAdIsShownAndATapOpensItsLink() throws Exception {
		AdView view = show("1");
		StandIn.await(10, () -> !heard.isEmpty());

		assertEquals("received", heard.get(0));
		ViewFlipper flipper = child(view, ViewFlipper.class);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		// The text ad is drawn as an ImageView in the flipper, with a bitmap 320 pixels wide.
		ImageView shown = (ImageView) flipper.getCurrentView();
		assertEquals(320, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		// A down and an up at one point make a tap, which must start an activity for the ad's link
		// with a uid in its query.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		String opened = shadowOf(host.activity).getNextStartedActivity().getDataString();
		assertTrue(opened, opened.startsWith("http://advertiser.example/adsta-text?uid="));
	}

	@Test
	public void viewAttachedAgainRotatesOnOneThread() throws Exception {
		AdView view = show("1");
		StandIn.await(10, () -> !heard.isEmpty());
		// These are the threads of AdView before the re-attach; once the re-attached view answers
		// again, each of them must end, leaving rotation to one new thread.
		final List<Thread> before = StandIn.threadsIn(AdView.class);
		heard.clear();

		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		parent.addView(view);
		StandIn.await(10, () -> !heard.isEmpty());
		StandIn.await(5, () -> before.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void slotWithoutAdReportsFailure() throws Exception {
		show("9");
		StandIn.await(10, () -> !heard.isEmpty());

		assertEquals("failed", heard.get(0));
	}

	@Test
	public void sspAdIsLoadedIntoTheQuateVanWebView() throws Exception {
		AdView view = show("3");
		final QuateVanLayout ssp = child(view, QuateVanLayout.class);
		final WebView web = (WebView) ssp.findViewWithTag(QuateVanLayout.TAG_WEBVIEW);
		// The SSP's settings are asked for again 10 s after the first try, which had no spot yet.
		StandIn.await(25, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

		assertEquals("received", heard.get(0));
		assertEquals("ssp-sample", ssp.mad.spotId);
		assertEquals(View.VISIBLE, ssp.getVisibility());
		// While the SSP ad shows, the QuateVanLayout is visible and the flipper of the view's own
		// ads is gone.
		assertEquals(View.GONE, child(view, ViewFlipper.class).getVisibility());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("SSP ad"));
	}
}
