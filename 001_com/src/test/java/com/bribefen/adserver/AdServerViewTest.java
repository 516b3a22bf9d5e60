package com.bribefen.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;

import com.bribefen.adstir.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdServerViewTest {

	@Test
	public void textAdIsShownAndATapOpensItsLink() throws Exception {
		StandInServer server = StandIn.start();
		Activity activity = StandIn.open(Activity.class);
		final List<String> heard = new ArrayList<String>();
		try {
			AdServerView view = new AdServerView(activity);
			view.setParam("SAMPLE_APP", null, false);
			view.setListener(new AdServerListener() {
				public void onReceived() {
					heard.add("received");
				}

				public void onFailed() {
					heard.add("failed");
				}
			});
			activity.setContentView(view);
			StandIn.await(10, () -> !heard.isEmpty());
			assertEquals("received", heard.get(0));

			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			String opened = shadowOf(activity).getNextStartedActivity().getDataString();
			assertTrue(opened, opened.startsWith("http://advertiser.example/adserver-text?uid="));
		} finally {
			StandIn.detach(activity);
			server.stop();
		}
	}
}
