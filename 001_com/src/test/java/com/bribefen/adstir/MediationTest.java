/*
 * Tests how AdstirView chooses networks and stocks them over per spot, with spots 1 to 6 set up on
 * StandInServer as each test's comment says. Stock-over flags live in distStatus_<spot> and counts
 * in distResults_<spot>, keyed by network id. A flag read with default true passes only when false
 * was stored, and one read with default false only when true was. setUp starts the server, and
 * tearDown detaches whatever activity the test opened.
 */
package com.bribefen.adstir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bribefen.adserver.AdServerView;
import com.bribefen.adstir.adapters.AdapterBase;
import com.bribefen.adstir.logic.ChooseSdk;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
	private StandInServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.detach(activity);
		server.stop();
	}

	/** An activity that shows one AdstirView for the spot, as an app embeds it. */
	private AdstirView show(Integer spotNo) {
		// Sets the activity field that tearDown detaches.
		activity = StandIn.open(Activity.class);
		AdstirView view = new AdstirView(activity, spotNo);
		activity.setContentView(view);
		return view;
	}

	@Test
	public void failureCallbackStocksOverAndAnotherNetworkIsChosen() throws Exception {
		// Spot 3 gives Adsta a slot with no ad, and AdServer by priority.
		final AdstirView view = show(3);
		StandIn.await(10, () -> view.getChildCount() == 1 && view.getChildAt(0) instanceof AdServerView);

		// Adsta, id "3", must be flagged stocked over after its slot gave no ad.
		assertEquals(false, activity.getSharedPreferences("distStatus_3", Context.MODE_PRIVATE).getBoolean("3", true));
		// Adsta was chosen once only: the run after its stock over chose among the others.
		for (Map.Entry<String, ?> count : activity.getSharedPreferences("distResults_3", Context.MODE_PRIVATE).getAll().entrySet()) {
			assertEquals(count.getKey(), 1, count.getValue());
		}
	}

	@Test
	public void eachNetworksFailureCallbackStocksItOver() throws Throwable {
		// Spot 5 gives AdMob, AdMaker, InMobi and Mediba empty ids, which their SDKs fail on, and has
		// AdServer besides, so that they are not all stock over.
		activity = StandIn.open(Activity.class);
		AdstirView view = StandIn.showSettled(activity, 5);
		final SharedPreferences status = activity.getSharedPreferences("distStatus_5", Context.MODE_PRIVATE);
		// For each id, handle runs that network's adapter on the view, and its failure callback
		// must store false for that id within the wait.
		for (final String id : new String[] {"2", "4", "15", "26"}) {
			AdapterBase.setActiveSDK(id);
			AdapterBase.handle(view, activity);
			StandIn.await(10, () -> !status.getBoolean(id, true));
		}

		// With AdServer stock over too, none is left: the next request stores the weights afresh.
		view.stockOver("7");
		StandIn.await(10, () -> status.getBoolean("2", false) && status.getBoolean("7", false));
	}

	@Test
	public void incompleteSettingsStockTheNetworkOver() throws Throwable {
		// Spot 6 leaves the last field of Adsta's, AdMaker's and nend's settings empty.
		activity = StandIn.open(Activity.class);
		AdstirView view = StandIn.showSettled(activity, 6);
		SharedPreferences status = activity.getSharedPreferences("distStatus_6", Context.MODE_PRIVATE);
		for (String id : new String[] {"3", "4", "9"}) {
			AdapterBase.setActiveSDK(id);
			AdapterBase.handle(view, activity);
			// Checked with no wait, because incomplete settings stock the network over within
			// handle itself.
			assertFalse(id, status.getBoolean(id, true));
		}
	}

	@Test
	public void eachViewStocksOverOnItsOwnSpot() throws Exception {
		activity = StandIn.open(Activity.class);
		AdstirView four = StandIn.showSettled(activity, 4);
		StandIn.showSettled(activity, 5);
		// Only spot 4's flag changes; spot 5's "7" must still read true, although its default here
		// is false.
		four.stockOver("7");

		assertFalse(activity.getSharedPreferences("distStatus_4", Context.MODE_PRIVATE).getBoolean("7", true));
		assertTrue(activity.getSharedPreferences("distStatus_5", Context.MODE_PRIVATE).getBoolean("7", false));
	}

	@Test
	public void weightedChoiceFollowsTheWeights() throws Exception {
		// Spot 1: Adsta 30, AdServer 70.
		final AdstirView view = show(1);
		StandIn.await(10, () -> view.getChildCount() == 1);
		int adsta = 0;
		int adServer = 0;
		for (int i = 0; i < 200; i++) {
			ChooseSdk choose = new ChooseSdk(activity, view);
			// Each run replaces the static chosen id, which is read right after it.
			choose.execute();
			if ("3".equals(ChooseSdk.getChooseSDKId())) {
				adsta++;
			} else if ("7".equals(ChooseSdk.getChooseSDKId())) {
				adServer++;
			}
		}
		assertEquals(200, adsta + adServer);
		// With weights 30 and 70, about 60 and 140 are expected; the test asks only that both are
		// chosen and that AdServer is chosen more often.
		assertTrue("adsta " + adsta + ", adserver " + adServer, adsta > 0 && adServer > adsta);
	}

	@Test
	public void priorityDecidesWhenNoWeightApplies() throws Exception {
		// Spot 2: both weights 0, AdServer has priority 1 and Adsta 2.
		final AdstirView view = show(2);
		StandIn.await(10, () -> view.getChildCount() == 1);

		// Priority 1 wins over 2, so AdServer's view is shown.
		assertTrue(view.getChildAt(0) instanceof AdServerView);
		// An id with no stock-over flag stored yet is available.
		activity.getSharedPreferences("distStatus_2", Context.MODE_PRIVATE).edit().remove("7").commit();
		// Choosing again must still give AdServer, id "7", now that its flag is gone.
		new ChooseSdk(activity, view).execute();
		assertEquals("7", ChooseSdk.getChooseSDKId());
	}
}
