/*
 * Runs every network's adapter through AdapterBase on a settled spot-4 AdstirView, one parameter
 * row per network. It checks the class of the view the adapter adds, the text of that view's first
 * child, and whether a fill sets the "27" entry of distStatus_4 back to true.
 */
package com.bribefen.adstir.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribefen.adstir.AdstirView;
import com.bribefen.adstir.StandIn;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each network's adapter, run as AdstirView runs it, with the settings that InitialSdkSetting stored. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AdapterTest {

	@Parameters(name = "network {0}")
	public static Collection<Object[]> networks() {
		// The lines follow the values that InitialSdkSetting stores, e.g. network 9's stored
		// "3172:delimiter:sample-nend-key" shows as "nend: 3172/sample-nend-key".
		return Arrays.asList(new Object[][] {
			// network id, its view's class, its line (stand-ins only), whether a fill resets RTB
			{"2", "com.google.ads.AdView", "AdMob: sample-admob-unit", false},
			{"3", "com.bribefen.adsta.AdView", null, false},
			{"4", "jp.co.nobot.libAdMaker.libAdMaker", "AdMaker: 101/202", false},
			{"5", "jp.Adlantis.Android.AdlantisView", "Adlantis: sample-adlantis", false},
			{"7", "com.bribefen.adserver.AdServerView", null, false},
			{"9", "net.nend.android.NendAdView", "nend: 3172/sample-nend-key", true},
			{"10", "jp.co.imobile.android.AdView", "i-mobile: 12345/678", false},
			{"12", "jp.co.cyberagent.AMoAdView", "AMoAd: sample-amoad", false},
			{"15", "com.inmobi.androidsdk.IMAdView", "InMobi: sample-inmobi", true},
			{"18", "jp.co.dac.smarti.android.AdView", "AdPapri: sample-adpapri", true},
			{"26", "mediba.ad.sdk.android.openx.MasAdView", "Mediba: sample-mediba", true},
			{"27", "com.bribefen.adstir.rtb.RTBView", null, false},
		});
	}

	private final String id;
	private final String viewClass;
	private final String line;
	private final boolean resetsRtb;
	@Rule
	public final StandIn.Host host = new StandIn.Host();

	public AdapterTest(String id, String viewClass, String line, boolean resetsRtb) {
		this.id = id;
		this.viewClass = viewClass;
		this.line = line;
		this.resetsRtb = resetsRtb;
	}

	private SharedPreferences status() {
		return host.activity.getSharedPreferences("distStatus_4", Context.MODE_PRIVATE);
	}

	@Test
	public void showsTheNetworksViewWithItsId() throws Throwable {
		final AdstirView view = StandIn.showSettled(host.activity, 4);
		// Cleared before the adapter runs, so a later true can only come from the adapter's fill;
		// "27" is the RTBView row's network id.
		status().edit().putBoolean("27", false).commit();

		AdapterBase.setActiveSDK(id);
		AdapterBase.handle(view, host.activity);
		StandIn.await(10, () -> view.getChildCount() == 1);

		assertEquals(viewClass, view.getChildAt(0).getClass().getName());
		if (line != null) {
			// Only rows with a line get here: the network's view is a ViewGroup whose first child
			// is a TextView holding that line.
			assertEquals(line, ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getText().toString());
		}
		if (resetsRtb) {
			StandIn.await(5, () -> status().getBoolean("27", false));
		} else {
			// Gives a fill one second to touch the status before asserting it stayed false, so an
			// adapter that resets it a little late still fails.
			StandIn.run(1);
			assertFalse(status().getBoolean("27", false));
		}
	}
}
