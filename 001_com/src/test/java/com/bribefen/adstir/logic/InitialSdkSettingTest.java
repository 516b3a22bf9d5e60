/*
 * Checks that constructing InitialSdkSetting for app SAMPLE_APP and spot 4 downloads the networks'
 * settings from a StandInServer and stores one string per network id in initialSdkSettings_4.
 */
package com.bribefen.adstir.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.bribefen.adstir.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InitialSdkSettingTest {

	@Test
	public void storesEachNetworksValuesJoinedInTheAdaptersOrder() throws Exception {
		StandInServer server = StandIn.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// Nothing is awaited: the values are read right after the constructor returns, so the
			// constructor must have stored them by then.
			new InitialSdkSetting(context, "SAMPLE_APP", 4);

			SharedPreferences pref = context.getSharedPreferences("initialSdkSettings_4", Context.MODE_PRIVATE);
			assertEquals("sample-admob-unit", pref.getString("2", null));
			assertEquals("sample:delimiter:1", pref.getString("3", null));
			// Several values are joined with ":delimiter:", here AdMaker's two ids and its URL; a
			// network with no values, such as 7, stores an empty string.
			assertEquals("101:delimiter:202:delimiter:http://admaker.example/ad", pref.getString("4", null));
			assertEquals("sample-adlantis", pref.getString("5", null));
			assertEquals("", pref.getString("7", null));
			assertEquals("12345:delimiter:678", pref.getString("10", null));
			assertEquals("sample-amoad", pref.getString("12", null));
			assertEquals("3172:delimiter:sample-nend-key", pref.getString("9", null));
			assertEquals("sample-inmobi", pref.getString("15", null));
			assertEquals("sample-mediba", pref.getString("26", null));
		} finally {
			server.stop();
		}
	}
}
