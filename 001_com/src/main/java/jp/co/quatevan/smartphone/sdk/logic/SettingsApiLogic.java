/*
 * Fetches a spot's settings as JSON from the SSP's server and copies them into a new Settings,
 * which stays unloaded when the spot id is empty or no JSON comes back. getJson, which AdLogic
 * also uses, does the HTTP GET with fixed timeouts and turns every failure into null, so callers
 * only need to test for null.
 */
package jp.co.quatevan.smartphone.sdk.logic;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;
import jp.co.quatevan.smartphone.sdk.common.utils.StringUtil;
import jp.co.quatevan.smartphone.sdk.entity.Settings;

/**
 * Loads a spot's settings from the SSP's server.
 */
public class SettingsApiLogic {
	/** The SSP's server. */
	static final String SSP_URL = "http://ssp.adserver.example/";
	private static final String SETTINGS_URL = SSP_URL + "settings?spot=%s";
	private static final int CONN_TIMEOUT = 7000;
	/**
	 * In milliseconds: at most 7 s to connect and 10 s for each read wait.
	 */
	private static final int READ_TIMEOUT = 10000;

	/**
	 * @return the spot's settings, loaded; settings that are not loaded when there is no spot yet
	 *         or the server can't give them
	 */
	public Settings loadSettings(Activity activity, String spotId) {
		Settings settings = new Settings();
		if (StringUtil.isEmpty(spotId)) {
			MLog.d("no spot id yet: settings are not loaded");
			return settings;
		}
		try {
			// The spot is form-encoded into the query, so "a b" is sent as spot=a+b.
			JSONObject json = getJson(String.format(SETTINGS_URL, URLEncoder.encode(spotId, "UTF-8")));
			if (json == null) {
				return settings;
			}
			// Each key is optional, and an absent one keeps the default; loaded is set even when
			// the answer had none of the keys.
			settings.backgroundColor = json.optString("background_color", settings.backgroundColor);
			settings.rotationInterval = json.optInt("rotation_interval", settings.rotationInterval);
			settings.gpsFlag = json.optBoolean("gps", settings.gpsFlag);
			settings.setLoaded(true);
		} catch (Exception e) {
			MLog.w("settings could not be read", e);
		}
		return settings;
	}

	/**
	 * GETs a JSON object from the SSP's server.
	 *
	 * @return the object, or null when the server answers no 200 or no JSON object
	 */
	static JSONObject getJson(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MLog.w("HTTP " + conn.getResponseCode() + ": " + url);
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so '\n' is added back; without it, "12" and "34" on
				// two lines would join into 1234.
				body.append(line).append('\n');
			}
			reader.close();
			// A body that is not one JSON object throws here and ends as null below.
			return new JSONObject(body.toString());
		} catch (Exception e) {
			MLog.w("request failed: " + url, e);
			return null;
		}
	}
}
