/*
 * Carries one spot's app id, version and number to a background thread, where a new
 * NoticeOfResults built from them does the notifying; the task returns nothing and has no
 * UI-thread step.
 */
package com.bribefen.adstir.logic;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs the result notice of one spot off the UI thread, since NoticeOfResults posts to the
 * network.
 */
public class NoticeOfResultsTask extends AsyncTask<Void, Void, Void> {
	private final Context context;
	private final String appId;
	private final String appVersion;
	private final Integer spotNo;

	public NoticeOfResultsTask(Context context, String appId, String appVersion, Integer spotNo) {
		this.context = context;
		this.appId = appId;
		this.appVersion = appVersion;
		this.spotNo = spotNo;
	}

	@Override
	protected Void doInBackground(Void... params) {
		new NoticeOfResults(context, appId, appVersion, spotNo).notified();
		return null;
	}
}
