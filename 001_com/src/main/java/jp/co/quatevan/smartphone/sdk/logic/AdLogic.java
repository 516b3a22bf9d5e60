/*
 * Builds a GET URL on the SSP's ad endpoint from a QuateVanJs, EnvUtil and SettingsUtil, fetches
 * the JSON answer with SettingsApiLogic.getJson, and posts the answer's html to the main thread
 * for the WebView. Any failure or empty answer ends the call with a log line and leaves the
 * WebView untouched.
 */
package jp.co.quatevan.smartphone.sdk.logic;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

import jp.co.quatevan.smartphone.sdk.QuateVanJs;
import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.utils.EnvUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.SettingsUtil;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;

/**
 * Loads the ad of a layout's spot from the SSP's ad server into its WebView.
 */
public class AdLogic {
	private static final String AD_URL = SettingsApiLogic.SSP_URL + "ad";

	/**
	 * Asks for the ad of mad's spot, keeps its landing URL in mad and shows its HTML in the
	 * WebView on the UI thread. Runs off the UI thread.
	 */
	public void loadAd(final WebView wv, QuateVanJs mad) {
		if (StringUtil.isEmpty(mad.spotId)) {
			MLog.d("no spot id: no ad is requested");
			return;
		}
		JSONObject ad;
		try {
			StringBuilder url = new StringBuilder(AD_URL);
			// The subscriber id must be set, because URLEncoder throws on null and the catch below
			// then ends the load. Values are form-encoded, so a spot "s 1" is sent as spot=s+1.
			url.append("?spot=").append(URLEncoder.encode(mad.spotId, "UTF-8"));
			url.append("&sid=").append(URLEncoder.encode(mad.getSubscriberId(), "UTF-8"));
			url.append("&w=").append(mad.getWidth()).append("&h=").append(mad.getHeight());
			if (!StringUtil.isEmpty(mad.color)) {
				url.append("&color=").append(URLEncoder.encode(mad.color, "UTF-8"));
			}
			// Both values are "" until EnvUtil.setEnv has run.
			url.append("&app=").append(URLEncoder.encode(EnvUtil.getPackageName(), "UTF-8"));
			url.append("&ua=").append(URLEncoder.encode(EnvUtil.getUserAgent(), "UTF-8"));
			Location location = mad.getLocation();
			if (location != null) {
				url.append("&lat=").append(location.getLatitude()).append("&lon=").append(location.getLongitude());
			}
			if (SettingsUtil.isTestMode()) {
				url.append("&test=1");
			}
			ad = SettingsApiLogic.getJson(url.toString());
		} catch (Exception e) {
			MLog.w("ad request failed", e);
			return;
		}
		// A null answer means a non-200 reply or a body that isn't JSON; in either case, as with a
		// missing html, the redirect URL keeps its earlier value.
		final String html = ad == null ? "" : ad.optString("html", "");
		if (StringUtil.isEmpty(html)) {
			MLog.d("no ad for spot " + mad.spotId);
			return;
		}
		// Stored before the post, so the URL is in place by the time the ad appears.
		mad.setRedirectUrl(ad.optString("redirect_url", ""));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The ad's relative links resolve against AD_URL, so "img/a.png" becomes SSP_URL +
				// "img/a.png".
				wv.loadDataWithBaseURL(AD_URL, html, "text/html", "UTF-8", null);
			}
		});
	}
}
