/*
 * Runs the sample activity against StandInServer and checks its button labels, the log line from
 * button1, the chosen network with its stored settings and count, and the report that button2
 * sends. The finally block detaches the activity and stops the server even when an assertion
 * fails.
 */
package com.bribefen.adstir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bribefen.adsta.AdView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdstirsdkActivityTest {

	@Test
	public void sampleAppShowsTheChosenNetworkCountsItAndReportsOnButton2() throws Exception {
		StandInServer server = StandIn.start();
		AdstirsdkActivity activity = StandIn.open(AdstirsdkActivity.class);
		try {
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.linearLayout1);
			final AdstirView view = (AdstirView) layout.getChildAt(0);
			Button button2 = (Button) activity.findViewById(R.id.button2);
			assertEquals("終了(のときに呼ばれるメソッド実行)", button2.getText().toString());
			activity.findViewById(R.id.button1).performClick();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdstirSDKActivity");
			assertEquals("clicked.", logs.get(logs.size() - 1).msg);

			// The sample app's networks: Adsta by weight, AdServer by priority.
			StandIn.await(10, () -> view.getChildCount() == 1);
			assertTrue(view.getChildAt(0) instanceof AdView);
			// Adsta's settings under id "3" join the media and the slot with ":delimiter:".
			assertEquals("sample:delimiter:1", activity.getSharedPreferences("initialSdkSettings", Context.MODE_PRIVATE).getString("3", null));
			Map<String, ?> counts = activity.getSharedPreferences("distResults", Context.MODE_PRIVATE).getAll();
			assertEquals(1, counts.size());
			String key = counts.keySet().iterator().next();
			// The key is "3:" followed by digits, and its value is 1 for the one impression.
			assertTrue(key, key.matches("3:\\d+"));
			assertEquals(1, counts.get(key));

			button2.performClick();
			StandIn.await(10, () -> server.reports().size() == 1);
			// The report carries the counted impression as a string inside the data JSON.
			assertEquals("{\"data\":[{\"sdk_id\":\"3\",\"impression\":\"1\"}]}", server.reports().get(0).get("data"));
		} finally {
			StandIn.detach(activity);
			server.stop();
		}
	}
}
