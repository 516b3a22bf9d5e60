/*
 * Runs AdLogic.loadAd on a background thread for the first QuateVanJs given to execute; loadAd
 * itself posts the HTML to the main thread, so the task needs no onPostExecute.
 */
package jp.co.quatevan.smartphone.sdk.task;

import android.os.AsyncTask;
import android.webkit.WebView;

import jp.co.quatevan.smartphone.sdk.QuateVanJs;
import jp.co.quatevan.smartphone.sdk.logic.AdLogic;

/**
 * Loads an ad into the WebView off the UI thread.
 */
public class AdTask extends AsyncTask<QuateVanJs, Void, Void> {
	private final WebView wv;
	private final AdLogic adLogic = new AdLogic();

	public AdTask(WebView wv) {
		this.wv = wv;
	}

	@Override
	protected Void doInBackground(QuateVanJs... mads) {
		adLogic.loadAd(wv, mads[0]);
		return null;
	}
}
