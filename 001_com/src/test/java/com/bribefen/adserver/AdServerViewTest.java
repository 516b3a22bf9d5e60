/*
 * Tests AdServerView in an activity that the StandIn.Host rule supplies. Each listener callback is
 * recorded in heard, and show waits until the first one arrives. The tests cover a text ad and a
 * tap on it, an app id taken from the manifest's meta-data, and a re-attach that must leave a
 * single rotation thread.
 */
package com.bribefen.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bribefen.adstir.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdServerViewTest {
	@Rule
	public final StandIn.Host host = new StandIn.Host();
	private final List<String> heard = new ArrayList<String>();

	/** Shows a new AdServerView, given the app id unless null, and waits for the first answer. */
	private AdServerView show(String appId) throws InterruptedException {
		AdServerView view = new AdServerView(host.activity);
		if (appId != null) {
			view.setParam(appId, null, false);
		}
		view.setListener(new AdServerListener() {
			public void onReceived() {
				heard.add("received");
			}

			public void onFailed() {
				heard.add("failed");
			}
		});
		host.activity.setContentView(view);
		StandIn.await(10, () -> !heard.isEmpty());
		return view;
	}

	@Test
	public void textAdIsShownAndATapOpensItsLink() throws Exception {
		AdServerView view = show("SAMPLE_APP");
		assertEquals("received", heard.get(0));

		// A down and an up at the same point make a tap, which must start an activity for the ad's
		// link with a uid in its query.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		String opened = shadowOf(host.activity).getNextStartedActivity().getDataString();
		assertTrue(opened, opened.startsWith("http://advertiser.example/adserver-text?uid="));
	}

	@Test
	public void appIdDeclaredAsTextInTheManifestIsUsed() throws Exception {
		// The id is put in as a string, and show(null) sets no id, so only the manifest can supply
		// it.
		shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
				.applicationInfo.metaData.putString("ADSERVER_APP_ID", "SAMPLE_APP");
		show(null);

		assertEquals("received", heard.get(0));
	}

	@Test
	public void viewAttachedAgainRotatesOnOneThread() throws Exception {
		AdServerView view = show("SAMPLE_APP");
		// These are the threads of AdServerView before the re-attach; once the re-attached view
		// answers, all of them must end, so only its new thread keeps rotating.
		final List<Thread> before = StandIn.threadsIn(AdServerView.class);
		heard.clear();

		ViewGroup parent = (ViewGroup) view.getParent();
		parent.removeView(view);
		parent.addView(view);
		StandIn.await(10, () -> !heard.isEmpty());
		StandIn.await(5, () -> before.stream().noneMatch(Thread::isAlive));
	}
}
