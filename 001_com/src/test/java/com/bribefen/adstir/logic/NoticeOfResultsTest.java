/*
 * Seeds impression counts keyed "network:day" and checks how they are reported to a StandInServer.
 * AdstirTerminate sends one report per day and empties the file. NoticeOfResults.notified, given a
 * reply for an unknown app, keeps the dated counts.
 */
package com.bribefen.adstir.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bribefen.adstir.AdstirTerminate;
import com.bribefen.adstir.StandIn;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeOfResultsTest {
	private StandInServer server;
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SharedPreferences counts(String name) {
		SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Three dated counts over two days, plus "nodate", a key with no day part:
		// "3:1700000000"=2 and "7:1700000000"=1 fall on one day, and "3:1700086400"=4 falls on the
		// next.
		pref.edit().putInt("3:1700000000", 2).putInt("7:1700000000", 1).putInt("3:1700086400", 4).putInt("nodate", 5).commit();
		return pref;
	}

	@Test
	public void terminateReportsOnePostPerDayAndRemovesTheCounts() throws Exception {
		final SharedPreferences pref = counts("distResults");
		context.getSharedPreferences("reporting", Context.MODE_PRIVATE).edit().putBoolean("-1", true).commit();

		new AdstirTerminate(context);
		// The file becoming empty, "nodate" included, is what ends the wait; the reports are
		// checked only after it.
		StandIn.await(10, () -> pref.getAll().isEmpty());

		assertFalse(context.getSharedPreferences("settingSdkData", Context.MODE_PRIVATE).getBoolean("sdkSettings", true));
		assertEquals(2, server.reports().size());
		Set<String> dates = new HashSet<String>();
		for (Map<String, String> report : server.reports()) {
			dates.add(report.get("date"));
			assertEquals("SAMPLE_APP", report.get("app_id"));
			if (report.get("date").equals("1700000000")) {
				assertTrue(report.get("data"), report.get("data").contains("{\"sdk_id\":\"7\",\"impression\":\"1\"}"));
				assertTrue(report.get("data"), report.get("data").contains("{\"sdk_id\":\"3\",\"impression\":\"2\"}"));
			}
		}
		// Two days give exactly two reports, so counts for one day go out together, as the
		// 1700000000 report that lists both networks shows.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("1700000000", "1700086400")), dates);
	}

	@Test
	public void failureReplyKeepsTheCountsButDropsKeysWithoutDay() {
		SharedPreferences pref = counts("distResults_5");

		// Nothing is awaited, so its reply and its edits are finished by the time notified
		// returns.
		new NoticeOfResults(context, "UNKNOWN_APP", "1.0.0", 5).notified();

		assertTrue(server.reports().isEmpty());
		assertEquals(3, pref.getAll().size());
		assertEquals(4, pref.getInt("3:1700086400", 0));
		assertFalse(pref.contains("nodate"));
	}
}
