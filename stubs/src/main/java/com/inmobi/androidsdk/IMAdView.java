package com.inmobi.androidsdk;

import android.app.Activity;

import standin.StandInAdView;

/**
 * Stand-in for InMobi's view (the InMobi SDK can't be had here): shows its app id, marked when its
 * request is in test mode, and answers once its listener is set with onAdRequestCompleted, or
 * onAdRequestFailed when the app id is empty.
 */
public class IMAdView extends StandInAdView {
	public static final int INMOBI_AD_UNIT_320X50 = 9;

	private final String appId;

	/**
	 * adUnit is ignored here; InMobi's view takes its ad size from it.
	 */
	public IMAdView(Activity activity, int adUnit, String appId) {
		super(activity, null, "InMobi");
		this.appId = appId;
		showId(appId);
	}

	public void setIMAdRequest(IMAdRequest request) {
		showId(appId + (request.isTestMode() ? " (test)" : ""));
	}

	public void setIMAdListener(final IMAdListener listener) {
		answer(appId, () -> listener.onAdRequestCompleted(this), () -> listener.onAdRequestFailed(this, "NO_FILL"));
	}
}
